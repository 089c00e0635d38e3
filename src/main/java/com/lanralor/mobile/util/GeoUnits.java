/*
 * Converts a distance in meters to degrees of latitude or longitude at a given latitude by
 * dividing by the length of one degree there.
 */
package com.lanralor.mobile.util;

/** Conversion methods for geographic coordinates.
 */
public class GeoUnits {

  /**
   * Converts a distance in meters into degrees of latitude.
   * A degree of latitude spans a different number of meters depending on the latitude.
   *
   * @param meters distance in meters
   * @param latitude latitude in degrees where the distance is measured
   * @return the distance in degrees of latitude
   */
  public static double metersToLatitudeDegrees(float meters, double latitude) {
    final double radians = (latitude * Math.PI) / 180.0; // latitude in radians
    // At the equator this is 111132.954 - 559.822 + 1.175 = 110574.307 m, so 1000 m is about
    // 0.00904 degrees.
    final double metersPerDegree = 111132.954 - 559.822 * Math.cos(2 * radians)
        + 1.175 * Math.cos(4 * radians); 
    return meters / metersPerDegree;
  }
  
  // Converts a distance in meters into degrees of longitude.
  // The distance between longitudes is a function of the cosine of the latitude.
  public static double metersToLongitudeDegrees(float meters, double latitude) {
    final double radians = (latitude * Math.PI) / 180.0;
    final double metersPerDegree = (111319.49079327357) // meters per degree of longitude at the equator
        * Math.cos(radians * 0.99664719); // taking into account that earth is oblate ellipsoid
    return meters / metersPerDegree;
  }
}
