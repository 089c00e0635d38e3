/*
 * Callback that receives the raw address list, or null, produced by a reverse geocoding task.
 */
package com.lanralor.mobile.tasks;

import java.util.List;

public interface AddressListener {
	public void onAddressesFound(List addresses);
}
