/*
 * Devices below GINGERBREAD_MR1 use the base formula unchanged.
 */
package com.lanralor.mobile;

class CameraOrientationHelperLegacy extends CameraOrientationHelper {}
