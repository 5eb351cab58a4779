package com.ralrara.browser.license.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;


/**
 * Callback the video-plugin licence service answers through (LVServiceCallbackHandler); Java form of AIDL-generated code.
 */
public interface ILVServiceCallback extends IInterface {

	public void allow() throws RemoteException;

	public void applicationError(String errorCode) throws RemoteException;

	public void dontAllow() throws RemoteException;

	/** Binder side: the service (or client) implementation extends this; asInterface gives the local object in-process, else a Proxy. */
	public static abstract class Stub extends Binder implements ILVServiceCallback {
		private static final String DESCRIPTOR = "com.ralrara.browser.license.video.ILVServiceCallback";

		static final int TRANSACTION_allow = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_applicationError = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_dontAllow = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ILVServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ILVServiceCallback) {
				return (ILVServiceCallback) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			switch (code) {
			case TRANSACTION_allow: {
				data.enforceInterface(DESCRIPTOR);
				allow();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_applicationError: {
				data.enforceInterface(DESCRIPTOR);
				applicationError(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_dontAllow: {
				data.enforceInterface(DESCRIPTOR);
				dontAllow();
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		/** Marshals each call through the remote binder. */
		private static class Proxy implements ILVServiceCallback {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private static Parcel begin() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/** Sends data (and recycles it); returns the reply, past its exception header, for the caller to read and recycle. */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			@Override
			public void allow() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_allow, data).recycle();
			}

			@Override
			public void applicationError(String errorCode) throws RemoteException {
				Parcel data = begin();
				data.writeString(errorCode);
				call(TRANSACTION_applicationError, data).recycle();
			}

			@Override
			public void dontAllow() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_dontAllow, data).recycle();
			}
		}
	}
}
