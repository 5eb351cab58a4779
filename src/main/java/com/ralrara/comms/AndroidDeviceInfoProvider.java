/*
 * Answers the device, network, OS and app queries declared by DeviceInfoProvider, using Android
 * system services, Build constants, the package manager and the /proc/version file. The
 * constructor fetches the telephony and connectivity services once from the given ContextWrapper
 * and keeps them in fields that most query methods then read. The wifi, resources, package manager
 * and content resolver are reached through the wrapper on each call. Several methods turn failures
 * into fixed placeholder strings, and two switches fall back to the superclass for values they
 * don't list. getNetworkType, getConnectType and getConnectName share the same active-network wifi
 * test, so they agree on when the device counts as on WiFi.
 */
package com.ralrara.comms;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralrara.mobile.util.DeviceInfoProvider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidDeviceInfoProvider extends DeviceInfoProvider
{
	/**
	 * Kept for later calls that need the package manager, resources, content resolver or the wifi
	 * service.
	 */
	private ContextWrapper contextWrapper;
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	
	public AndroidDeviceInfoProvider(ContextWrapper wrapper)
	{
		this.contextWrapper = wrapper;
		// Both managers are looked up once here, and the methods that read them assume the
		// constructor ran with a wrapper able to supply these services.
		this.telephonyManager = (TelephonyManager) contextWrapper.getSystemService(Context.TELEPHONY_SERVICE);
		this.connectivityManager = (ConnectivityManager) contextWrapper.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Override
	public String getIMEI()
	{
		// This placeholder is returned only if getDeviceId throws; a null result from getDeviceId
		// replaces it and is returned as null.
		String imei = "Not Available";
		 
		try 
		{ 
			imei = telephonyManager.getDeviceId(); 
		} catch (Exception e){ }    	
		
		return imei;
	}
	
	@Override
	public String getNetworkOperator()
	{
		String networkOperator = telephonyManager.getNetworkOperatorName();    	
		// Fall back to the SIM operator name when no network operator name is reported
	    if (networkOperator == null || networkOperator.trim().equals(""))
	    {                        
	    	networkOperator = telephonyManager.getSimOperatorName();
	    }
	    
	    return networkOperator;
	}
	
	@Override
	public Object getNetworkOperatorID()
	{
		// Returns the operator ID string from the telephony service, while getNetworkOperator
		// returns the readable name.
		return telephonyManager.getNetworkOperator();
	}
	
	@Override
	public String getNetworkType()
	{
	    String networkType = null;
	    
	    int networkTypeNumber;
	    
	    // If we are on wifi then return that
	    if ((connectivityManager.getActiveNetworkInfo() != null) && 
	       (connectivityManager.getActiveNetworkInfo().getType() ==  ConnectivityManager.TYPE_WIFI ))
	        networkType = "WiFi";
	    
	    // else we are either roaming on the operators cellular network or we are actually on their native CDMA or GSM network
	    else
	    {
	        // Reached when there is no active network or it isn't wifi, so a device with no active
	        // network still reports its cellular radio type here.
	        networkTypeNumber = telephonyManager.getNetworkType();
	        switch (networkTypeNumber)
	        {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					networkType = "Unknown";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					networkType = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					networkType = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					networkType = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					networkType = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					networkType = "EVDO_0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					networkType = "EVDO_A";
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					networkType = "1XRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					networkType = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					networkType = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					networkType = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkType = "iDen";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					networkType = "EVDO_B";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					networkType = "LTE";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					networkType = "eHRPD";
					break;
				default:
					// Any code not listed above is left to the superclass's string.
					networkType = super.getNetworkType();
					break;
	        }
	    }    
	    return networkType;
	}

	@Override
	public String getDeviceManufacturerName()
	{
        try 
        {
            // Read by reflection, so a missing MANUFACTURER field is caught as an exception. Any
            // failure, including a null value hitting toString, falls through to the model name.
            Field MANUFACTURER = Build.class.getDeclaredField("MANUFACTURER");
            return MANUFACTURER.get(null).toString();
        } catch (final Exception e) 
        {
        	// drop through to next code
        }

        // back up method when the manufacturer field cannot be read
        return Build.MODEL;
	}

	@Override
	public String getDeviceModelName()
	{
		return Build.MODEL;
	}
	
	@Override
	public String getOSVersion()
	{
		// Joins release and incremental with a dot, e.g. release 2.2 and incremental 12345 give
		// 2.2.12345.
		return Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL;
	}
	
	/**
	 * returns the SDK version number as reported by the OS.
	 */
	@Override
	public int getOsVersionNumber() 
	{
		// Parsing the string field happens outside the try, so only the reflective read of SDK_INT
		// below can fall back quietly to an earlier value.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		// Build.VERSION.SDK_INT is an integer field,
		// like Build.VERSION.SDK, but not a string.
		try 
		{
			Field SDK_INT = Build.VERSION.class.getField("SDK_INT");
			// When SDK_INT exists it replaces the parsed value; otherwise the parsed value stands.
			sdkVersion = SDK_INT.getInt(null);
		} catch (final Exception e) 
		{
			// We tried our best
		}

		return sdkVersion;
	}

	@Override
	public String getPlatformVersion()
	{
		// Returns the raw SDK string, whereas getOsVersionNumber prefers the integer SDK_INT when
		// it can read it.
		return Build.VERSION.SDK;
	}
	
	@Override
	public String getPlatformVersionString()
	{
	    String version;
	    
	    // Uses the resolved integer from getOsVersionNumber, so the reflection and parsing there
	    // decide which case matches.
	    int intSDKVersion = getOsVersionNumber();
	    switch(intSDKVersion)
	    {
	    	// Each named level maps to a dotted version string, e.g. a device reporting FROYO gets
	    	// 2.2.
	    	case Build.VERSION_CODES.BASE:
	    		version = ("1.0");
	    		break;
	    	case Build.VERSION_CODES.BASE_1_1:
	    		version = ("1.1");
	    		break;
	    	case Build.VERSION_CODES.CUPCAKE:
	    		version = ("1.5");
	    		break;
	    	case Build.VERSION_CODES.DONUT:
	    		version = ("1.6");
	    		break;
	    	case Build.VERSION_CODES.ECLAIR:
	    		version = ("2.0");
	    		break;
	    	case Build.VERSION_CODES.ECLAIR_0_1:
	    		version = ("2.0.1");
	    		break;
	    	case Build.VERSION_CODES.ECLAIR_MR1:
	    		version = ("2.1");
	    		break;
	    	case Build.VERSION_CODES.FROYO:
	    		version = ("2.2");
	    		break;
	    	case Build.VERSION_CODES.GINGERBREAD:
	    		version = ("2.3");
	    		break;
	    	case Build.VERSION_CODES.GINGERBREAD_MR1:
	    		version = ("2.3.3");
	    		break;
	    	case Build.VERSION_CODES.HONEYCOMB:
	    		version = ("3.0");
	    		break;
	    	case Build.VERSION_CODES.CUR_DEVELOPMENT:
	    		version = ("Dev");
	    		break;
	    	default:
	    		// Levels with no case here take the superclass's string.
	    		version = super.getPlatformVersionString();
	    		break;
	    } 		
	    return version;
	}

	@Override
	public String getPlatform()
	{
		return "Android";
	}

	@Override
	public String getAppVersion()
	{
		// Returned as is if the package lookup throws NameNotFoundException.
		String version = "0.0.0.0";
		
		PackageManager pm = contextWrapper.getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(contextWrapper.getPackageName(), 0);
			
			version = pi.versionName;
			
			String buildnumber = String.valueOf(pi.versionCode);
			
			// Appends versionCode as a further part, e.g. versionName 1.2.3 with versionCode 45
			// gives 1.2.3.45.
			version += "." + buildnumber;			
		}
		// this should never happen
		catch (PackageManager.NameNotFoundException e)
		{
		    
		}		
		return version;
	}

	@Override
	public String getConnectType()
	{
		String type;

		//If we have an active network info object and we are connect via
		//Wifi then we give that as our answer
		if((connectivityManager.getActiveNetworkInfo() != null) && 
			connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
			type = "WiFi";

		// else we define our state as "Cellular" no mater what we may be 
		// getting our service from
		else
			type = "Cellular";			
		
		return type;
	}

	@Override
	public String getConnectName()
	{
		String connectName;			
		
		// On wifi the result packs SSID, link speed, IP and MAC into one pipe-separated string;
		// otherwise it is just the SIM operator name.
		if((connectivityManager.getActiveNetworkInfo() != null) && 
			connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
		{
			WifiManager wifiManager = (WifiManager)contextWrapper.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    
		    StringBuffer sb = new StringBuffer(100);
		    sb.append(wifiInfo.getSSID());
		    sb.append("| Data Rate is ");
		    sb.append(wifiInfo.getLinkSpeed());
		    sb.append(" Mbps| IP Address is ");
		    // getIpAddress returns an int, so the address is appended as a decimal number, not in
		    // dotted form.
		    sb.append(wifiInfo.getIpAddress());
		    sb.append("| Mak Address is ");
		    sb.append(wifiInfo.getMacAddress());
            connectName = sb.toString();
		}

		else
			connectName = telephonyManager.getSimOperatorName();				
		
		return connectName;
	}
	
	@Override
	public String getKernalVersion() 
	{
	    BufferedReader br;
	    try 
	    {
	        // Only the first line is read, with a 256-character buffer, and the finally closes the
	        // reader even when readLine throws.
	        br = new BufferedReader(new FileReader("/proc/version"), 256);
	        String procVersionStr;
	        try 
	        {
	            procVersionStr = br.readLine();
	        } 
	        finally 
	        {
	            br.close();
	        }

	        // Expects a line like: Linux version 2.6.35 (user@host) (gcc version ...) #1 PREEMPT
	        // date-text. The four groups are the release, user@host, the build tag and the date.
	        final String PROC_VERSION_REGEX =
	            "\\w+\\s+" + /* ignore: Linux */
	            "\\w+\\s+" + /* ignore: version */
	            "([^\\s]+)\\s+" + /* group 1: kernel release */
	            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
	            "\\([^)]+\\)\\s+" + /* ignore: (compiler version ...) */
	            "([^\\s]+)\\s+" + /* group 3: #1 */
	            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
	            "(.+)"; /* group 4: date */

	        Pattern p = Pattern.compile(PROC_VERSION_REGEX);
	        Matcher m = p.matcher(procVersionStr);

	        // matches requires the whole line to fit the pattern, so any extra or missing part
	        // gives Unavailable.
	        if (!m.matches()) 
	        {
	        	return "Unavailable";
	        } 
	        else if (m.groupCount() < 4) 
	        {
	        	return "Unavailable";
	        } 
	        else 
	        {
	            // Joins the four groups with single spaces, e.g. 2.6.35 user@host #1 date-text.
	            return (new StringBuilder(m.group(1)).append(" ").append(m.group(2)).append(" ")
	                    .append(m.group(3)).append(" ").append(m.group(4))).toString();
	        }
	    } 
	    catch (IOException e) 
	    {
	        // Only IO failures are logged; the pattern path returns Unavailable without a log
	        // entry.
	        Log.e(this.getClass().getName(),
	            "IO Exception when getting kernel version for Device Info screen",
	            e);

	        return "Unavailable";
	    }
	}

	@Override
	public String getSIMOperatorName()
	{
		return telephonyManager.getSimOperatorName();
	}

	@Override
	public String getRoamingStatus()
	{
		// Turns the roaming flag into Yes or No for display.
		return telephonyManager.isNetworkRoaming() ? "Yes" : "No";	
	}

	@Override
	public String getFirmwareVersion()
	{
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getBuildNumber()
	{
		return Build.DISPLAY;
	}

	@Override
	public String getIPAddress()
	{        
		try 
		{
		    // Walks each interface and its addresses in enumeration order and returns the first
		    // one that isn't loopback, which may be IPv4 or IPv6.
		    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		    while (ifaces.hasMoreElements())
		    {
		        NetworkInterface iface = ifaces.nextElement();
		        Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
		        while (iaddresses.hasMoreElements())
		        {
		            InetAddress iaddress = iaddresses.nextElement();
		            if (!iaddress.isLoopbackAddress()) 
		            {
		            	return iaddress.getHostAddress().toString();
		            }
		        }

		    }
		}
		catch(Exception e)
		{
			
		}
		
		// Reached when no non-loopback address exists or the enumeration throws.
		return "Unknown";
	}

	@Override
	public String getSIMOperatorId()
	{
		return telephonyManager.getSimOperator();
	}
	
	@Override
	public int getScreenDensity()
	{
		// Density in dots per inch, taken from the display metrics of the wrapper's resources.
		return contextWrapper.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	public String getAndroidId()
	{
		// Reads the ANDROID_ID secure setting through the wrapper's content resolver.
		return Settings.Secure.getString(contextWrapper.getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}
}
