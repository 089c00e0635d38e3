/*
 * Converts float distances between meters, miles and feet with fixed multiplication and division
 * factors.
 */
package com.lanralor.mobile.util;

public class UnitConverter {

	public static float metersToMiles(float meters) {
		return meters * 0.000621371192f;
	}
	
	public static float metersToFeet(float meters) {
		return meters * 3.28084f;
	}
	
	public static float feetToMeters(float feet) {
		return feet / 3.28084f;
	}	
}
