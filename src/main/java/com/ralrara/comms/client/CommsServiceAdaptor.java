/*
 * A static client facade over the bound comms service that keeps one shared CommsServiceConnection
 * for the whole process. startCommsService binds asynchronously. When the system reports the
 * connection, CommsServiceConnection stores the service proxy and calls onServiceConnected here,
 * which wakes any thread blocked in waitTillServiceStart on the shared lock. The remaining methods
 * forward calls to that proxy, log any RemoteException and fall back to null or 0 where a value is
 * returned. Most of them read serviceConnection.getService() with no null check, so
 * startCommsService must have run and the connection must have completed before they are called.
 */
package com.ralrara.comms.client;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.RemoteException;

import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.CommsService;
import com.ralrara.comms.ICommsRemoteService;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.StreamingCommandMessage;

import java.util.ArrayList;
import java.util.List;

public final class CommsServiceAdaptor {
	/**
	 * Used as the log tag for every MLog call in this class.
	 */
	private static String tag = CommsServiceAdaptor.class.getName();

	/**
	 * Set only by startCommsService, and replaced on each call; it holds both the callback handler
	 * and, once connected, the service proxy.
	 */
	private static CommsServiceConnection serviceConnection;
	
	/**
	 * Monitor shared by waitTillServiceStart and onServiceConnected; the wait and the notify must
	 * use this same object.
	 */
	private static Object lock=new Object();

	public static void startCommsService(ContextWrapper contextWrapper,Activity parentActivity) {
		Intent serviceIntent=new Intent("com.ralrara.comms.ICommsRemoteService");
		// Explicit: Android refuses implicit service intents since API 21.
		serviceIntent.setClass(contextWrapper, CommsService.class);
		// Each start creates a new connection, which in turn creates a new
		// CommsServiceCallbackHandler for parentActivity.
		serviceConnection=new CommsServiceConnection(parentActivity);
		// BIND_AUTO_CREATE creates the service if it is not running. Binding is asynchronous, so
		// getService() stays null until CommsServiceConnection.onServiceConnected runs.
		contextWrapper.bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The handler exists as soon as startCommsService has run, because the connection's
	 * constructor creates it before any binding completes.
	 */
	public static CommsServiceCallbackHandler getServiceCallbackHandler() {
		return serviceConnection.getServiceCallbackHandler();
	}


	public static void waitTillServiceStart() {
		synchronized (lock) {
			// Checked under the lock and in a loop, so a notify before the wait is not lost.
			while (serviceConnection==null || serviceConnection.getService()==null) {
				try {
					lock.wait();
				}catch (InterruptedException exp) {
					// After an interrupt this returns without a connected service, so callers
					// cannot assume getService() is non-null once it returns.
					return;
				}
			}
		}
	}	
	
	/**
	 * CommsServiceConnection calls this only after storing the proxy, so woken waiters re-check
	 * the loop and find it set.
	 */
	public static void onServiceConnected() {		
		synchronized (lock) {
			// notifyAll wakes every waiting thread.
			lock.notifyAll();
		}
	}	
	
	public static void unbindCommsService(ContextWrapper contextWrapper) {
		// Main exits before the delayed start may have bound anything.
		if (serviceConnection == null) {
			return;
		}
		try {
			// serviceConnection is kept after unbinding, so the null check above returns early
			// only when no start has ever run.
			contextWrapper.unbindService(serviceConnection);
		}catch (Exception exp) {
			// unbindService throws IllegalArgumentException for a connection that is not
			// registered; this catch logs that, and any other exception, instead of propagating
			// it.
			MLog.e(tag,"Exception in unbinding comms service",exp);
		}
	}
	public static void stopService() {
		try {
			ICommsRemoteService service=serviceConnection.getService();
			service.stop();
		}catch (Exception exp) {
			MLog.e(tag,"Exception in stopping comms service",exp);
		}
	}
	
	public static void sendExitFromStreamingCommand(final short errorCode) {
		
		// The binder call runs on a new thread so the caller does not wait on it; failures are
		// only logged and the caller gets no result.
		new Thread() {
			@Override
			public void run() {
				try {				
					// Payload order is the command code, then the error code, each boxed as a
					// Short.
					List paramList=new ArrayList();
					paramList.add(new Short(StreamingCommandMessage.COMMAND_STREAMING_EXIT));
					paramList.add(new Short(errorCode));
					serviceConnection.getService().sendMessage(NetworkMessage.PACKET_TYPE_C2S_STREAMING_COMMAND, paramList);						
				}catch (Exception exp) {				
					MLog.e(tag,"Exception in sending exit from streaming message",exp);				
				}
			}
		}.start();
			
	}
	public static void sendEnterIntoStreamingCommand(final String url,final  String urlMetaData,final String phoneInfo, final int videoWidth, final int videoHeight) {

		new Thread() { 
			@Override 
			public void run() { 
				try {
					// This runs on the same thread before sendMessage, so the service is told
					// about the video size before the enter command is sent.
					serviceConnection.getService().notifyStreamingStart(videoWidth, videoHeight);
					List paramList=new ArrayList();
					// The leading Short is the command code, in the same first position that
					// sendExitFromStreamingCommand uses, followed by url, urlMetaData and
					// phoneInfo.
					paramList.add(new Short((short) 1));
					paramList.add(url);
					paramList.add(urlMetaData);
					paramList.add(phoneInfo); // should be the fourth parameter		
												
					serviceConnection.getService().sendMessage(NetworkMessage.PACKET_TYPE_C2S_STREAMING_COMMAND, paramList);					
				} 
				catch (Exception e) {				
					MLog.e(tag, "Exception in sending exit from streaming message", e);
				}
			} 
		}.start();

	}

	public static void setUserAgent(String userAgent) {
		try {
			// If the service has not started or connected yet, this returns quietly and the user
			// agent is dropped, not queued.
			if (serviceConnection == null || serviceConnection.getService() == null) {
				return;
			}
			serviceConnection.getService().setUserAgent(userAgent);
        }catch (RemoteException exp) {
                MLog.e(tag,"Exception in setting user agent:"+userAgent,exp);
        }
	}

	public static void setServerIP(String serverIP) {
		try {
			serviceConnection.getService().setServerIP(serverIP);
		}catch (RemoteException exp) {
			MLog.e(tag,"Exception in setting server ip in service",exp);
		}
	}

	public static void onBufferingCompleted() {
		try {
			serviceConnection.getService().onBufferingCompleted();
		}catch (RemoteException exp) {
			MLog.e(tag,"On buffering completed",exp);
		}
	}

	public static void onBufferingStarted() {
		try {
			serviceConnection.getService().onBufferingStarted();
		}catch (RemoteException exp) {
			MLog.e(tag,"On buffering started",exp);
		}		
	}

	// get the media settings from the service
	public static List getMediaSettings() {
		// Stays null if the remote call throws.
		List mediaSettings=null;
		try {
			mediaSettings=serviceConnection.getService().getMediaSettings();
		}catch (RemoteException exp) {
			MLog.e(tag,"On buffering started",exp);
		}
		return mediaSettings;
	}

	// set media settings in the service
	public static void setMediaSettings(List mediaSettings) {
		try {
			serviceConnection.getService().setMediaSettings(mediaSettings);
		}catch (RemoteException exp) {
			MLog.e(tag,"On buffering started",exp);
		}
	}
	// enable or disable logging in the service
	public static void setLoggingEnabled(boolean flag) {
		try {
			serviceConnection.getService().setLoggingEnabled(flag);
		}catch (RemoteException exp) {
			MLog.e(tag,"On setting logging",exp);
		}
	}
	
	// report a media player error to the service
	public static void notifyPlayerError(int errorCode, int extra) {
		try {
			serviceConnection.getService().notifyPlayerError(errorCode, extra);
		}catch (RemoteException exp) {
			MLog.e(tag,"On player error notification",exp);
		}
	}
	
	public static void setRemoteLoggingEnabled(boolean isEnabled, String uncleServerIP) {
		try {
			serviceConnection.getService().setRemoteLoggingEnabled(isEnabled, uncleServerIP);
		}catch (RemoteException exp) {
			MLog.e(tag,"Remote logging config error",exp);
        }
	}
	
	public static void sendFeedbackForMissingVideo(String pageURL, String catalogURL, String description) {
		try {
			serviceConnection.getService().sendClientFeedbackForMissingVideo(pageURL, catalogURL, description);
		} catch (RemoteException e) {
			MLog.e(tag, "Send feedback failed", e);
		}
	}
	
	public static long getInterVideoPlaybackTimeout() {		
		try {
			return serviceConnection.getService().getInterVideoPlaybackTimeout();
		} catch (RemoteException e) {
			MLog.e(tag, "Get inter video playback timeout value failed", e);
		}
		// Reached only when the remote call threw RemoteException.
		return 0;
	}
	
	public static void setInterVideoPlaybackTimeout(long timeout) {		
		try {
			serviceConnection.getService().setInterVideoPlaybackTimeout(timeout);
		} catch (RemoteException e) {
			MLog.e(tag, "Set inter video playback timeout value failed", e);
		}
	}
	
	public static void sendFeedbackForVideoError(String pageURL, String catalogURL) {
		try {
			serviceConnection.getService().sendFeedbackForVideoError(pageURL, catalogURL);
		} catch (RemoteException e) {
			MLog.e(tag, "Send feedback failed", e);
		}	
	}
	
	/**
	 * Catches every Exception, not just RemoteException, so a failure here is logged and never
	 * reaches the caller.
	 */
	public static void exit() {
		try {
			serviceConnection.getService().exit();
		} catch (Exception e) {
			MLog.e(tag, "Exit failed", e);
		}
	}


	/**
	 * Sets the prebuffering option.
	 */
	public static void setPreBufferingEnabled(boolean prebufferingEnabled) {
		try {
			 serviceConnection.getService().setPreBufferingEnabled(prebufferingEnabled);
		} catch (RemoteException e) {
			MLog.e(tag, "Prebuffering setting failed", e);
		}
	}


	/**
	 * Returns streaming error code.
	 */
	public static short getStreamingErrorCode() {
		try {
			 // The cast keeps only the low 16 bits of the result; for example, 70000 would come
			 // back as 4464.
			 return (short) serviceConnection.getService().getStreamingErrorCode();
		} catch (RemoteException e) {
			MLog.e(tag, "get streaming error code failed", e);
			return 0;
		}
	}
    //send the crash logs to server
    public static void sendCrashLogs(ArrayList<String> mCrashLogList){
        try {
            // Catches every Exception, so a failed crash-log upload is only logged.
            serviceConnection.getService().sendCrashLogs(mCrashLogList);
        } catch (Exception e) {
            MLog.e(tag, "Error in sending crash report to server ", e);
        }
    }

}
