/*
 * Each queue call is packed into one binder transaction: the interface token first, then the task
 * id for codes 1 and 2. The reply is read back after its exception header. Code 1 asks whether a
 * task is queued, 2 adds one and 3 asks for the size.
 */
package com.jalvatia.hound.monitor;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calling side of the queue binder, returned by ArchiveDownloadQueueStub.asInterface for a binder
 * of another process. Codes and parcel order match the stub's onTransact.
 */
class ArchiveDownloadQueueProxy implements IArchiveDownloadQueue {

    /**
     * Written first in every request as the interface token.
     */
    private static final String MY_DESCRIPTOR =
            "com.jalvatia.hound.monitor.IArchiveDownloadQueue";

    private final IBinder mRemote;

    ArchiveDownloadQueueProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    @Override
    public boolean isAddedToDownloadQueue(String taskId) throws RemoteException {
        Parcel reply = transact(1, taskId);
        try {
            // Any non-zero int reads as true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void addToDownloadQueue(String taskId) throws RemoteException {
        // The reply carries no value, so it is recycled at once. A remote exception has already
        // been thrown inside transact.
        transact(2, taskId).recycle();
    }

    @Override
    public int getSize() throws RemoteException {
        Parcel reply = transact(3, null);
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    /**
     * Sends the descriptor and, for codes 1 and 2, the task id; returns the reply past its
     * exception header.
     */
    private Parcel transact(int code, String taskId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MY_DESCRIPTOR);
            if (code != 3) {
                data.writeString(taskId);
            }
            mRemote.transact(code, data, reply, 0);
            // Throws any exception the remote side wrote before the caller reads values. The reply
            // stays open here because the caller reads it and then recycles it.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
