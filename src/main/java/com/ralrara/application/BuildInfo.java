/*
 * Holds version, build number and branch name in private static strings read through static
 * getters; the private constructor blocks creating instances outside the class.
 */
package com.ralrara.application;

public final class BuildInfo {
	private static String appMajorVersion = "1";
	private static String appMinorVersion = "0";
	private static String appRevision = "0";
	private static String appBuildNum = "0000";
	private static String branchName = "DevelopmentBuild";
	
	private BuildInfo() {
		
	}
	
	/**
	 * Joins major, minor and revision with dots, so the current values give "1.0.0".
	 */
	public static String getVersionString() {
		return appMajorVersion + "." + appMinorVersion + "." + appRevision;
	}
	
	/**
	 * Returns the build string.
	 * 
	 * @return	the build number.
	 */
	public static String getBuildString() {
		return appBuildNum;
	}
	
	public static String getBranchName() {
		return branchName;
	}
}
