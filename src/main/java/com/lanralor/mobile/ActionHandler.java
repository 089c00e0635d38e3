/*
 * Contract for a pluggable handler that turns work orders and service records into survey and
 * work-order intents, extras bundles and service keys, and that hooks menus and events.
 * HandlerRegistry hands out the active one.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public interface ActionHandler {
	/**
	 * The implementation shown answers 1 or 0.
	 */
	public int isSurveyRequired(Bundle extras, Object data);
	
	/**
	 * Return an intent that launches a survey
	 * for the current work order / service item.
	 */
	public Intent createSurveyIntent(Context ctx, Object ...data);
	
	public void addMenuItems(Context ctx, Menu menu, Object ...data);
	
	public void handleEvent(String event, Context ctx);
	
	public boolean onMenuItemSelected(MenuItem menuItem);

	public Intent createWorkOrderIntent(Context ctx, Object ...data);
	
	public Bundle buildExtras(Context ctx, Object ...data);
	
	public String[] getServiceKeys(Context ctx, Object ...data);
}
