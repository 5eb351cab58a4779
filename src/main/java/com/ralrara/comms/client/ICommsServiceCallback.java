package com.ralrara.comms.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;


/**
 * Callback the comms service calls on its client (CommsServiceCallbackHandler); Java form of AIDL-generated code.
 */
public interface ICommsServiceCallback extends IInterface {

	public boolean isPlayerStarted() throws RemoteException;

	public void startMediaPlayer() throws RemoteException;

	public void stopMediaPlayer() throws RemoteException;

	public void pauseMediaPlayer() throws RemoteException;

	public void resumeMediaPlayer() throws RemoteException;

	public void showErrorMessage(String errorMessage) throws RemoteException;

	public void setMediaDebugMessage(String message) throws RemoteException;

	public void notifyBufferingCompleted(int percentBuffered) throws RemoteException;

	public int updateMediaDuration(long totalDuration, long bufferedDuration) throws RemoteException;

	public void setPauseEnable(boolean isEnabled) throws RemoteException;

	public void notifyPlaybackCompleted() throws RemoteException;

	public void notifyBufferingTimeOut() throws RemoteException;

	public void notifyStreamingErrorFromServer(int streamingError) throws RemoteException;

	public void setBufferingProgressText(String progressText) throws RemoteException;

	public boolean isBuffering() throws RemoteException;

	/** Binder side: the service (or client) implementation extends this; asInterface gives the local object in-process, else a Proxy. */
	public static abstract class Stub extends Binder implements ICommsServiceCallback {
		private static final String DESCRIPTOR = "com.ralrara.comms.client.ICommsServiceCallback";

		static final int TRANSACTION_isPlayerStarted = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_startMediaPlayer = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stopMediaPlayer = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_pauseMediaPlayer = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_resumeMediaPlayer = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_showErrorMessage = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_setMediaDebugMessage = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_notifyBufferingCompleted = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_updateMediaDuration = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_setPauseEnable = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_notifyPlaybackCompleted = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_notifyBufferingTimeOut = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_notifyStreamingErrorFromServer = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_setBufferingProgressText = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_isBuffering = IBinder.FIRST_CALL_TRANSACTION + 14;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ICommsServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ICommsServiceCallback) {
				return (ICommsServiceCallback) iin;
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
			case TRANSACTION_isPlayerStarted: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = isPlayerStarted();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_startMediaPlayer: {
				data.enforceInterface(DESCRIPTOR);
				startMediaPlayer();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopMediaPlayer: {
				data.enforceInterface(DESCRIPTOR);
				stopMediaPlayer();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_pauseMediaPlayer: {
				data.enforceInterface(DESCRIPTOR);
				pauseMediaPlayer();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resumeMediaPlayer: {
				data.enforceInterface(DESCRIPTOR);
				resumeMediaPlayer();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_showErrorMessage: {
				data.enforceInterface(DESCRIPTOR);
				showErrorMessage(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setMediaDebugMessage: {
				data.enforceInterface(DESCRIPTOR);
				setMediaDebugMessage(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifyBufferingCompleted: {
				data.enforceInterface(DESCRIPTOR);
				notifyBufferingCompleted(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateMediaDuration: {
				data.enforceInterface(DESCRIPTOR);
				int result = updateMediaDuration(data.readLong(), data.readLong());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_setPauseEnable: {
				data.enforceInterface(DESCRIPTOR);
				setPauseEnable(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifyPlaybackCompleted: {
				data.enforceInterface(DESCRIPTOR);
				notifyPlaybackCompleted();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifyBufferingTimeOut: {
				data.enforceInterface(DESCRIPTOR);
				notifyBufferingTimeOut();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifyStreamingErrorFromServer: {
				data.enforceInterface(DESCRIPTOR);
				notifyStreamingErrorFromServer(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setBufferingProgressText: {
				data.enforceInterface(DESCRIPTOR);
				setBufferingProgressText(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isBuffering: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = isBuffering();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		/** Marshals each call through the remote binder. */
		private static class Proxy implements ICommsServiceCallback {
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
			public boolean isPlayerStarted() throws RemoteException {
				Parcel data = begin();
				Parcel reply = call(TRANSACTION_isPlayerStarted, data);
				try {
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void startMediaPlayer() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_startMediaPlayer, data).recycle();
			}

			@Override
			public void stopMediaPlayer() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_stopMediaPlayer, data).recycle();
			}

			@Override
			public void pauseMediaPlayer() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_pauseMediaPlayer, data).recycle();
			}

			@Override
			public void resumeMediaPlayer() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_resumeMediaPlayer, data).recycle();
			}

			@Override
			public void showErrorMessage(String errorMessage) throws RemoteException {
				Parcel data = begin();
				data.writeString(errorMessage);
				call(TRANSACTION_showErrorMessage, data).recycle();
			}

			@Override
			public void setMediaDebugMessage(String message) throws RemoteException {
				Parcel data = begin();
				data.writeString(message);
				call(TRANSACTION_setMediaDebugMessage, data).recycle();
			}

			@Override
			public void notifyBufferingCompleted(int percentBuffered) throws RemoteException {
				Parcel data = begin();
				data.writeInt(percentBuffered);
				call(TRANSACTION_notifyBufferingCompleted, data).recycle();
			}

			@Override
			public int updateMediaDuration(long totalDuration, long bufferedDuration) throws RemoteException {
				Parcel data = begin();
				data.writeLong(totalDuration);
				data.writeLong(bufferedDuration);
				Parcel reply = call(TRANSACTION_updateMediaDuration, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void setPauseEnable(boolean isEnabled) throws RemoteException {
				Parcel data = begin();
				data.writeInt(isEnabled ? 1 : 0);
				call(TRANSACTION_setPauseEnable, data).recycle();
			}

			@Override
			public void notifyPlaybackCompleted() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_notifyPlaybackCompleted, data).recycle();
			}

			@Override
			public void notifyBufferingTimeOut() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_notifyBufferingTimeOut, data).recycle();
			}

			@Override
			public void notifyStreamingErrorFromServer(int streamingError) throws RemoteException {
				Parcel data = begin();
				data.writeInt(streamingError);
				call(TRANSACTION_notifyStreamingErrorFromServer, data).recycle();
			}

			@Override
			public void setBufferingProgressText(String progressText) throws RemoteException {
				Parcel data = begin();
				data.writeString(progressText);
				call(TRANSACTION_setBufferingProgressText, data).recycle();
			}

			@Override
			public boolean isBuffering() throws RemoteException {
				Parcel data = begin();
				Parcel reply = call(TRANSACTION_isBuffering, data);
				try {
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}
		}
	}
}
