package com.jalvatia.hound.monitor;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the download queue. Every call can throw RemoteException when it crosses
 * processes.
 */
public interface IArchiveDownloadQueue extends IInterface {
    
    /**
     * 将任务项加入下载队列。
     * @param taskId 任务项id。
     */
    public void addToDownloadQueue(String taskId) throws RemoteException;
    
    /**
     * 任务项是否已经在下载队列。
     * @param taskId 任务项id。
     * @return 如果已经在下载队列，返回true。
     */
    public boolean isAddedToDownloadQueue(String taskId) throws RemoteException;
    
    // 返回下载队列size
    public int getSize() throws RemoteException;
}
