// Stand-in for the social-network service's request interface (in-process binders only): a photo download request answers with its request id.
package com.sec.android.app.sns;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISnsRequester extends IInterface {
    String DESCRIPTOR = "com.sec.android.app.sns.ISnsRequester";

    int photoGetBody(int appId, String url) throws RemoteException;

    abstract class Stub extends Binder implements ISnsRequester {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The requester of this process behind the binder; null when there is none. */
        public static ISnsRequester asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISnsRequester ? (ISnsRequester) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
