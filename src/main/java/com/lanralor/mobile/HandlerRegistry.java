/*
 * Static holder for the active ActionHandler, which defaults lazily to SurveyActionHandler.
 * Setting null makes the next lookup recreate the default.
 */
package com.lanralor.mobile;

public class HandlerRegistry {

	private static ActionHandler handler;
	
	public static ActionHandler getInstance() {
		if (handler == null) {
			handler = new SurveyActionHandler();
		}
		return handler;
	}
	
	public static void setHandler(ActionHandler handler) {
		HandlerRegistry.handler = handler;
	}
}
