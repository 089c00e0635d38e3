/*
 * Plain holder of one service row in public fields with no logic; until the fields are set, ints
 * are 0, strings null and surveyComplete false.
 */
package com.lanralor.customer.model;

/**
 * One row of SERVICES, filled by ServiceProvider.fromCursor.
 */
public class ServiceRecord {
	public int _id;
	public String workOrderId;
	public String workOrderNumber;
	public String serviceId;
	public String serviceName;
	public String attribute1;
	public String surveyTemplateId;
	/** True only when the surveyComplete column is exactly 1. */
	public boolean surveyComplete;
	/** The instructions column. */
	public String serviceInstructions;

	public ServiceRecord() {
	}
}
