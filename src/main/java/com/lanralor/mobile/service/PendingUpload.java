package com.lanralor.mobile.service;

/**
 * A queued geocoding request: title holds the address and updateUri the URI received as updateUri.
 */
class PendingUpload {
	final UploadService service;
    public String title;
    public String updateUri;
    public PendingUpload (UploadService service,String title, String uri) {
    	this.service = service;
    	this.title = title;
    	this.updateUri = uri;
    }
}
