package com.lanralor.mobile.resources;

/**
 * AAPT-generated attribute resources.
 */
public final class Attr {
}
