package com.lanralor.mobile;

import android.view.View;

import com.lanralor.mobile.model.ConfigKey;

/**
 * When the user toggles the Uploads enabled button, this listener saves the
 * value to the config and then starts the upload service
 *
 */
class UploadEnabledListener implements View.OnClickListener {

    /**
     * Instance of the LoginActivity holding the uploads toggle
     */
    final LoginActivity activity;

    UploadEnabledListener(final LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Saves the toggle state to the config right away whenever the upload
     * toggle is clicked, then starts the upload service.
     */
    @Override
    public void onClick(final View view) {
        // Reads the toggle after the click has already flipped it, so the new state is saved.
        final Boolean uploadEnabled = activity.uploadsToggle.isChecked();
        // commit() writes synchronously, so the value is stored before the service is started.
        activity.preferences.edit().putBoolean(ConfigKey.upload_enabled.toString(), uploadEnabled).commit();
        // The service is started whether uploads were turned on or off.
        activity.startUploadService();
    }
}
