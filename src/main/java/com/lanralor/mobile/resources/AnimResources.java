/*
 * Holds integer ids for the animation resources. Each value has to match the packaged resource
 * table, so changing one by hand breaks the lookup of that animation.
 */
package com.lanralor.mobile.resources;

/**
 * AAPT-generated animation resources.
 */
public final class AnimResources {
	
	public static final int blink = 2130968576;
	
	public static final int fade = 2130968577;
	
	public static final int layout_fade_in = 2130968578;
	
	public static final int layout_fade_out = 2130968579;
	
	public static final int push_left_in = 2130968580;
	
	public static final int push_left_out = 2130968581;
	
	public static final int push_right_in = 2130968582;
	
	public static final int push_right_out = 2130968583;
}
