/*
 * Mutable value holder with public fields. The constructor copies its arguments without checking
 * them, so zero counts or a null status pass through.
 */
package com.lanralor.mobile.service;

/**
 * One batch for GenerateUploadsTask: how many upload rows to generate, their uploadStatus and
 * their errorMsg (null for none).
 */
public class UploadEntry {
	public int count;
	public String status;
	public String errorMsg;
	public UploadEntry(int count, String status, String errorMsg) {
		this.count = count;
		this.status = status;
		this.errorMsg = errorMsg;
	}
}
