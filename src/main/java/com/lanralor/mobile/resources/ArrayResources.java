/*
 * Holds ids for camera option arrays, paired as Entries and Values. Id order differs from
 * declaration order: cameraOrientationEntries, declared fifth, has the lowest value.
 */
package com.lanralor.mobile.resources;

/**
 * AAPT-generated array resources.
 */
public final class ArrayResources {
	
	public static final int cameraExposureEntries = 2131623939;
	
	public static final int cameraExposureValues = 2131623938;
	
	public static final int cameraIntervalEntries = 2131623941;
	
	public static final int cameraIntervalValues = 2131623940;
	
	public static final int cameraOrientationEntries = 2131623936;
	
	public static final int cameraOrientationValues = 2131623937;
}
