/*
 * Plain holder with public mutable fields. It keeps the UploadService that created it next to the
 * address text and the updateUri string.
 */
package com.lanralor.mobile.service;

/**
 * A queued geocoding request: the address to look up and the URI received as updateUri.
 */
class GeocodeRequest {
	final UploadService service;
    public String address;
    public String updateUri;
    public GeocodeRequest (UploadService service,String address, String uri) {
    	this.service = service;
    	this.address = address;
    	this.updateUri = uri;
    }
}
