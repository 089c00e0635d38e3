/*
 * Registers every content provider the manifest lists before the application's own onCreate runs,
 * so the application starts with its providers in place.
 */
package com.lanralor.mobile3.spectrum;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The host's part, which Robolectric picks up in place of LanralorApp: as a device does, it
 * creates the manifest's content providers before the application's onCreate runs.
 */
public class TestLanralorApp extends LanralorApp
{
	@Override
	@SuppressWarnings("unchecked")
	public void onCreate()
	{
		try {
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PROVIDERS).providers;
			for (ProviderInfo info : providers) {
				// Each provider class is loaded by its manifest name and registered under its
				// manifest authority; any failure ends application creation with
				// IllegalStateException.
				Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(info.name), info.authority);
			}
		}
		catch (Exception e) {
			throw new IllegalStateException("Could not create the manifest's providers", e);
		}
		super.onCreate();
	}
}
