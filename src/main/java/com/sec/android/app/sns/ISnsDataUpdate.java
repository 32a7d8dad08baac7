/*
 * Defines a Binder interface with three void calls that update SNS data across processes. Stub is
 * the receiving side: it maps transaction codes 1, 2 and 3 to the three methods and reads their
 * arguments in the same order Proxy writes them, so both sides must change together. Proxy is the
 * calling side and packs each call into a Parcel. asInterface picks between the two, handing back
 * the local object inside the same process and a Proxy otherwise.
 */
package com.sec.android.app.sns;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISnsDataUpdate
  extends IInterface
{
  public abstract void updateActivityReadFlag(long activityId, boolean bRead)
    throws RemoteException;
  
  public abstract void updateFriendLinkPhonebook(int sp, String friendId, long value)
    throws RemoteException;
  
  public abstract void updateFriendLinkPhonebookLong(long oldContactId, long newContactId)
    throws RemoteException;
  
  /**
   * A subclass supplies the three methods; the constructor registers the descriptor so that
   * queryLocalInterface finds this object within its own process.
   */
  public static abstract class Stub
    extends Binder
    implements ISnsDataUpdate
  {
    public Stub()
    {
      attachInterface(this, "com.sec.android.app.sns.ISnsDataUpdate");
    }
    
    /**
     * A binder from this process that already implements the interface is returned as is, so its
     * calls skip marshalling; any other binder is wrapped in a Proxy.
     */
    public static ISnsDataUpdate asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.sec.android.app.sns.ISnsDataUpdate");
      if ((iin != null) && ((iin instanceof ISnsDataUpdate))) {
        return (ISnsDataUpdate)iin;
      }
      return new Proxy(obj);
    }
    
    /**
     * Each case checks the interface token the Proxy wrote, then reads arguments in exactly the
     * write order; unknown codes fall through to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Answers the descriptor query without calling any method.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString("com.sec.android.app.sns.ISnsDataUpdate");
        return true;
      case 1: 
        data.enforceInterface("com.sec.android.app.sns.ISnsDataUpdate");
        long activityId = data.readLong();
        // Any nonzero int decodes as true; the Proxy writes 1 for true and 0 for false.
        boolean bRead = data.readInt() != 0;
        updateActivityReadFlag(activityId, bRead);
        // Marks the reply as successful, so the caller's readException returns without throwing.
        reply.writeNoException();
        return true;
      case 2: 
        data.enforceInterface("com.sec.android.app.sns.ISnsDataUpdate");
        int sp = data.readInt();
        String friendId = data.readString();
        long value = data.readLong();
        updateFriendLinkPhonebook(sp, friendId, value);
        reply.writeNoException();
        return true;
      case 3: 
        data.enforceInterface("com.sec.android.app.sns.ISnsDataUpdate");
        long oldContactId = data.readLong();
        long newContactId = data.readLong();
        updateFriendLinkPhonebookLong(oldContactId, newContactId);
        reply.writeNoException();
        return true;
      }
    }
    
    /**
     * Each method obtains two parcels, writes the token and arguments, and makes a blocking
     * transaction with flags 0. It then rethrows any exception recorded in the reply.
     */
    private static class Proxy
      implements ISnsDataUpdate
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void updateActivityReadFlag(long activityId, boolean bRead)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.sec.android.app.sns.ISnsDataUpdate");
          data.writeLong(activityId);
          data.writeInt(bRead ? 1 : 0);
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
        }
        finally
        {
          // Runs even when transact or readException throws, so neither parcel is left unrecycled.
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateFriendLinkPhonebook(int sp, String friendId, long value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.sec.android.app.sns.ISnsDataUpdate");
          data.writeInt(sp);
          // A null friendId is allowed, since writeString encodes null and readString on the Stub
          // side returns it as null.
          data.writeString(friendId);
          data.writeLong(value);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateFriendLinkPhonebookLong(long oldContactId, long newContactId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.sec.android.app.sns.ISnsDataUpdate");
          data.writeLong(oldContactId);
          data.writeLong(newContactId);
          // Code 3 must match the case in onTransact that reads two longs.
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
