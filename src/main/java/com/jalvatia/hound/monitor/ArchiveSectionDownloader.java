/*
 * Downloads one byte range of a file over HTTP into a shared local file, and keeps its progress in
 * the hound_subConfig table so a later run can resume. run first loads or creates the section's
 * table row, then repeats download until it reports no retry, then closes the file. download
 * requests the remaining inclusive range and writes at the matching file offset. It reports start,
 * progress, completion or failure to the Handler, using message ids 0, 2 and 5.
 */
package com.jalvatia.hound.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import com.jalvatia.hound.database.Logger;

public class ArchiveSectionDownloader implements Runnable {

    /**
     * The URL is the key for both the hound_config and hound_subConfig rows, and its decoded last
     * path segment names the file that mRaf writes.
     */
    private String mUrl;
    // 下载url资源开始位置
    private int mRangeStart;
    // 下载url资源结束位置
    private int mRangeEnd;
    // 在多个section中的sectionId
    private int mSectionId;
    // 下载file的路径
    private String mFilePath;
    // 下载的File名
    private String mFileName;
    // 该section中已下载的大小
    private int mReceived;
    /**
     * Several sections can write different offsets of this same file. It stays null when the file
     * could not be opened.
     */
    private RandomAccessFile mRaf;
    // 用于发送message
    private Handler mHandler;
    /**
     * Static, so all sections in the process take turns on the start-status check and only one of
     * them posts the start message.
     */
    private static Object mStartLock = new Object();
    private boolean mBeginNewVersion = true;
    private int mRetryCount = 0;
    /**
     * Set to 1 when run starts, then 3 when the section finishes or 2 after it fails for good.
     * Read through getDownloadStatus.
     */
    private int mStatus = 0;
    private Context mContext;

    /**
     * Opens the target file straight away, but reads no table data until run calls initSection.
     */
    public ArchiveSectionDownloader(Context context, String url, int rangeStart, int rangeEnd, int sectionId,
            Handler handler, boolean beginNewVersion) {
        mUrl = url;
        mRangeStart = rangeStart;
        mRangeEnd = rangeEnd;
        mSectionId = sectionId;
        mHandler = handler;
        mContext = context;
        try {
            mRaf = new RandomAccessFile(resolveDownloadFile(
                    Uri.decode(Uri.parse(url).getLastPathSegment())), "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mBeginNewVersion = beginNewVersion;
        Logger.i("ArchiveSectionDownloader", "id : " + mSectionId + ", mRangeStart : " + mRangeStart
                + ", mRangeEnd : " + mRangeEnd);
    }

    /**
     * Resolves a name inside the download directory, and rejects it with FileNotFoundException
     * when its canonical path leaves that directory, for example through "../".
     */
    private static File resolveDownloadFile(String name) throws FileNotFoundException {
        String base = ArchiveMonitorUtil.getDownloadPath() + File.separator;
        File target = new File(base + name);
        String baseDir;
        String targetPath;
        try {
            baseDir = new File(base).getCanonicalPath();
            targetPath = target.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(target.getPath());
        }
        // Without the trailing separator, a base of /dl would also accept a target such as /dl2/x.
        if (!baseDir.endsWith(File.separator)) {
            baseDir = baseDir + File.separator;
        }
        if (!targetPath.startsWith(baseDir)) {
            throw new FileNotFoundException(target.getPath());
        }
        return target;
    }

    public int getDownloadStatus() {
        return mStatus;
    }

    /**
     * Bytes stored for this section, including any count restored from the table.
     */
    public int getSize() {
        return mReceived;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        initSection();
        while (download()) {
            mRetryCount++;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            if (mRaf != null) {
                mRaf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an exception occurred and fewer than three retries have been made so
     * far. A non-200/206 status or an empty body returns false and writes no section status.
     */
    public boolean download() {
        boolean downloading = false;
        DefaultHttpClient dHttpClient = new DefaultHttpClient();
        // 设置超时
        dHttpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 1000 * 30);
        dHttpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 1000 * 10);
        HttpGet httpGet = new HttpGet(mUrl);
        // 该section已经下载完成 (the end is inclusive, so done once the offset passes it)
        if (mRangeStart + mReceived > mRangeEnd) {
            updateSectionStatus(3, mReceived);
            postStatus(5, mSectionId, 3, mUrl);
            return downloading;
        }
        setRequestHeaders(httpGet, mRangeStart + mReceived, mRangeEnd);
        // updateConfigStatus(1) is true only for the caller that changes the stored config status.
        // Later sections and retries find it already 1, so message 0 is posted once.
        if (mBeginNewVersion) {
            synchronized (mStartLock) {
                if (updateConfigStatus(1)) {
                    Logger.i("ArchiveSectionDownloader",
                            "show start downloading : " + mSectionId);
                    postStatus(0, 0, 0, mUrl);
                }
            }
        }
        BufferedInputStream bis = null;
        try {
            HttpResponse response = dHttpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            Logger.i("ArchiveSectionDownloader", "sectionId : " + mSectionId + ", statusCode:"
                    + statusCode);
            if (statusCode == 200 || statusCode == 206) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    int bufferSize;
                    // Reads use 32 KB chunks on Wi-Fi and 4 KB chunks otherwise.
                    if (NetworkUtil.isWifiNetwork(mContext)) {
                        bufferSize = 32 * 1024;
                    } else {
                        bufferSize = 1024 * 4;
                    }
                    bis = new BufferedInputStream(entity.getContent());

                    byte[] buffer = new byte[bufferSize];
                    int receivedCount = 0;
                    int step = 0;
                    // The remaining bytes are split into 25 progress steps. For range 0-999 with
                    // nothing received, subBase is 1000/25 = 40. When fewer than 25 bytes remain,
                    // subBase is 0, so every read posts progress.
                    int subBase = (mRangeEnd - mRangeStart + 1 - mReceived) / 25;

                    Logger.i("ArchiveSectionDownloader", "subBase : " + subBase + ", mReceived : "
                            + mReceived + ", mRangeEnd : " + mRangeEnd);
                    // Resuming writes at the absolute file offset where this section stopped.
                    mRaf.seek(mRangeStart + mReceived);
                    // A 200 answer ignored the Range: its body starts at byte 0 and runs to the end
                    // of the file, so the bytes before this offset are skipped and reading stops at
                    // the section's end.
                    if (statusCode == 200) {
                        bis.skip(mRangeStart + mReceived);
                    }
                    if (bis != null && buffer != null) {
                        int length = -1;
                        Logger.i("ArchiveSectionDownloader", "start receiving data : " + mSectionId);
                        // Each read is capped at the bytes left in the range, so a full-file 200
                        // body never writes past mRangeEnd. For range 0-999 with 990 received,
                        // reads ask for at most 10 bytes.
                        while (mRangeStart + mReceived <= mRangeEnd && (length = bis.read(buffer, 0,
                                Math.min(bufferSize, mRangeEnd + 1 - mRangeStart - mReceived))) != -1) {
                            mRaf.write(buffer, 0, length);
                            receivedCount += length;
                            mReceived += length;
                            // receivedCount counts only this attempt, so the steps restart from 0
                            // after each retry.
                            if (receivedCount >= (step + 1) * subBase) {
                                step = step + 1;
                                Logger.i("ArchiveSectionDownloader",
                                        "mReceived : " + mReceived + ", mSectionId : "
                                                + mSectionId);
                                postStatus(2, mSectionId, mReceived, mUrl);
                            }
                        }

                        Logger.i("ArchiveSectionDownloader", "end receiving data : " + mSectionId);
                        // Whichever way the loop ended, the section is recorded as status 3 with
                        // its current count, and message 5 reports it.
                        updateSectionStatus(3, mReceived);
                        postStatus(5, mSectionId, 3, mUrl);
                    }
                    entity.consumeContent();
                } else {
                    Logger.w("ArchiveSectionDownloader", "response entity is null, stop download");
                }
            }
        } catch (Exception e) {
            // mRetryCount is checked before run increments it, so exceptions at counts 0, 1 and 2
            // retry. A fourth exception, at count 3, marks the section failed.
            e.printStackTrace();
            downloading = true;
            if (mRetryCount >= 3) {
                downloading = false;
                handleFailure();
            }
            Logger.i("ArchiveSectionDownloader", "Exception sectionId : " + mSectionId
                    + ", retryCount : " + mRetryCount + ", mReceived : " + mReceived);
        } finally {
            // Each attempt uses a new client, so its connections are shut down here whether the
            // attempt succeeded or threw.
            if (dHttpClient != null) {
                dHttpClient.clearRequestInterceptors();
                dHttpClient.getConnectionManager().shutdown();
            }
            Logger.i("ArchiveSectionDownloader", "finally --- download()  mSectionId : " + mSectionId);
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return downloading;
    }

    /**
     * Looks up this section's row by url and sid. An existing row restores the path, name and
     * received count. Otherwise a new row is inserted with status 1 and the section starts from 0.
     */
    private void initSection() {
        mStatus = 1;
        String selection = "url=?" + " AND " + "sid" + "=" + mSectionId;
        Cursor cursor = DownloadDatabase.getInstance(mContext).query(
                "hound_subConfig", new String[] {
                    "*"
                }, selection, new String[] {
                    mUrl
                }, null, null, null);
        ContentValues cvs = new ContentValues();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                mFilePath = cursor.getString(cursor
                        .getColumnIndex("filepath"));
                mFileName = cursor.getString(cursor
                        .getColumnIndex("filename"));
                mReceived = cursor.getInt(cursor
                        .getColumnIndex("downloaded"));
                try {
                    // A recorded progress count has no data behind it when the file is empty or
                    // could not be opened, so start the section over from 0.
                    if (mRaf == null || mRaf.length() == 0) {
                        mReceived = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mFilePath = ArchiveMonitorUtil.getDownloadPath();
                // For a URL ending in a.apk with section 2, this gives ".a.apk_2.tmp", and target
                // below becomes ".a.apk_2".
                mFileName = "." + Uri.decode(Uri.parse(mUrl).getLastPathSegment() + "_" + mSectionId + ".tmp");
                cvs.put("filename", mFileName);
                cvs.put("filepath", mFilePath);
                cvs.put("url", mUrl);
                cvs.put("start", mRangeStart);
                cvs.put("end", mRangeEnd);
                cvs.put("status", 1);
                cvs.put("lastnettype",
                        NetworkUtil.isWifiNetwork(mContext) ? 1 : 0);
                cvs.put("sid",
                        mSectionId);

                // 目标文件名
                cvs.put("target", mFileName.replace(".tmp", ""));
                DownloadDatabase.getInstance(mContext).insert(
                        "hound_subConfig", null, cvs);
            }
            cursor.close();
            cursor = null;
            cvs = null;
        }
    }

    /**
     * Both ends of the Range are inclusive, matching the mRangeEnd + 1 arithmetic in download.
     */
    private void setRequestHeaders(HttpGet httpGet, int beginPos, int endPos) {
        httpGet.setHeader("Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpGet.setHeader("User-Agent", "SDK3.1.0");
        httpGet.setHeader("Content-Type", "text/html; charset=utf-8");

        httpGet.setHeader("Range", "bytes=" + beginPos + "-" + endPos);
    }

    /**
     * Message.obtain takes a pooled Message already aimed at mHandler, and sendMessage queues it
     * for the handler's own thread.
     */
    private void postStatus(int msgId, int arg1, int arg2, Object obj) {
        // Message ids used here are 0 for start (url), 2 for progress (sectionId, received, url) and 5
        // for a finished section.
        Message msg = Message.obtain(mHandler, msgId);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    // 更新下载配置的状态，状态有变化时返回true
    private boolean updateConfigStatus(int status) {
        // Returns false when there is no cursor, no config row, or the stored status already
        // equals the argument. Otherwise it writes the new status and returns true.
        boolean isChange = false;
        Cursor cursor = DownloadDatabase.getInstance(mContext).query(
                "hound_config",
                new String[] {
                        "_id", "status"
                },
                "url=?",
                new String[] {
                        mUrl
                }, null, null, null);
        if (cursor == null) {
            return false;
        } else {
            ContentValues cvs = null;
            if (cursor.moveToNext()) {
                int dbStatus = cursor
                        .getInt(cursor
                                .getColumnIndex("status"));
                if (dbStatus != status) {
                    cvs = new ContentValues();
                    cvs.put("status", status);
                    DownloadDatabase.getInstance(mContext).update("hound_config", cvs,
                            "url=?", new String[] {
                                    mUrl
                            });
                    isChange = true;
                }
            }
            cursor.close();
            return isChange;
        }
    }

    // 更新section本次运行时的状态及下载到的位置，用于之后的断点续传
    private void updateSectionStatus(int status, int size) {
        // Updates the in-memory status together with the row, so getDownloadStatus and the stored
        // progress agree.
        mStatus = status;
        ContentValues cvs = new ContentValues();
        cvs.put("status", status);
        cvs.put("downloaded", size);
        String where = "sid" + "=" + mSectionId + " AND "
                + "url" + "=?";
        DownloadDatabase.getInstance(mContext).update(
                "hound_subConfig", cvs, where, new String[] {
                    mUrl
                });
        cvs = null;
    }

    /**
     * Stores status 2 with the bytes received so far, and reports it as message 5 with arg2 set to
     * 2.
     */
    private void handleFailure() {
        updateSectionStatus(2, mReceived);
        postStatus(5, mSectionId, 2, mUrl);
    }
}
