package com.lanralor.mobile.fragment;

/**
 * Zoom mode for the map fragment
 * 
 * ZS_CURRENT - Zoom onto user location only
 * ZS_PROPERTY - Zoom onto property location only
 * ZS_BOTH - Zoom onto both property and user location
 * 
 */
public enum ZoomMode {
	/**
	 * WorkOrderMapFragment starts in ZS_BOTH and uses ZS_CURRENT whenever no target exists.
	 */
	ZS_CURRENT,
	ZS_PROPERTY,
	ZS_BOTH
}
