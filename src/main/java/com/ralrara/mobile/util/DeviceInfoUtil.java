/*
 * Gathers device, app, network and timing facts behind static methods, most of them delegating to
 * a DeviceInfoProvider. That provider must be installed through setDeviceInfoProvider before any
 * delegating getter runs, because calling one while the provider is null throws
 * NullPointerException. Platform, manufacturer, model, OS version and app version are read once
 * and kept in static fields, while the other provider values are fetched on every call. Timing
 * fields hold whatever millisecond values callers pass to their setters. appendDeviceInfoString
 * collects these values, plus the server address from DvcNetwork, into one comma-separated
 * key=[value] report.
 */
package com.ralrara.mobile.util;

import com.ralrara.db.PersistentManager;
import com.ralrara.mobile.controller.DvcNetwork;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceInfoUtil
{
	/**
	 * Every provider-backed getter reads this single static slot; installing a new provider does
	 * not clear values already cached from the previous one.
	 */
	private static DeviceInfoProvider deviceInfoProvider;
	
	// The start time of the RalraraClient Application.
	private static long lClientAppStartTime = System.currentTimeMillis();
	
	// The start time of the Authentication phase.
	private static long lClientAuthStartTime = 0;
	
	// The start time of the last Connected state.
	private static long lStateConnected_StartTime = 0;
	
	// The start time of the last Connect attempt.
	private static long lClientConnectAttemptStartTime = 0;
	
	/**
	 * Lazy caches where null means not yet read; a provider answer of null is not kept, so the
	 * provider is asked again on the next call.
	 */
	private static String strPlatform = null;
	private static long lTotalFlashMemory = -1;
	private static String strDeviceManufacturerName = null;
	private static String strDeviceModelName = null;
	private static String strOSVersion = null;
	
	private static String strAppVersion = null;
	/**
	 * Parsed version parts where a negative value means not yet parsed, so a missing or unparsable
	 * part is tried again on each call.
	 */
	private static short sAppMajorVersion = -1;
	private static short sAppMinorVersion = -1;
	private static short sAppRevisionVersion = -1;
	private static short sAppBuildVersion = -1;

	private static int nVendorId = -1;

	/**
	 * Changed only through setUserAgent; until then getUserAgent returns null and the report
	 * writes the text null.
	 */
	private static String strUserAgent = null;
	
	public static void setDeviceInfoProvider(DeviceInfoProvider deviceInfoProvider)
	{
		DeviceInfoUtil.deviceInfoProvider = deviceInfoProvider;
	}
	
	/**
	 * These timing accessors only store and return the millisecond values callers supply; apart
	 * from the app start time set at class load, nothing in this class stamps them.
	 */
	public static long getStateConnected_StartTime()
	{
		return lStateConnected_StartTime;
	}

	public static void setStateConnected_StartTime(long lStateConnected_StartTime_Value)
	{
		DeviceInfoUtil.lStateConnected_StartTime = lStateConnected_StartTime_Value;
	}

	public static long getClientConnectAttemptStartTime()
	{
		return lClientConnectAttemptStartTime;
	}

	public static void setClientConnectAttemptStartTime(long lClientConnectAttemptStartTimeValue)
	{
		DeviceInfoUtil.lClientConnectAttemptStartTime = lClientConnectAttemptStartTimeValue;
	}

	public static long getClientAuthStartTime()
	{
		return lClientAuthStartTime;
	}

	public static void setClientAuthStartTime(long lClientAuthStartTimeValue)
	{
		DeviceInfoUtil.lClientAuthStartTime = lClientAuthStartTimeValue;
	}

	public static long getClientAppStartTime()
	{
		return lClientAppStartTime;
	}

	public static void setClientAppStartTime(long lClientAppStartTimeValue)
	{
		DeviceInfoUtil.lClientAppStartTime = lClientAppStartTimeValue;
	}

	public static String getPlatform()
	{
		if(strPlatform == null)
			strPlatform = deviceInfoProvider.getPlatform();
		return strPlatform;
	}

	public static long getTotalFlashMemory()
	{
		return lTotalFlashMemory;
	}
	
	public static long getAvailableFlashMemory()
	{
		return (long) 0;
	}
	
	/**
	 * Heap currently held by the JVM, in bytes; getAvailableVMMemory gives the free part of it, so
	 * used heap is the difference of the two.
	 */
	public static long getTotalVMMemory()
	{
		return Runtime.getRuntime().totalMemory();
	}
	
	public static long getAvailableVMMemory()
	{
		return Runtime.getRuntime().freeMemory();
	}
	
	public static String getDeviceManufacturerName()
	{
		if(strDeviceManufacturerName == null)
			strDeviceManufacturerName = deviceInfoProvider.getDeviceManufacturerName();
		return strDeviceManufacturerName;
	}
	
	public static String getDeviceModelName()
	{
		if(strDeviceModelName == null)
			strDeviceModelName = deviceInfoProvider.getDeviceModelName();
		return strDeviceModelName;
	}
	
	public static String getOSVersion()
	{
		if(strOSVersion == null)
			strOSVersion = deviceInfoProvider.getOSVersion();
		return strOSVersion;
	}
	
	/**
	 * Not cached, unlike getOSVersion, so each call reaches the provider.
	 */
	public static String getPlatformVersion()
	{
		return deviceInfoProvider.getPlatformVersion();
	}
	
	public static String getPlatformVersionString()
	{
		return deviceInfoProvider.getPlatformVersionString();
	}	

	public static String getIMEI()
	{
		return deviceInfoProvider.getIMEI();
	}
	
	public static String getUserAgent()
	{
		return strUserAgent;
	}
	
	/**
	 * 
	 * @return A String made of platform, manufacturer, model and platform version,
	 * separated by ", "
	 */
	public static String getDeviceIdentificationString()
	{
		// Each part comes through its own getter, so the first call also fills the caches; a null
		// part is written as the text null by string concatenation.
		return getPlatform() + ", " + getDeviceManufacturerName() + ", " + getDeviceModelName() + ", " + getPlatformVersion();
	}

	public static int getVendorId()
	{
		return nVendorId;
	}
	
	/**
	 * 
	 * @return Ralrara Client version number as a dot-separated string
	 */
	public static String getAppVersion()
	{
		if(strAppVersion == null)
			strAppVersion = deviceInfoProvider.getAppVersion();		
		return strAppVersion;
	}
	
	public static short getAppMajorVersion()
	{
		short sResult;
		try
		{
			if(sAppMajorVersion < 0)
			{
				String strData[] = Utils.split(getAppVersion(), '.');
				if((strData != null) && (strData.length > 0))
					sAppMajorVersion = Short.parseShort(strData[0]);
			}
			sResult = sAppMajorVersion;
		}
		catch (Exception ex)
		{
			sResult = -1;
		}
		return sResult;
	}
	
	public static short getAppMinorVersion()
	{
		short sResult;
		try
		{
			if(sAppMinorVersion < 0)
			{
				String strData[] = Utils.split(getAppVersion(), '.');
				if((strData != null) && (strData.length > 1))
					sAppMinorVersion = Short.parseShort(strData[1]);
			}
			sResult = sAppMinorVersion;
		}
		catch (Exception ex)
		{
			sResult = -1;
		}
		return sResult;
	}
	
	public static short getAppRevisionVersion()
	{
		short sResult;
		try
		{
			if(sAppRevisionVersion < 0)
			{
				String strData[] = Utils.split(getAppVersion(), '.');
				if((strData != null) && (strData.length > 2))
					sAppRevisionVersion = Short.parseShort(strData[2]);
			}
			sResult = sAppRevisionVersion;
		}
		catch (Exception ex)
		{
			sResult = -1;
		}
		return sResult;
	}
	
	public static short getAppBuildVersion()
	{
		short sResult;
		try
		{
			if(sAppBuildVersion < 0)
			{
				String strData[] = Utils.split(getAppVersion(), '.');
				if((strData != null) && (strData.length > 3))
					sAppBuildVersion = Short.parseShort(Utils.split(getAppVersion(), '.')[3]);
			}
			sResult = sAppBuildVersion;
		}
		catch (Exception ex)
		{
			sResult = -1;
		}
		return sResult;
	}
	
	public static String getOperatorName()
	{
		// Any exception from the provider is swallowed, so callers see null both when no operator
		// is reported and when the lookup fails; isVerizonDevice treats that null as no match.
		String strData = null;
		try
		{
			strData = deviceInfoProvider.getNetworkOperator();
		}
		catch (Exception ex)
		{
		}
		return strData;
	}

	public static String getConnectName()
	{
		return deviceInfoProvider.getConnectName();
	}

	public static String getConnectType()
	{
		return deviceInfoProvider.getConnectType();
	}

	public static String getNetworkType()
	{		
		return deviceInfoProvider.getNetworkType();
	}
	
	public static String getConnectSubType()
	{
		// Puts a fixed label in front of the provider's network type; appendDeviceInfoString
		// writes the bare network type instead.
		StringBuffer oBuffer = new StringBuffer(50);
		
		oBuffer.append("The Network Type is: ");
		oBuffer.append(deviceInfoProvider.getNetworkType());
		return oBuffer.toString();
	}
	
	public static String getConnMgrReady()
	{
		return "YES";
	}

	public static String getOperatorID()
	{
		return (String) deviceInfoProvider.getNetworkOperatorID();
	}

	public static String getConnectStatus()
	{
		// Turns DvcNetwork's current state number into its StateListener label; any number outside
		// the ten listed states is reported as NONE.
		int nStateNumber = DvcNetwork.getInstance().getStateNumber();
		
		String strValue;
		switch(nStateNumber)
		{
			case StateListener.STATE_NEW:
				strValue = "NEW";
				break;
			case StateListener.STATE_CONNECTING:
				strValue = "CONNECTING";
				break;
			case StateListener.STATE_AUTHENTICATING:
				strValue = "AUTHENTICATING";
				break;
			case StateListener.STATE_AUTH_RESPONSE:
				strValue = "AUTH_RESPONSE";
				break;
			case StateListener.STATE_SEND_CAPABILITIES:
				strValue = "SEND_CAPABILITIES";
				break;
			case StateListener.STATE_WAIT_FOR_SERVER_READY:
				strValue = "WAIT_FOR_SERVER_READY";
				break;
			case StateListener.STATE_SERVER_READY:
				strValue = "SERVER_READY";
				break;
			case StateListener.STATE_CONNECTED:
				strValue = "CONNECTED";
				break;
			case StateListener.STATE_DISCONNECTED:
				strValue = "DISCONNECTED";
				break;
			case StateListener.STATE_WAIT_FOR_USER_CONFIRMATION:
				strValue = "WAIT_FOR_USER_CONFIRMATION";
				break;
			default:
				strValue = "NONE";
				break;
		}
		
		return strValue;
	}

	public static long getClientUpTime()
	{
		// Shows the elapsed time from Application starting to now (ms)
		long lCurrentTime = System.currentTimeMillis();
		// Measured against the stored start time, so setClientAppStartTime moves the origin: with
		// a start of 1000 and a current time of 6000 the result is 5000 ms.
		return lCurrentTime - getClientAppStartTime();
	}

	public static String getClientIP()
	{
		return deviceInfoProvider.getIPAddress();
	}

	public static String getCurrentTimestamp()
	{
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads; the pattern gives local date, 24-hour time and time zone.
		SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"); 
		return oSimpleDateFormat.format(new Date());
	}
	
	/**
	 * Reads the stored server address from PersistentManager, whereas getAuthHost, getAuthPort and
	 * the report use DvcNetwork's current server address.
	 */
	public static String getServerAddress()
	{
		// Get the server addr:port
		return PersistentManager.getInstance().getServerIP();
	}
	
	public static String getAuthHost()
	{
		// A null or empty address yields a label instead. When a ':' is present only the first
		// ':'-separated piece is kept, so host:443 gives host, and an address without ':' is
		// returned unchanged.
		String strServerAddress = DvcNetwork.getInstance().getServerIP();
		if( (strServerAddress == null) || (strServerAddress.length() == 0) )
		{
			strServerAddress = "AuthHost UNKNOWN";
		}
		else
		{
			// Check if Port Number exists.
			if(strServerAddress.indexOf(':') >= 0)
				strServerAddress = Utils.split(strServerAddress, ':')[0];
		}
		return strServerAddress;
	}
	
	public static String getAuthPort()
	{
		String strResult;
		// host:443 gives 443; a missing address, or one without ':', yields the AuthPort UNKNOWN
		// label.
		String strServerAddress = DvcNetwork.getInstance().getServerIP();
		if( (strServerAddress == null) || (strServerAddress.length() == 0) )
		{
			strResult = "AuthPort UNKNOWN";
		}
		else
		{
			// Check if Port Number exists.
			if(strServerAddress.indexOf(':') < 0)
				strResult = "AuthPort UNKNOWN";
			else
				strResult = Utils.split(strServerAddress, ':')[1];
		}
		return strResult;
	}

	public static void setUserAgent(String userAgentString)
	{
		strUserAgent = userAgentString;
	} 	
	
	public static void appendDeviceInfoString(StringBuilder buffer)
	{
		// Only the client IP section is inside a try, so a failure there writes the exception text
		// between the brackets and the rest of the report still follows; failures in the later
		// provider calls propagate to the caller.
		buffer.append("ClientIP=[");
		try
		{
			String strClientIP = getClientIP();
			if((strClientIP != null) && (strClientIP.length() != 0))
			{
				if(strClientIP.equalsIgnoreCase("UNKNOWN"))	
					buffer.append(strClientIP);
				else
				{
					String strIpAddressPiece[] = Utils.split(strClientIP, '.');
					for(int i = 0; i < strIpAddressPiece.length; i++)
					{
						if(i != 0)
							buffer.append(":");
						buffer.append(strIpAddressPiece[i]);
					}
				}
			}
			else
			{
				buffer.append("UNKNOWN");
			}
		}
		catch (Exception ex)
		{
			buffer.append(ex.toString());
		}
		buffer.append("]");
		
		buffer.append(",Timestamp=[");
        buffer.append(getCurrentTimestamp());
        buffer.append("]");

		buffer.append(",ClientVersion=[");
        buffer.append(getAppVersion());
        buffer.append("]");

		buffer.append(",UpTime=[");
        buffer.append(getClientUpTime());
        buffer.append("]");

		// This expects serverIP as "host:port". A missing address or port is written as "UNKNOWN".
		String serverIP = DvcNetwork.getInstance().getServerIP();
		// Splits at the first ':' with substring, so host:8080 gives host and 8080. Unlike
		// getAuthHost, an empty address is not treated as missing and is written as empty
		// brackets, with the port UNKNOWN.
		int nColon = (serverIP == null) ? -1 : serverIP.indexOf(":");
        String serverAddress = (serverIP == null) ? "UNKNOWN" : ((nColon < 0) ? serverIP : serverIP.substring(0, nColon));
        String port = (nColon < 0) ? "UNKNOWN" : serverIP.substring( nColon + 1 );
		
		buffer.append(",ServerAddress=[");
        buffer.append(serverAddress);
        buffer.append("]");

		buffer.append(",AuthPort=[");
        buffer.append(port);
        buffer.append("]");
		
		// ConnectType
		buffer.append(",ConnectType=[");
		// These provider values go straight to StringBuilder.append, so a null answer appears as
		// the text null.
		buffer.append(deviceInfoProvider.getConnectType());
		buffer.append("]");
		
		// ConnectSubType
		buffer.append(",ConnectSubType=[");
		buffer.append(deviceInfoProvider.getNetworkType());
		buffer.append("]");
		
		// ConnectName
		buffer.append(",ConnectName=[");
		buffer.append(deviceInfoProvider.getConnectName());
		buffer.append("]");

		buffer.append(",OperatorName=[");
		buffer.append(deviceInfoProvider.getNetworkOperator());
		buffer.append("]");
		
		buffer.append(",OperatorID=[");
		buffer.append(deviceInfoProvider.getNetworkOperatorID());
		buffer.append("]");
		
		buffer.append(",Roaming=[");
		buffer.append(deviceInfoProvider.getRoamingStatus());
		buffer.append("]");
		
		// DeviceId/IMEI
		buffer.append(",DeviceId=[");
		buffer.append(getIMEI());
		buffer.append("]");

		buffer.append(",Platform=[");
		buffer.append(deviceInfoProvider.getPlatform());
		buffer.append("]");

		buffer.append(",FirmwareVersion=[");
		buffer.append(deviceInfoProvider.getFirmwareVersion());
		buffer.append("]");

		buffer.append(",KernalVersion=[");
		buffer.append(deviceInfoProvider.getKernalVersion());
		buffer.append("]");

		buffer.append(",BuildNumber=[");
		buffer.append(deviceInfoProvider.getBuildNumber());
		buffer.append("]");
		
		buffer.append(",Manufacturer=[");
		buffer.append(getDeviceManufacturerName());
		buffer.append("]");
		
		buffer.append(",Model=[");
		buffer.append(getDeviceModelName());
		buffer.append("]");
		
		// TotalVirtualMem
		buffer.append(",TotalVirtualMem=[");
		// Memory figures are read live from the running JVM on every report, in bytes.
		buffer.append(getTotalVMMemory());
		buffer.append("]");
		
		// AvailVirtualMem
		buffer.append(",AvailVirtualMem=[");
		buffer.append(getAvailableVMMemory());
		buffer.append("]");
		
		// UserAgent
		buffer.append(",UserAgent=[");
		buffer.append(strUserAgent);
		buffer.append("]");
	}

	/**
	 * Checks whether the device belongs to Verizon network
	 * @return true if device belongs to Verizon network,otherwise false
	 */
	public static boolean isVerizonDevice(){
		boolean result = false;
		// The lowercased operator name is searched for two marker substrings. When it is null or
		// matches neither, the provider's SIM operator id is compared with a fixed code, and only
		// an exact match makes the result true.
		String operatorName = getOperatorName();
		if(operatorName != null && (operatorName.toLowerCase().contains("verizon") || operatorName.toLowerCase().contains("vzw")))
			result = true;
		else
		{
			String simOperatorId=deviceInfoProvider.getSIMOperatorId();
		if(simOperatorId!=null && simOperatorId.equals("310012"))
				result=true;
		}
		return result;
	}
	/**
     * Abstraction for getting screen density on the device.
     *@return return the screen density.
     */
	public static int getScreenDensity(){
		return deviceInfoProvider.getScreenDensity();
	}
	
	public static String getAndroidId(){
		return deviceInfoProvider.getAndroidId();
	}
	
	public static int getOsVersionNumber()
	{
		return deviceInfoProvider.getOsVersionNumber();
	}
}
