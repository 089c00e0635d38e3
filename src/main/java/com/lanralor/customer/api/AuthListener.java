/*
 * Callback that receives an authentication result: the account or an error message.
 */
package com.lanralor.customer.api;

import com.lanralor.customer.model.UserInfo;

public interface AuthListener {
	public void onAuthResult(UserInfo account, String errorMessage);
}
