/*
 * Answers device, network, build and app queries with fixed values. Each getter returns a constant
 * and reads nothing from the device or network, so repeated calls and separate instances always
 * agree.
 */
package com.ralrara.mobile.util;

public class DeviceInfoProvider {

    public String getIMEI() {
        return "DummyDeviceId";
    }

    public String getNetworkOperator() {
        return "DummyNetworkOperator";
    }

    public String getNetworkType() {
        return "Unknown";
    }

    public String getDeviceManufacturerName() {
        return "Unknown";
    }

    public String getDeviceModelName() {
        return "Emulator";
    }

    public String getOSVersion() {
        return "Unknown";
    }

    public String getPlatformVersion() {
        return "0.0";
    }

    /**
     * Returns the same text as getPlatformVersion.
     */
    public String getPlatformVersionString() {
        return "0.0";
    }

    public String getAppVersion() {
        return "0.0.0.0";
    }

    public String getConnectType() {
        return "Cellular";
    }

    public String getConnectName() {
        return "Unknown";
    }

    public String getPlatform() {
        return "Desktop";
    }

    public String getFormattedKernelVersion() {
        return "Unknown";
    }

    public String getSIMOperatorName() {
        return "Unknown";
    }

    public String getSIMOperatorId() {
        return "Unknown";
    }

    public String getRoamingStatus() {
        return "No";
    }

    public String getFirmwareVersion() {
        return "Unknown";
    }

    public String getKernalVersion() {
        return "Unknown";
    }

    public String getBuildNumber() {
        return "Unknown";
    }

    public String getIPAddress() {
        return "Unknown";
    }

    /**
     * Declared to return Object even though the value is a String, so callers must cast it or call
     * toString.
     */
    public Object getNetworkOperatorID() {
        return "Unknown";
    }

    /**
     * Always returns 0, as getOsVersionNumber below also does.
     */
    public int getScreenDensity() {
        return 0;
    }

    public String getAndroidId() {
        return "Unknown";
    }

    public int getOsVersionNumber() {
        return 0;
    }
}
