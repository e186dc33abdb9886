package com.jalvatia.hound.monitor;

public class DownloadInfo {
    
    private String fileName;
    private String filePath;
    private String downloadUrl;
    private int fileSize;
    private int downloadStatus;
    private int lastNetType;
    
    // Setters
    public void setFilename(String filename) { this.fileName = filename; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public void setFileSize(int fileSize) { this.fileSize = fileSize; }
    public void setDownloadStatus(int downloadStatus) { this.downloadStatus = downloadStatus; }
    public void setLastNetType(int lastNetType) { this.lastNetType = lastNetType; }
    
    // Getters
    public String getFileName() { return fileName; }
    public String getFilePath() { return filePath; }
    public String getDownloadUrl() { return downloadUrl; }
    public int getFileSize() { return fileSize; }
    public int getStatus() { return downloadStatus; }
    public int getLastNetType() { return lastNetType; }
}
