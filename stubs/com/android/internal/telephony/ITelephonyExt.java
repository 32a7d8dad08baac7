// Stands in for the vendor's telephony extension service ("phoneext"): whether the SIM's fixed dialing numbers are on.
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephonyExt extends IInterface {
    String DESCRIPTOR = "com.android.internal.telephony.ITelephonyExt";

    boolean isSimFDNEnabled() throws RemoteException;

    /** A local service; asInterface gives the one the binder holds, null for none. */
    abstract class Stub extends Binder implements ITelephonyExt {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITelephonyExt asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ITelephonyExt ? (ITelephonyExt) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
