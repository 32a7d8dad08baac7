// Stands in for the device's dialer service interface (AIDL) that the provider tells of contact and call log changes.
package com.htc.service.dialer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDialerService extends IInterface {
    void notifyUpdateCallLog() throws RemoteException;

    void notifyInsertContact(long contactId) throws RemoteException;

    void notifyDeleteContact(long contactId) throws RemoteException;

    void notifyModifyContact(long contactId) throws RemoteException;

    /** The service side: a local binder hands out itself; nothing is marshalled. */
    abstract class Stub extends android.os.Binder implements IDialerService {
        private static final String DESCRIPTOR = "com.htc.service.dialer.IDialerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDialerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDialerService ? (IDialerService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
