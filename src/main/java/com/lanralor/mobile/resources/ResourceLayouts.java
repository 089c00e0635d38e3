/*
 * Holds int constants that name layouts, in the same style as ResourceIds but from a separate
 * range: every value here lies between 2130903040 and 2130903109, while ResourceIds runs from
 * 2131230720 to 2131231003. The values are compile-time constants, so they are inlined into
 * callers. Because they are plain ints, nothing stops one from being passed where a ResourceIds
 * value is expected.
 */
package com.lanralor.mobile.resources;

/**
 * The Class ResourceLayouts.
 */
public final class ResourceLayouts
{

	/**
	 * The abs__ entries are not listed in numeric order, and abs__action_bar_home (2130903040),
	 * the lowest value, is the fourth line; callers go by name.
	 */
	public static final int abs__action_bar_tab_bar_view = 2130903042;
	/**
	 * This name also exists in ResourceIds with a different value, so qualify it with the class.
	 */
	public static final int abs__action_mode_bar = 2130903046;
	public static final int abs__simple_dropdown_hint = 2130903062;
	public static final int abs__action_bar_home = 2130903040;
	public static final int abs__action_bar_title_item = 2130903043;
	public static final int abs__search_view = 2130903061;
	public static final int abs__search_dropdown_item_icons_2line = 2130903060;
	public static final int abs__action_bar_tab = 2130903041;
	public static final int abs__popup_menu_item_layout = 2130903055;
	public static final int abs__list_menu_item_icon = 2130903052;
	public static final int abs__list_menu_item_checkbox = 2130903051;
	public static final int abs__list_menu_item_layout = 2130903053;
	public static final int abs__list_menu_item_radio = 2130903054;
	public static final int abs__activity_chooser_view_list_item = 2130903049;
	public static final int abs__activity_chooser_view = 2130903048;
	public static final int abs__action_menu_item_layout = 2130903044;
	public static final int abs__action_mode_close_item = 2130903047;
	public static final int abs__action_menu_layout = 2130903045;
	public static final int abs__screen_action_bar_overlay = 2130903057;
	public static final int abs__screen_action_bar = 2130903056;
	public static final int abs__screen_simple = 2130903058;
	public static final int abs__dialog_title_holo = 2130903050;
	public static final int abs__screen_simple_overlay_action_mode = 2130903059;
	public static final int sherlock_spinner_dropdown_item = 2130903089;
	public static final int sherlock_spinner_item = 2130903090;

	/**
	 * home and large_home are distinct values; any choice between the two is made by the caller,
	 * not here.
	 */
	public static final int home = 2130903079;
	public static final int large_home = 2130903080;
	public static final int spinner_item = 2130903092;
	public static final int work_order_manager = 2130903107;
	public static final int dialog_load_work_order = 2130903071;
	public static final int question_list_item = 2130903088;

	public static final int note_edit = 2130903084;
	public static final int dialog_note_edit = 2130903072;
	public static final int new_work_order_picker = 2130903083;
	public static final int dialog_edit_work_order = 2130903068;
	public static final int dialog_eula = 2130903069;
	public static final int progress_dialog = 2130903087;
	public static final int upload_checkable_list_item = 2130903097;
	public static final int upload_viewer = 2130903102;
	public static final int work_order_list_item = 2130903105;
	public static final int upload_list_fragment = 2130903099;
	public static final int camera = 2130903063;
	public static final int camera_debug_info = 2130903064;
	public static final int upload_manager = 2130903100;
	public static final int photo_view_adapter = 2130903085;
	public static final int login = 2130903081;
	public static final int dialog_webview = 2130903078;
	public static final int support_layout = 2130903093;
	public static final int survey = 2130903094;
	public static final int survey_manager = 2130903095;

	public static final int upload_expandable_list_item = 2130903098;
	public static final int photo_view_pager = 2130903086;
	/**
	 * dialog_timer and dialog_timer_pre11 are separate constants with adjacent values (2130903075,
	 * 2130903076); this class does not pick between them.
	 */
	public static final int dialog_timer = 2130903075;
	public static final int dialog_timer_pre11 = 2130903076;
	public static final int dialog_upload_edit = 2130903077;
	public static final int text_speech_input = 2130903096;
	public static final int dialog_pref_choice = 2130903073;
	public static final int dialog_request_support = 2130903074;
	public static final int work_order_list_options = 2130903106;
	public static final int debug = 2130903067;
	public static final int upload_status_type = 2130903101;

	public static final int work_order_details = 2130903104;
	public static final int create_work_order = 2130903066;
	public static final int work_order_map = 2130903108;
	public static final int wo_map_info = 2130903103;
	public static final int dialog_input = 2130903070;

	public static final int collapsible_edittext = 2130903065;
	public static final int map_fragment = 2130903082;
	/**
	 * This name is also in ResourceIds with a different value (2131230981); qualify it with the
	 * class.
	 */
	public static final int workorder_list_fragment = 2130903109;

}
