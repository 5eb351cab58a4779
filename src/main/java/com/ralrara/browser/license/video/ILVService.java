package com.ralrara.browser.license.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;


/**
 * Interface of the video-plugin licence service (a separate app, bound by LVServiceConnection); Java form of AIDL-generated code.
 */
public interface ILVService extends IInterface {

	public void registerCallback(ILVServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ILVServiceCallback cb) throws RemoteException;

	public void validate() throws RemoteException;

	public void stop() throws RemoteException;

	public void exit() throws RemoteException;

	/** Binder side: the service (or client) implementation extends this; asInterface gives the local object in-process, else a Proxy. */
	public static abstract class Stub extends Binder implements ILVService {
		private static final String DESCRIPTOR = "com.ralrara.browser.license.video.ILVService";

		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_validate = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_exit = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ILVService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ILVService) {
				return (ILVService) iin;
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
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				registerCallback(ILVServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(ILVServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_validate: {
				data.enforceInterface(DESCRIPTOR);
				validate();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_exit: {
				data.enforceInterface(DESCRIPTOR);
				exit();
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		/** Marshals each call through the remote binder. */
		private static class Proxy implements ILVService {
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
			public void registerCallback(ILVServiceCallback cb) throws RemoteException {
				Parcel data = begin();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_registerCallback, data).recycle();
			}

			@Override
			public void unregisterCallback(ILVServiceCallback cb) throws RemoteException {
				Parcel data = begin();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_unregisterCallback, data).recycle();
			}

			@Override
			public void validate() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_validate, data).recycle();
			}

			@Override
			public void stop() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_stop, data).recycle();
			}

			@Override
			public void exit() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_exit, data).recycle();
			}
		}
	}
}
