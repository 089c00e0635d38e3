/*
 * Binder that hands bound clients in this package the UploadService it was constructed with.
 */
package com.lanralor.mobile.service;

import android.os.Binder;

public class UploadServiceBinder extends Binder {
	final UploadService service;
    public UploadServiceBinder(UploadService service) {
        super();
        this.service=service;
    }
}
