package com.ralrara.comms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralrara.comms.client.ICommsServiceCallback;

import java.util.List;

/**
 * Interface of the comms service (CommsService hands out a CommsServiceImpl); Java form of AIDL-generated code.
 */
public interface ICommsRemoteService extends IInterface {

	public void registerCallback(ICommsServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ICommsServiceCallback cb) throws RemoteException;

	public int sendMessage(int messageId, List args) throws RemoteException;

	public void notifyStreamingStart(int width, int height) throws RemoteException;

	public void stop() throws RemoteException;

	public void setUserAgent(String userAgent) throws RemoteException;

	public void setServerIP(String serverIP) throws RemoteException;

	public void onBufferingStarted() throws RemoteException;

	public void onBufferingCompleted() throws RemoteException;

	public List getMediaSettings() throws RemoteException;

	public void setMediaSettings(List mediaSettings) throws RemoteException;

	public void setLoggingEnabled(boolean enable) throws RemoteException;

	public void notifyPlayerError(int what, int extra) throws RemoteException;

	public void setRemoteLoggingEnabled(boolean isEnabled, String uncleServerIP) throws RemoteException;

	public void sendClientFeedbackForMissingVideo(String pageUrl, String catalogWSUrl, String feedback) throws RemoteException;

	public void setInterVideoPlaybackTimeout(long timeout) throws RemoteException;

	public long getInterVideoPlaybackTimeout() throws RemoteException;

	public void sendFeedbackForVideoError(String pageUrl, String catalogWSUrl) throws RemoteException;

	public void exit() throws RemoteException;

	public void setPreBufferingEnabled(boolean enabled) throws RemoteException;

	public int getStreamingErrorCode() throws RemoteException;

	public void sendCrashLogs(List crashLogs) throws RemoteException;

	/** Binder side: the service (or client) implementation extends this; asInterface gives the local object in-process, else a Proxy. */
	public static abstract class Stub extends Binder implements ICommsRemoteService {
		private static final String DESCRIPTOR = "com.ralrara.comms.ICommsRemoteService";

		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_notifyStreamingStart = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_setUserAgent = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_setServerIP = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_onBufferingStarted = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_onBufferingCompleted = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getMediaSettings = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_setMediaSettings = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_setLoggingEnabled = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_notifyPlayerError = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_setRemoteLoggingEnabled = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_sendClientFeedbackForMissingVideo = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_setInterVideoPlaybackTimeout = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_getInterVideoPlaybackTimeout = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_sendFeedbackForVideoError = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_exit = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_setPreBufferingEnabled = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_getStreamingErrorCode = IBinder.FIRST_CALL_TRANSACTION + 20;
		static final int TRANSACTION_sendCrashLogs = IBinder.FIRST_CALL_TRANSACTION + 21;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ICommsRemoteService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ICommsRemoteService) {
				return (ICommsRemoteService) iin;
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
				registerCallback(ICommsServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(ICommsServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendMessage: {
				data.enforceInterface(DESCRIPTOR);
				int result = sendMessage(data.readInt(), data.readArrayList(Stub.class.getClassLoader()));
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_notifyStreamingStart: {
				data.enforceInterface(DESCRIPTOR);
				notifyStreamingStart(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setUserAgent: {
				data.enforceInterface(DESCRIPTOR);
				setUserAgent(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setServerIP: {
				data.enforceInterface(DESCRIPTOR);
				setServerIP(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onBufferingStarted: {
				data.enforceInterface(DESCRIPTOR);
				onBufferingStarted();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onBufferingCompleted: {
				data.enforceInterface(DESCRIPTOR);
				onBufferingCompleted();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getMediaSettings: {
				data.enforceInterface(DESCRIPTOR);
				List result = getMediaSettings();
				reply.writeNoException();
				reply.writeList(result);
				return true;
			}
			case TRANSACTION_setMediaSettings: {
				data.enforceInterface(DESCRIPTOR);
				setMediaSettings(data.readArrayList(Stub.class.getClassLoader()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setLoggingEnabled: {
				data.enforceInterface(DESCRIPTOR);
				setLoggingEnabled(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifyPlayerError: {
				data.enforceInterface(DESCRIPTOR);
				notifyPlayerError(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setRemoteLoggingEnabled: {
				data.enforceInterface(DESCRIPTOR);
				setRemoteLoggingEnabled(data.readInt() != 0, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendClientFeedbackForMissingVideo: {
				data.enforceInterface(DESCRIPTOR);
				sendClientFeedbackForMissingVideo(data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setInterVideoPlaybackTimeout: {
				data.enforceInterface(DESCRIPTOR);
				setInterVideoPlaybackTimeout(data.readLong());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getInterVideoPlaybackTimeout: {
				data.enforceInterface(DESCRIPTOR);
				long result = getInterVideoPlaybackTimeout();
				reply.writeNoException();
				reply.writeLong(result);
				return true;
			}
			case TRANSACTION_sendFeedbackForVideoError: {
				data.enforceInterface(DESCRIPTOR);
				sendFeedbackForVideoError(data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_exit: {
				data.enforceInterface(DESCRIPTOR);
				exit();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setPreBufferingEnabled: {
				data.enforceInterface(DESCRIPTOR);
				setPreBufferingEnabled(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getStreamingErrorCode: {
				data.enforceInterface(DESCRIPTOR);
				int result = getStreamingErrorCode();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_sendCrashLogs: {
				data.enforceInterface(DESCRIPTOR);
				sendCrashLogs(data.readArrayList(Stub.class.getClassLoader()));
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		/** Marshals each call through the remote binder. */
		private static class Proxy implements ICommsRemoteService {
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
			public void registerCallback(ICommsServiceCallback cb) throws RemoteException {
				Parcel data = begin();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_registerCallback, data).recycle();
			}

			@Override
			public void unregisterCallback(ICommsServiceCallback cb) throws RemoteException {
				Parcel data = begin();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_unregisterCallback, data).recycle();
			}

			@Override
			public int sendMessage(int messageId, List args) throws RemoteException {
				Parcel data = begin();
				data.writeInt(messageId);
				data.writeList(args);
				Parcel reply = call(TRANSACTION_sendMessage, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void notifyStreamingStart(int width, int height) throws RemoteException {
				Parcel data = begin();
				data.writeInt(width);
				data.writeInt(height);
				call(TRANSACTION_notifyStreamingStart, data).recycle();
			}

			@Override
			public void stop() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_stop, data).recycle();
			}

			@Override
			public void setUserAgent(String userAgent) throws RemoteException {
				Parcel data = begin();
				data.writeString(userAgent);
				call(TRANSACTION_setUserAgent, data).recycle();
			}

			@Override
			public void setServerIP(String serverIP) throws RemoteException {
				Parcel data = begin();
				data.writeString(serverIP);
				call(TRANSACTION_setServerIP, data).recycle();
			}

			@Override
			public void onBufferingStarted() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_onBufferingStarted, data).recycle();
			}

			@Override
			public void onBufferingCompleted() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_onBufferingCompleted, data).recycle();
			}

			@Override
			public List getMediaSettings() throws RemoteException {
				Parcel data = begin();
				Parcel reply = call(TRANSACTION_getMediaSettings, data);
				try {
					return reply.readArrayList(Stub.class.getClassLoader());
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void setMediaSettings(List mediaSettings) throws RemoteException {
				Parcel data = begin();
				data.writeList(mediaSettings);
				call(TRANSACTION_setMediaSettings, data).recycle();
			}

			@Override
			public void setLoggingEnabled(boolean enable) throws RemoteException {
				Parcel data = begin();
				data.writeInt(enable ? 1 : 0);
				call(TRANSACTION_setLoggingEnabled, data).recycle();
			}

			@Override
			public void notifyPlayerError(int what, int extra) throws RemoteException {
				Parcel data = begin();
				data.writeInt(what);
				data.writeInt(extra);
				call(TRANSACTION_notifyPlayerError, data).recycle();
			}

			@Override
			public void setRemoteLoggingEnabled(boolean isEnabled, String uncleServerIP) throws RemoteException {
				Parcel data = begin();
				data.writeInt(isEnabled ? 1 : 0);
				data.writeString(uncleServerIP);
				call(TRANSACTION_setRemoteLoggingEnabled, data).recycle();
			}

			@Override
			public void sendClientFeedbackForMissingVideo(String pageUrl, String catalogWSUrl, String feedback) throws RemoteException {
				Parcel data = begin();
				data.writeString(pageUrl);
				data.writeString(catalogWSUrl);
				data.writeString(feedback);
				call(TRANSACTION_sendClientFeedbackForMissingVideo, data).recycle();
			}

			@Override
			public void setInterVideoPlaybackTimeout(long timeout) throws RemoteException {
				Parcel data = begin();
				data.writeLong(timeout);
				call(TRANSACTION_setInterVideoPlaybackTimeout, data).recycle();
			}

			@Override
			public long getInterVideoPlaybackTimeout() throws RemoteException {
				Parcel data = begin();
				Parcel reply = call(TRANSACTION_getInterVideoPlaybackTimeout, data);
				try {
					return reply.readLong();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void sendFeedbackForVideoError(String pageUrl, String catalogWSUrl) throws RemoteException {
				Parcel data = begin();
				data.writeString(pageUrl);
				data.writeString(catalogWSUrl);
				call(TRANSACTION_sendFeedbackForVideoError, data).recycle();
			}

			@Override
			public void exit() throws RemoteException {
				Parcel data = begin();
				call(TRANSACTION_exit, data).recycle();
			}

			@Override
			public void setPreBufferingEnabled(boolean enabled) throws RemoteException {
				Parcel data = begin();
				data.writeInt(enabled ? 1 : 0);
				call(TRANSACTION_setPreBufferingEnabled, data).recycle();
			}

			@Override
			public int getStreamingErrorCode() throws RemoteException {
				Parcel data = begin();
				Parcel reply = call(TRANSACTION_getStreamingErrorCode, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void sendCrashLogs(List crashLogs) throws RemoteException {
				Parcel data = begin();
				data.writeList(crashLogs);
				call(TRANSACTION_sendCrashLogs, data).recycle();
			}
		}
	}
}
