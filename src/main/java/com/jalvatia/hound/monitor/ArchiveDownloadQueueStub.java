/*
 * Lets another process drive a download queue through Binder by turning numbered transactions into
 * calls on the abstract IArchiveDownloadQueue methods. asInterface gives a caller either the local
 * stub or an ArchiveDownloadQueueProxy, and onTransact unpacks parcels on the service side.
 */
package com.jalvatia.hound.monitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ArchiveDownloadQueueStub extends Binder implements IArchiveDownloadQueue {

    private static final String MY_DESCRIPTOR =
            "com.jalvatia.hound.monitor.IArchiveDownloadQueue";
    
    public ArchiveDownloadQueueStub() {
        // Registering under MY_DESCRIPTOR lets queryLocalInterface in asInterface find this object
        // when the caller shares its process.
        this.attachInterface(this, MY_DESCRIPTOR);  
    }
    
    /**
     * Returns null for a null binder, the object itself when it is local, and otherwise a proxy
     * that marshals each call into a transaction.
     */
    public static IArchiveDownloadQueue asInterface(IBinder obj) {  
        if (obj == null) {  
            return null;  
        }  
        IInterface iIn = obj.queryLocalInterface(MY_DESCRIPTOR);  
        if (null != iIn && iIn instanceof IArchiveDownloadQueue) {  
            return (IArchiveDownloadQueue) iIn;  
        }  
        return new ArchiveDownloadQueueProxy(obj);  
    }  
   
    @Override  
    public IBinder asBinder() {  
        return this;  
    }  
  
    @Override  
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)  
            throws RemoteException {  
        // Codes 1 to 3 map to isAddedToDownloadQueue, addToDownloadQueue and getSize. The proxy
        // has to use the same codes, descriptor and argument order. Each reply starts with
        // writeNoException, and booleans travel as 1 or 0.
        switch (code) {  
        case INTERFACE_TRANSACTION:  
            reply.writeString(MY_DESCRIPTOR);  
            return true;  
        case 1: {  
            data.enforceInterface(MY_DESCRIPTOR);  
            boolean _result;  
            _result = this.isAddedToDownloadQueue(data.readString());    
            reply.writeNoException();  
            reply.writeInt((_result) ? 1 : 0);  
            return true;  
        }  
        case 2: {  
            data.enforceInterface(MY_DESCRIPTOR);  
            this.addToDownloadQueue(data.readString());      
            reply.writeNoException();  
            return true;  
        }
        case 3: {  
            data.enforceInterface(MY_DESCRIPTOR);
            int size = this.getSize();
            reply.writeNoException();  
            reply.writeInt(size); 
            return true;  
        } 
        }
    
        // Unknown codes go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);  
    }  
    
}
