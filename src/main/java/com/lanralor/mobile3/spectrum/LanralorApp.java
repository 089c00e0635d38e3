/*
 * Application start-up that installs ACRA crash reporting, sets the upload service's action names,
 * registers SpectrumIntentFactory as the handler and loads the config file with the developer
 * flag, all before the base onCreate runs.
 */
package com.lanralor.mobile3.spectrum;

import android.app.Application;

import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.model.ConfigLoader;
import com.lanralor.mobile.service.UploadService;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class LanralorApp extends Application
{
    @Override
    public void onCreate()
    {
        ACRA.init(this);
        UploadService.setActionNames(this);
        HandlerRegistry.setHandler(new SpectrumIntentFactory());
        Boolean developer = true;
        ConfigLoader.loadConfigFile(getApplicationContext(), developer);
        super.onCreate();
    }
}
