package com.lanralor.mobile.model;

/**
 * Enum containing all of the keys used with config.json (for application configuration).
 * 
 * The app will toast a warning for any keys it encounters in config.json that are not in this list, and for any key
 * in this list that is missing from config.json.
 * 
 *
 */
public enum ConfigKey {
	/**
	 * Constant names are the exact config.json and preference keys. valueOf is case-sensitive, so
	 * renaming a constant changes which stored key it matches. A new constant is reported as
	 * missing until config.json defines it.
	 */
	oem_code, lanralor_api_key, lanralor_upload_url, lanralor_support_url, web_api_base_url, logo_image, default_evidence_type, wo_button_label, survey_button_label, default_service, service_label, survey_label, camera_activity_button_label, 

	wo_label, wo_info_label, photo_button_label, mark_complete_button_label, crew, evidence_type_label, wo_instructions_label, service_instructions_label, focus_mode, delete_pictures_after_upload, mark_complete_button_hidden, 

	mark_complete_confirmation, find_nearest_button_hidden, allow_user_upload_service_pause, enable_surveys, upload_pics_only_when_wo_complete, 
	
	allow_manual_work_order_creation, allow_work_order_load, allow_work_order_delete, manual_work_order_mgmt, 
	
	gps_tracking, debug, enable_photo_res_selection, refresh_wo_on_select, upload_enabled, photo_timestamp, photo_timestamp_user_editable, device_use_nickname, use_dev_ssl_truststore,
	
	force_work_order_refresh_minutes, certified_location_lock_minutes, certified_location_relock_accuracy_feet, certified_location_master_expiration_minutes, certified_accuracy_feet,
	certified_range_feet,
	default_photo_res_width,default_photo_res_height,upload_purge_warning_threshold;

}
