/*
 * Holds integer ids for color resources, with the prefixed groups (abs__, common_signin_btn_)
 * first and the unprefixed ones after. Values must match the packaged resource table and do not
 * follow declaration order, so code should refer to them by name only.
 */
package com.lanralor.mobile.resources;

/**
 * AAPT-generated color resources.
 */
public final class ColorResources {
	
	public static final int abs__background_holo_dark = 2131165194;
	
	public static final int abs__background_holo_light = 2131165195;
	
	/**
	 * This id is declared before bright_foreground_holo_dark yet carries a higher value:
	 * 2131165198 against 2131165196.
	 */
	public static final int abs__bright_foreground_disabled_holo_dark = 2131165198;
	
	public static final int abs__bright_foreground_disabled_holo_light = 2131165199;
	
	public static final int abs__bright_foreground_holo_dark = 2131165196;
	
	public static final int abs__bright_foreground_holo_light = 2131165197;
	
	public static final int abs__bright_foreground_inverse_holo_dark = 2131165200;
	
	public static final int abs__bright_foreground_inverse_holo_light = 2131165201;
	
	public static final int abs__holo_blue_light = 2131165202;
	
	public static final int abs__primary_text_disable_only_holo_dark = 2131165214;
	
	public static final int abs__primary_text_disable_only_holo_light = 2131165215;
	
	public static final int abs__primary_text_holo_dark = 2131165216;
	
	public static final int abs__primary_text_holo_light = 2131165217;
	
	public static final int btn_black_bg_disabled_text_color = 2131165204;
	
	/**
	 * The enabled color has the lower id (2131165203), even though it is declared after the
	 * disabled one.
	 */
	public static final int btn_black_bg_enabled_text_color = 2131165203;
	
	public static final int common_action_bar_splitter = 2131165193;
	
	/**
	 * The per-state text colors for the dark and light variants take 2131165184 to 2131165191,
	 * with the default background at 2131165192. The combined text_dark and text_light ids come
	 * later, at 2131165219 and 2131165220.
	 */
	public static final int common_signin_btn_dark_text_default = 2131165184;
	
	public static final int common_signin_btn_dark_text_disabled = 2131165186;
	
	public static final int common_signin_btn_dark_text_focused = 2131165187;
	
	public static final int common_signin_btn_dark_text_pressed = 2131165185;
	
	public static final int common_signin_btn_default_background = 2131165192;
	
	public static final int common_signin_btn_light_text_default = 2131165188;
	
	public static final int common_signin_btn_light_text_disabled = 2131165190;
	
	public static final int common_signin_btn_light_text_focused = 2131165191;
	
	public static final int common_signin_btn_light_text_pressed = 2131165189;
	
	public static final int common_signin_btn_text_dark = 2131165219;
	
	public static final int common_signin_btn_text_light = 2131165220;
	
	public static final int black = 2131165205;
	
	public static final int btn_rubber = 2131165218;
	
	public static final int dark_gray = 2131165206;
	
	/**
	 * These three loc_ ids run consecutively from 2131165207 to 2131165209.
	 */
	public static final int loc_available = 2131165207;
	
	public static final int loc_temp_unavailable = 2131165208;
	
	public static final int loc_unavailable = 2131165209;
	
	/**
	 * within_range and out_of_range, and the two certRange ids after them, take consecutive values
	 * from 2131165210 to 2131165213.
	 */
	public static final int within_range = 2131165210;
	
	public static final int out_of_range = 2131165211;
	
	public static final int certRangeFill = 2131165212;
	
	public static final int certRangeOutline = 2131165213;
}
