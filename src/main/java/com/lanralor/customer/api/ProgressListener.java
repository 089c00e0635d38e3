/*
 * Receives progress as a current value together with its maximum, both boxed Integers.
 */
package com.lanralor.customer.api;

public interface ProgressListener {
	public void onProgressUpdate(Integer value, Integer max);
}
