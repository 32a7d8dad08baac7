// Stand-in for the social-network service's callback interface (in-process binders only): the service reports each finished request through onResponse.
package com.sec.android.app.sns;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISnsServiceCallback extends IInterface {
    String DESCRIPTOR = "com.sec.android.app.sns.ISnsServiceCallback";

    void onResponse(int reqID, int reqType, boolean bSuccess, boolean bContinue, Uri uri,
            int errCode, int subErrCode, String reason) throws RemoteException;

    abstract class Stub extends Binder implements ISnsServiceCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
