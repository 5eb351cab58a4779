/*
 * Keeps one client identity for the process: a hashed device user id, a random session id, and the
 * time the session was last used. Callers must call setContext first, because creating ids reads
 * telephony and settings through that context; until then both ids are null. Each getUserId or
 * getSessionId call checks expiry. After 10 minutes without such a call, both ids are regenerated;
 * otherwise the timestamp is refreshed, so the session lasts as long as it keeps being used.
 * getClientInfo builds the JSON description of the client from these ids plus device, network,
 * traffic and payment details.
 */
package com.ralrara.comms;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.ralrara.browser.core.CatalogService;
import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.utils.MLog;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class SessionManager {

	public static final String INITIATED_AUTO = "auto";
	public static final String INITIATED_ON_DEMAND = "user_click";
	public static final String ANDROID_ID = "android_id";
	public static final String SESSION_ID = "client_session_id";
	public static final String USER_ID = "client_user_id";
	public static final String IMEI = "imei";
	public static final String ENV = "env";
	public static final String ENV_VALUE = "ANDROID";
	public static final String PHONE_PLATFORM = "phone_platform";
	public static final String NETWORK = "network";
	
	public static final String INITIATED = "initiated";
	
	public static final String PHONE_MODEL = "phone_model";
	public static final String RALRARA_VERSION = "ralrara_client_version";
	public static final String OPERATOR = "operator";
	
	public static final String VZW_SYSTEM_ID = "vzw_system_id";
	public static final String VZW_NETWORK_ID = "vzw_network_id";
	public static final String VZW_SECTOR_ID = "vzw_sector_id";

	public static final String DATA_FLAG = "data_flag";
	public static final String DATA_FLAG_VERIZON = "VZW_ETP";
	
	public static final String BYTES_SENT = "bytes_sent";
	public static final String BYTES_RECEIVED = "bytes_received";
	
	public static final String IS_VERIZON = "isverizon";
	public static final String IS_PAID = "ispaid";
	
	/**
	 * 10 * 60 * 1000 = 600000 ms of idle time before the ids are regenerated.
	 */
	private static final long EXPIRATION_DURATION = 10 * 60 * 1000; // 10
																	// mins.
	private static SessionManager instance;

	private final static Logger logger = Logger
			.getLogger(SessionManager.class.getName());

	private static final String TAG = SessionManager.class.getName();
	/**
	 * Only stored and returned by setEnable and isEnable; no other method reads it.
	 */
	private static boolean enable = true; 
	private ContextWrapper context;
	/**
	 * Starts as the inverse of the config flag, so with the purchase check turned off every client
	 * is reported as paid until setPaid changes it.
	 */
	private boolean isPaid = !ConfigConsts.VIDEO_PURCHASE_CHECK_ENABLED;
	
	private SessionManager() {
		session = new Session();
		MLog.enable(TAG);
	}

	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	private Session session;

	private void resetSession() {
		session.reset();
	}

	public String getUserId() {
		checkForExpiration();
		return session.userId;
	}

	public String getSessionId() {
		checkForExpiration();
		return session.sessionId;
	}

	public JSONObject getClientInfo() {
		JSONObject clientInfo = new JSONObject();

		try {
			// The user id is read before the session id. If the first read resets an expired
			// session, the second only refreshes the timestamp, so both values come from the same
			// session.
			String userId = getUserId();
			clientInfo.put(USER_ID, userId);

			String sessionId = getSessionId();
			clientInfo.put(SESSION_ID, sessionId);

			clientInfo.put(ANDROID_ID, DeviceInfoUtil.getAndroidId());

			clientInfo.put(ENV, ENV_VALUE);

			String phoneModel = DeviceInfoUtil.getDeviceManufacturerName()
					+ " " + DeviceInfoUtil.getDeviceModelName();
			clientInfo.put(PHONE_MODEL, phoneModel);

			String appVersion = DeviceInfoUtil.getAppVersion();
			clientInfo.put(RALRARA_VERSION, appVersion);

			String operator = DeviceInfoUtil.getOperatorName();
			clientInfo.put(OPERATOR, operator);

			// Non-carrier devices report an IMEI, which is an empty string if the lookup throws.
			// Carrier devices report the data flag instead, and no IMEI.
			if (!DeviceInfoUtil.isVerizonDevice()) {
				String imei = "";
				try {
					imei = ((TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId();
				} catch(Exception e) {
					MLog.e(TAG, "Couldn't get IMEI");
				}
				clientInfo.put(IMEI, imei);
			} else {
				clientInfo.put(DATA_FLAG, DATA_FLAG_VERIZON);
			}
			clientInfo.put(PHONE_PLATFORM, "Android " + DeviceInfoUtil.getPlatformVersionString());

			clientInfo.put(NETWORK, DeviceInfoUtil.getNetworkType());

			// A null context or system service throws here, and the outer catch then returns only
			// the keys put so far.
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (DeviceInfoUtil.isVerizonDevice()
					&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				// The getters are looked up by reflection on the CellLocation's runtime class. A
				// null location or a missing method ends this group early, keeping whichever ids
				// were already put.
				CellLocation cellLocation = telephonyManager.getCellLocation();
				try {
					Method m = cellLocation.getClass().getMethod("getSystemId",
							(Class[]) null);
					String vzwSystemId = String.valueOf(m.invoke(cellLocation,
							(Object[]) null));
					clientInfo.put(VZW_SYSTEM_ID, vzwSystemId);

					m = cellLocation.getClass().getMethod("getNetworkId",
							(Class[]) null);
					String vzwNetworkId = String.valueOf(m.invoke(cellLocation,
							(Object[]) null));
					clientInfo.put(VZW_NETWORK_ID, vzwNetworkId);

					m = cellLocation.getClass().getMethod("getBaseStationId",
							(Class[]) null);
					String vzwSectorId = String.valueOf(m.invoke(cellLocation,
							(Object[]) null));
					clientInfo.put(VZW_SECTOR_ID, vzwSectorId);
				} catch (Exception e) {
					// Fail silently.
				}
			}
			

			// TrafficStats is looked up by reflection as it may be missing
			try {
				// Both counters are for this app's uid. If the second lookup fails, the sent count
				// is kept and the received count is left out.
				Class<?> trafficStats = Class.forName("android.net.TrafficStats");
				Method m = trafficStats.getMethod("getUidTxBytes", int.class);
				clientInfo.put(BYTES_SENT, String.valueOf(m.invoke(null, android.os.Process.myUid())));
				m = trafficStats.getMethod("getUidRxBytes", int.class);
				clientInfo.put(BYTES_RECEIVED, String.valueOf(m.invoke(null, android.os.Process.myUid())));
			} catch(Exception e) {
				//Fail silently.
			} 
			
			// The mode is "user_click" only when the on-demand feature is enabled and the user
			// preference is set; otherwise it is "auto".
			if(CatalogService.isCatalogOnDemandEnable() && Preferences.getInstance().isCatalogOnDemand()) {
				clientInfo.put(INITIATED, INITIATED_ON_DEMAND);
			} else {
				clientInfo.put(INITIATED, INITIATED_AUTO);
			}
			
			// Flags are sent as the strings "1" and "0", not as JSON booleans.
			clientInfo.put(IS_VERIZON, DeviceInfoUtil.isVerizonDevice() ? "1" : "0");
			clientInfo.put(IS_PAID, isPaid ? "1" : "0");
			
		} catch (Exception e) {
			MLog.e(TAG, "Exception in creating client info", e);
			e.printStackTrace();
		}
		MLog.i(TAG, "Client info string: ", clientInfo);
		return clientInfo;
	}

	private void checkForExpiration() {
		long currentTime = System.currentTimeMillis();
		// Example: a session used at minute 0 and minute 9 has its timestamp moved to minute 9. A
		// call at minute 18 keeps the same ids, and only a gap of 10 minutes or more since the
		// last call resets them.
		if ((currentTime - session.creationTime) >= EXPIRATION_DURATION) {
			MLog.i(TAG, "Session is expired. Recreating session");
			resetSession();
		} else {
			session.invalidate();
		}
	}

	/**
	 * Kept as an inner class so reset can reach the outer context. The constructor sets only the
	 * timestamp, leaving both ids null until reset.
	 */
	private class Session {
		private String userId;
		private String sessionId;
		private long creationTime;

		public Session() {
			invalidate();
		}

		public void invalidate() {
			creationTime = System.currentTimeMillis();
		}

		public void reset() {
			try {
				// The device id is hashed before being stored. If it is null or the lookup throws,
				// the hash of the secure android id is used instead.
				userId = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				if (userId != null) {
					// Take the md5
					userId = getMd5Hash(userId);
				} else {
					logger.log(Level.WARNING, "Device id is unknown");
					userId = getMd5Hash(Settings.Secure
							.getString(context.getContentResolver(),
									Settings.Secure.ANDROID_ID));
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to get device id: ", e);
				userId = getMd5Hash(Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID));
			}
			// Each reset makes a new random session id, even when the user id hash comes out the
			// same.
			sessionId = UUID.randomUUID().toString();
			invalidate();
		}

		private String getMd5Hash(String uuid) {
			String returnString = "";
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				byte[] uuidBytes = uuid.getBytes();
				md.update(uuidBytes);
				byte[] digest = md.digest();
				for (int i = 0; i < digest.length; i++) {
					// Adding 0x100 forces three hex digits, and substring(1) keeps the last two,
					// which pads each byte. Example: byte 0x0a gives 266, "10a", then "0a". The
					// 16-byte digest becomes 32 lowercase hex characters, or "" if hashing throws,
					// for example on a null input.
					returnString += Integer
							.toString((digest[i] & 0xff) + 0x100, 16)
							.substring(1);
				}
			} catch (Exception e) {
			}
			return returnString;
		}
	}

	/**
	 * Every call rebuilds the session at once, so setting the context again gives a new session
	 * id.
	 */
	public void setContext(ContextWrapper context) {
		this.context = context;
		resetSession();
	}
	
	public static void setEnable(boolean enable){
		SessionManager.enable = enable;
	}
	
	public static boolean isEnable(){
		return SessionManager.enable;
	}

	public boolean isPaid() {
		return isPaid;
	}

	public void setPaid(boolean isPaid) {
		this.isPaid = isPaid;
	}
	
}
