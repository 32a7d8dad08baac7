// Stand-in for the social-network service's binder interface (in-process binders only): clients register a callback and get their app id.
package com.sec.android.app.sns;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISnsService extends IInterface {
    String DESCRIPTOR = "com.sec.android.app.sns.ISnsService";

    int registerCallback(ISnsServiceCallback callback) throws RemoteException;

    void unregisterCallback(ISnsServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ISnsService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service of this process behind the binder; null when there is none. */
        public static ISnsService asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISnsService ? (ISnsService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
