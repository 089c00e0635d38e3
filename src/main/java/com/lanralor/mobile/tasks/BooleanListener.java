/*
 * Callback that receives a single Boolean result, such as a geocoding task's success flag.
 */
package com.lanralor.mobile.tasks;

public interface BooleanListener {
	public void onResult(Boolean result);
}
