/*
 * Gives fixed int identifiers to named drawables so other code can refer to them by name instead
 * of by number. Every field is a public static final int set from a literal, so each is a
 * compile-time constant that javac copies into any class that uses it; a changed value reaches
 * those classes only when they are recompiled. All values share the upper half 0x7f02 and fall
 * between 0x7f020000 and 0x7f020117, each used by exactly one field, with 0x7f0200ba and
 * 0x7f0200ea not assigned. Nothing is computed or held at run time; the class is only a table of
 * names.
 */
package com.lanralor.mobile.resources;

/**
 * Declared final so no subclass can add to or shadow the table, and every field is static, so
 * callers read them as Drawables.name without making an instance; being compile-time constants,
 * they can also serve as case labels in a switch.
 */
public final class Drawables {
	/**
	 * This first run is strictly sequential from 0x7f020000 to 0x7f020019, one step per line, for
	 * 26 entries; position in the run, not the name, fixes each value, so ab_config, the third
	 * line, holds 0x7f020002.
	 */
	public static final int ab_camera                 = 0x7f020000;
	public static final int ab_collection             = 0x7f020001;
    public static final int ab_config                 = 0x7f020002;
	public static final int ab_dark_accept            = 0x7f020003;
	public static final int ab_dark_edit              = 0x7f020004;
	public static final int ab_dark_trash             = 0x7f020005;
	public static final int ab_debug                  = 0x7f020006;
	public static final int ab_delete_answers         = 0x7f020007;	
	public static final int ab_delete_templates        = 0x7f020008;
	public static final int ab_directions             = 0x7f020009;
	public static final int ab_discard          	  = 0x7f02000a;
	public static final int ab_download               = 0x7f02000b;
	public static final int ab_edit                   = 0x7f02000c;
	public static final int ab_exit_survey            = 0x7f02000d;
	public static final int ab_help            		  = 0x7f02000e;
	public static final int ab_info             	  = 0x7f02000f;
	public static final int ab_light_trash            = 0x7f020010;
	public static final int ab_log                  = 0x7f020011;
	public static final int ab_new                    = 0x7f020012;
	public static final int ab_new_event              = 0x7f020013;
	public static final int ab_picture                = 0x7f020014;
	/**
	 * ab_lanralor_logo breaks the alphabetical order of the names but not the numbering: it still
	 * takes 0x7f020015, one past ab_picture at 0x7f020014, so the names cannot be used to predict
	 * where a value sits.
	 */
	public static final int ab_lanralor_logo   		  = 0x7f020015;
	public static final int ab_refresh                = 0x7f020016;
	public static final int ab_search                 = 0x7f020017;
    public static final int ab_settings               = 0x7f020018;
	public static final int ab_upload                 = 0x7f020019;
	
	/**
	 * Blank lines split the table into groups without resetting or skipping the count: this group
	 * picks up at 0x7f02001a, one past ab_upload, and runs to 0x7f020088, 111 entries. Many names
	 * come as a dark and light pair on adjacent values, such as abs__ab_solid_dark_holo at
	 * 0x7f020021 and abs__ab_solid_light_holo at 0x7f020022.
	 */
	public static final int abs__ab_bottom_solid_dark_holo = 0x7f02001a;
	public static final int abs__ab_bottom_solid_inverse_holo = 0x7f02001b;
	public static final int abs__ab_bottom_solid_light_holo = 0x7f02001c;
	public static final int abs__ab_bottom_transparent_dark_holo = 0x7f02001d;
	public static final int abs__ab_bottom_transparent_light_holo = 0x7f02001e;
	public static final int abs__ab_share_pack_holo_dark = 0x7f02001f;
	public static final int abs__ab_share_pack_holo_light = 0x7f020020;
	public static final int abs__ab_solid_dark_holo = 0x7f020021;
	public static final int abs__ab_solid_light_holo = 0x7f020022;
	public static final int abs__ab_solid_shadow_holo = 0x7f020023;
	public static final int abs__ab_stacked_solid_dark_holo = 0x7f020024;
	public static final int abs__ab_stacked_solid_light_holo = 0x7f020025;
	public static final int abs__ab_stacked_transparent_dark_holo = 0x7f020026;
	public static final int abs__ab_stacked_transparent_light_holo = 0x7f020027;
	public static final int abs__ab_transparent_dark_holo = 0x7f020028;
	public static final int abs__ab_transparent_light_holo = 0x7f020029;
	public static final int abs__activated_background_holo_dark = 0x7f02002a;
	public static final int abs__activated_background_holo_light = 0x7f02002b;
	public static final int abs__btn_cab_done_default_holo_dark = 0x7f02002c;
	public static final int abs__btn_cab_done_default_holo_light = 0x7f02002d;
	public static final int abs__btn_cab_done_focused_holo_dark = 0x7f02002e;
	public static final int abs__btn_cab_done_focused_holo_light = 0x7f02002f;
	public static final int abs__btn_cab_done_holo_dark = 0x7f020030;
	public static final int abs__btn_cab_done_holo_light = 0x7f020031;
	public static final int abs__btn_cab_done_pressed_holo_dark = 0x7f020032;
	public static final int abs__btn_cab_done_pressed_holo_light = 0x7f020033;
	public static final int abs__cab_background_bottom_holo_dark = 0x7f020034;
	public static final int abs__cab_background_bottom_holo_light = 0x7f020035;
	public static final int abs__cab_background_top_holo_dark = 0x7f020036;
	public static final int abs__cab_background_top_holo_light = 0x7f020037;
	public static final int abs__dialog_full_holo_dark = 0x7f020038;
	public static final int abs__dialog_full_holo_light = 0x7f020039;
	public static final int abs__ic_ab_back_holo_dark = 0x7f02003a;
	public static final int abs__ic_ab_back_holo_light = 0x7f02003b;
	public static final int abs__ic_cab_done_holo_dark = 0x7f02003c;
	public static final int abs__ic_cab_done_holo_light = 0x7f02003d;
	public static final int abs__ic_clear = 0x7f02003e;
	public static final int abs__ic_clear_disabled = 0x7f02003f;
	public static final int abs__ic_clear_holo_light = 0x7f020040;
	public static final int abs__ic_clear_normal = 0x7f020041;
	public static final int abs__ic_clear_search_api_disabled_holo_light = 0x7f020042;
	public static final int abs__ic_clear_search_api_holo_light = 0x7f020043;
	public static final int abs__ic_go = 0x7f020044;
	public static final int abs__ic_go_search_api_holo_light = 0x7f020045;
	public static final int abs__ic_menu_moreoverflow_holo_dark = 0x7f020046;
	public static final int abs__ic_menu_moreoverflow_holo_light = 0x7f020047;
	public static final int abs__ic_menu_moreoverflow_normal_holo_dark = 0x7f020048;
	public static final int abs__ic_menu_moreoverflow_normal_holo_light = 0x7f020049;
	public static final int abs__ic_menu_share_holo_dark = 0x7f02004a;
	public static final int abs__ic_menu_share_holo_light = 0x7f02004b;
	public static final int abs__ic_search = 0x7f02004c;
	public static final int abs__ic_search_api_holo_light = 0x7f02004d;
	public static final int abs__ic_voice_search = 0x7f02004e;
	public static final int abs__ic_voice_search_api_holo_light = 0x7f02004f;
	public static final int abs__item_background_holo_dark = 0x7f020050;
	public static final int abs__item_background_holo_light = 0x7f020051;
	public static final int abs__list_activated_holo = 0x7f020052;
	public static final int abs__list_divider_holo_dark = 0x7f020053;
	public static final int abs__list_divider_holo_light = 0x7f020054;
	public static final int abs__list_focused_holo = 0x7f020055;
	public static final int abs__list_longpressed_holo = 0x7f020056;
	public static final int abs__list_pressed_holo_dark = 0x7f020057;
	public static final int abs__list_pressed_holo_light = 0x7f020058;
	public static final int abs__list_selector_background_transition_holo_dark = 0x7f020059;
	public static final int abs__list_selector_background_transition_holo_light = 0x7f02005a;
	public static final int abs__list_selector_disabled_holo_dark = 0x7f02005b;
	public static final int abs__list_selector_disabled_holo_light = 0x7f02005c;
	public static final int abs__list_selector_holo_dark = 0x7f02005d;
	public static final int abs__list_selector_holo_light = 0x7f02005e;
	public static final int abs__menu_dropdown_panel_holo_dark = 0x7f02005f;
	public static final int abs__menu_dropdown_panel_holo_light = 0x7f020060;
	public static final int abs__progress_bg_holo_dark = 0x7f020061;
	public static final int abs__progress_bg_holo_light = 0x7f020062;
	public static final int abs__progress_horizontal_holo_dark = 0x7f020063;
	public static final int abs__progress_horizontal_holo_light = 0x7f020064;
	public static final int abs__progress_medium_holo = 0x7f020065;
	public static final int abs__progress_primary_holo_dark = 0x7f020066;
	public static final int abs__progress_primary_holo_light = 0x7f020067;
	public static final int abs__progress_secondary_holo_dark = 0x7f020068;
	public static final int abs__progress_secondary_holo_light = 0x7f020069;
	public static final int abs__search_dropdown_dark = 0x7f02006a;
	public static final int abs__search_dropdown_light = 0x7f02006b;
	public static final int abs__spinner_48_inner_holo = 0x7f02006c;
	public static final int abs__spinner_48_outer_holo = 0x7f02006d;
	public static final int abs__spinner_ab_default_holo_dark = 0x7f02006e;
	public static final int abs__spinner_ab_default_holo_light = 0x7f02006f;
	public static final int abs__spinner_ab_disabled_holo_dark = 0x7f020070;
	public static final int abs__spinner_ab_disabled_holo_light = 0x7f020071;
	public static final int abs__spinner_ab_focused_holo_dark = 0x7f020072;
	public static final int abs__spinner_ab_focused_holo_light = 0x7f020073;
	public static final int abs__spinner_ab_holo_dark = 0x7f020074;
	public static final int abs__spinner_ab_holo_light = 0x7f020075;
	public static final int abs__spinner_ab_pressed_holo_dark = 0x7f020076;
	public static final int abs__spinner_ab_pressed_holo_light = 0x7f020077;
	public static final int abs__tab_indicator_ab_holo = 0x7f020078;
	public static final int abs__tab_selected_focused_holo = 0x7f020079;
	public static final int abs__tab_selected_holo = 0x7f02007a;
	public static final int abs__tab_selected_pressed_holo = 0x7f02007b;
	public static final int abs__tab_unselected_pressed_holo = 0x7f02007c;
	public static final int abs__textfield_search_default_holo_dark = 0x7f02007d;
	public static final int abs__textfield_search_default_holo_light = 0x7f02007e;
	public static final int abs__textfield_search_right_default_holo_dark = 0x7f02007f;
	public static final int abs__textfield_search_right_default_holo_light = 0x7f020080;
	public static final int abs__textfield_search_right_selected_holo_dark = 0x7f020081;
	public static final int abs__textfield_search_right_selected_holo_light = 0x7f020082;
	public static final int abs__textfield_search_selected_holo_dark = 0x7f020083;
	public static final int abs__textfield_search_selected_holo_light = 0x7f020084;
	public static final int abs__textfield_searchview_holo_dark = 0x7f020085;
	public static final int abs__textfield_searchview_holo_light = 0x7f020086;
	public static final int abs__textfield_searchview_right_holo_dark = 0x7f020087;
	public static final int abs__textfield_searchview_right_holo_light = 0x7f020088;

	/**
	 * The count continues from 0x7f020089, one past abs__textfield_searchview_right_holo_light,
	 * and runs without a gap to 0x7f02009c at certified_ok.
	 */
	public static final int access_mic = 0x7f020089;
	public static final int autofocus_off = 0x7f02008a;
	public static final int autofocus_on = 0x7f02008b;
	public static final int bg_dark_grey_gradient = 0x7f02008c;
	public static final int bg_dark_grey_gradient_transparent = 0x7f02008d;
	public static final int bg_grey_gradient = 0x7f02008e;
	public static final int bg_grey_gradient_transparent = 0x7f02008f;
	public static final int bg_striped_img = 0x7f020090;
	public static final int bg_striped_split_img = 0x7f020091;
    public static final int black_button              = 0x7f020092;
	public static final int black_gradient = 0x7f020093;
    public static final int blue_button               = 0x7f020094;
	public static final int btn_rubber = 0x7f020095;
	public static final int btn_rubber_disabled = 0x7f020096;
	public static final int btn_rubber_down = 0x7f020097;
	public static final int btn_rubber_normal = 0x7f020098;
	public static final int camera_button = 0x7f020099;
	public static final int camera_help = 0x7f02009a;
	public static final int camera_notes = 0x7f02009b;
	public static final int certified_ok = 0x7f02009c;
	
	/**
	 * These 24 entries, 0x7f02009d through 0x7f0200b4, are numbered in alphabetical order, so the
	 * distance between a dark name and its light partner is not constant.
	 * common_signin_btn_icon_disabled_focus_dark is 0x7f02009f and its light form is 0x7f0200a0,
	 * one apart. But common_signin_btn_icon_dark is 0x7f02009d and common_signin_btn_icon_light is
	 * 0x7f0200a4, seven apart, so no fixed offset turns one into the other.
	 */
	public static final int common_signin_btn_icon_dark = 0x7f02009d;
	public static final int common_signin_btn_icon_disabled_dark = 0x7f02009e;
	public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f02009f;
	public static final int common_signin_btn_icon_disabled_focus_light = 0x7f0200a0;
	public static final int common_signin_btn_icon_disabled_light = 0x7f0200a1;
	public static final int common_signin_btn_icon_focus_dark = 0x7f0200a2;
	public static final int common_signin_btn_icon_focus_light = 0x7f0200a3;
	public static final int common_signin_btn_icon_light = 0x7f0200a4;
	public static final int common_signin_btn_icon_normal_dark = 0x7f0200a5;
	public static final int common_signin_btn_icon_normal_light = 0x7f0200a6;
	public static final int common_signin_btn_icon_pressed_dark = 0x7f0200a7;
	public static final int common_signin_btn_icon_pressed_light = 0x7f0200a8;
	public static final int common_signin_btn_text_dark = 0x7f0200a9;
	public static final int common_signin_btn_text_disabled_dark = 0x7f0200aa;
	public static final int common_signin_btn_text_disabled_focus_dark = 0x7f0200ab;
	public static final int common_signin_btn_text_disabled_focus_light = 0x7f0200ac;
	public static final int common_signin_btn_text_disabled_light = 0x7f0200ad;
	public static final int common_signin_btn_text_focus_dark = 0x7f0200ae;
	public static final int common_signin_btn_text_focus_light = 0x7f0200af;
	public static final int common_signin_btn_text_light = 0x7f0200b0;
	public static final int common_signin_btn_text_normal_dark = 0x7f0200b1;
	public static final int common_signin_btn_text_normal_light = 0x7f0200b2;
	public static final int common_signin_btn_text_pressed_dark = 0x7f0200b3;
	public static final int common_signin_btn_text_pressed_light = 0x7f0200b4;
	
	/**
	 * The four drawer_arrow names hold the unbroken run 0x7f0200b5 to 0x7f0200b8, continuing
	 * straight on from common_signin_btn_text_pressed_light.
	 */
	public static final int drawer_arrow = 0x7f0200b5;
	public static final int drawer_arrow_down = 0x7f0200b6;
	public static final int drawer_arrow_left = 0x7f0200b7;
	public static final int drawer_arrow_right = 0x7f0200b8;
	
	/**
	 * fas_launcher takes 0x7f0200b9 and fas_logo takes 0x7f0200bb, so 0x7f0200ba belongs to no
	 * field in this class. Code that walks the range by adding one will reach a value that has no
	 * name here.
	 */
	public static final int fas_launcher = 0x7f0200b9;
	public static final int fas_logo = 0x7f0200bb;
	/**
	 * The flash names fill 0x7f0200bc to 0x7f0200bf and the focus names fill 0x7f0200c0 to
	 * 0x7f0200c6, each run following the order of its lines. focus_mode, listed last among them,
	 * holds the highest of these values, 0x7f0200c6.
	 */
	public static final int flash_auto  = 0x7f0200bc;
	public static final int flash_off   = 0x7f0200bd;
	public static final int flash_on    = 0x7f0200be;
	public static final int flash_torch = 0x7f0200bf;
	public static final int focus_auto          = 0x7f0200c0;
	public static final int focus_continuous    = 0x7f0200c1;
	public static final int focus_edof          = 0x7f0200c2;
	public static final int focus_fixed         = 0x7f0200c3;
	public static final int focus_infinite      = 0x7f0200c4;
	public static final int focus_macro         = 0x7f0200c5;
	public static final int focus_mode          = 0x7f0200c6;
    public static final int green_button              = 0x7f0200c7;
    public static final int grey_button				  = 0x7f0200c8;

	/**
	 * The ic_ entries run unbroken from 0x7f0200c9 to 0x7f0200e9, 33 values, with the ic_menu_
	 * names holding 0x7f0200d1 to 0x7f0200e4 among them. For example, ic_menu_home is 0x7f0200db,
	 * eighteen past ic_btn_find_prev.
	 */
	public static final int ic_btn_find_prev = 0x7f0200c9;
	public static final int ic_btn_speak_now = 0x7f0200ca;
	public static final int ic_camera_timer = 0x7f0200cb;
	public static final int ic_compose                    = 0x7f0200cc;
	public static final int ic_compose_inverse            = 0x7f0200cd;
	public static final int ic_launcher_settings = 0x7f0200ce;
	public static final int ic_maps_indicator_current_position = 0x7f0200cf;
	public static final int ic_maps_indicator_target_position  = 0x7f0200d0;
	public static final int ic_menu_add                        = 0x7f0200d1;
	public static final int ic_menu_agenda = 0x7f0200d2;
	public static final int ic_menu_allfriends = 0x7f0200d3;
	public static final int ic_menu_back                       = 0x7f0200d4;
	public static final int ic_menu_camera = 0x7f0200d5;
	public static final int ic_menu_close_clear_cancel = 0x7f0200d6;
	public static final int ic_menu_delete = 0x7f0200d7;
	public static final int ic_menu_edit = 0x7f0200d8;
	public static final int ic_menu_gallery = 0x7f0200d9;
	public static final int ic_menu_help = 0x7f0200da;
	public static final int ic_menu_home                       = 0x7f0200db;
	public static final int ic_menu_info_details = 0x7f0200dc;
	public static final int ic_menu_mapmode = 0x7f0200dd;
	public static final int ic_menu_more = 0x7f0200de;
	public static final int ic_menu_mylocation = 0x7f0200df;
	public static final int ic_menu_preferences = 0x7f0200e0;
	public static final int ic_menu_refresh                    = 0x7f0200e1;
	public static final int ic_menu_rotate = 0x7f0200e2;
	public static final int ic_menu_send = 0x7f0200e3;
	public static final int ic_menu_upload = 0x7f0200e4;
	public static final int ic_refresh                         = 0x7f0200e5;
	public static final int ic_refresh_inverse                 = 0x7f0200e6;
	public static final int ic_search                          = 0x7f0200e7;
	public static final int ic_search_inverse                  = 0x7f0200e8;
    public static final int ic_title_share_default             = 0x7f0200e9;
	/**
	 * ic_title_share_default ends its run at 0x7f0200e9 and instructions starts at 0x7f0200eb,
	 * which leaves 0x7f0200ea as the second value between the lowest and highest constants that no
	 * field holds.
	 */
	public static final int instructions = 0x7f0200eb;
    public static final int light_grey_button         = 0x7f0200ec;
    public static final int list_dark_collapsed = 0x7f0200ed;
	public static final int list_dark_expanded = 0x7f0200ee;
	public static final int list_light_collapsed = 0x7f0200ef;
	public static final int list_light_expanded = 0x7f0200f0;
    public static final int mark_complete_button      = 0x7f0200f1;
	public static final int menu_qrcode = 0x7f0200f2;
	public static final int no_geocode = 0x7f0200f3;
	public static final int no_gps = 0x7f0200f4;
	public static final int panel_handle = 0x7f0200f5;
    public static final int plus_icon                 = 0x7f0200f6;
	public static final int powered_by_lanralor = 0x7f0200f7;
    /**
     * From here the names no longer keep alphabetical order: lanralor_launcher_icon, lanralor_logo
     * and lanralor_status_icon come after powered_by_lanralor and take 0x7f0200f8 to 0x7f0200fa in
     * line order. Finding an entry by scanning for its place in the alphabet can therefore miss
     * it.
     */
    public static final int lanralor_launcher_icon      = 0x7f0200f8;
    public static final int lanralor_logo               = 0x7f0200f9;
	public static final int lanralor_status_icon        = 0x7f0200fa;
    public static final int red_button                = 0x7f0200fb;
	/**
	 * screen_background_white holds 0x7f020117, the largest value in the class, even though it
	 * sits between red_button (0x7f0200fb) and service_delete (0x7f0200fc). Values cannot be
	 * assumed to rise with line position, and the first value past the whole table is 0x7f020118,
	 * not 0x7f020117.
	 */
	public static final int screen_background_white = 0x7f020117;
    /**
     * The count resumes at 0x7f0200fc, the value after red_button, as though
     * screen_background_white were not on the line above; numbering from here to the end of the
     * file follows line order again.
     */
    public static final int service_delete            = 0x7f0200fc;
	/**
	 * signal_1 to signal_3 take 0x7f0200fd, 0x7f0200fe and 0x7f0200ff, so signal_n equals
	 * 0x7f0200fc plus n for n from 1 to 3. That holds only because the lines are adjacent, and it
	 * says nothing about stat_sys_signal_4, which is 0x7f020109.
	 */
	public static final int signal_1                  = 0x7f0200fd;
	public static final int signal_2                  = 0x7f0200fe;
	public static final int signal_3                  = 0x7f0200ff;
	/**
	 * size_1m through size_5m equal 0x7f020100 plus n minus one, so size_3m is 0x7f020102.
	 * size_5mplus and size_vga simply continue the run at 0x7f020105 and 0x7f020106, with no tie
	 * to any number in their names.
	 */
	public static final int size_1m = 0x7f020100;
	public static final int size_2m = 0x7f020101;
	public static final int size_3m = 0x7f020102;
	public static final int size_4m = 0x7f020103;
	public static final int size_5m = 0x7f020104;
	public static final int size_5mplus = 0x7f020105;
	public static final int size_vga = 0x7f020106;
	public static final int spectrum_logo                 = 0x7f020107;
	public static final int stat_sys_gps_on                = 0x7f020108;
    public static final int stat_sys_signal_4                 = 0x7f020109;
    public static final int stat_sys_wifi_signal_4            = 0x7f02010a;
    public static final int survey                   = 0x7f02010b;
	public static final int text_view_border = 0x7f02010c;
	public static final int tgl_btn_rubber = 0x7f02010d;
	public static final int toggle_button_off = 0x7f02010e;
	public static final int toggle_button_on = 0x7f02010f;
	public static final int too_far = 0x7f020110;
	public static final int upload_indicator = 0x7f020111;
	public static final int upload_toggle = 0x7f020112;
	public static final int uploads_off = 0x7f020113;
	public static final int uploads_on = 0x7f020114;
    public static final int uploads_on_blue           = 0x7f020115;
	/**
	 * zoom_progress_bg closes the file at 0x7f020116, one below screen_background_white. The run
	 * that restarted at service_delete therefore fills every value up to the one that field took
	 * out of turn.
	 */
	public static final int zoom_progress_bg = 0x7f020116;

}
