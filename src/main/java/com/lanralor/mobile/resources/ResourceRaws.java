/*
 * Holds two int compile-time constants, prodtruststore and srvkeystore, inlined into callers.
 */
package com.lanralor.mobile.resources;

/**
 * The Class ResourceRaws.
 */
public final class ResourceRaws
{

	public static final int prodtruststore = 2131099648;
	public static final int srvkeystore = 2131099649;

}
