/*
 * Holds one work order's columns in public fields, several of them mirrored under a second name,
 * and builds two address strings from address1, address2, city, state and zip. getAddress makes a
 * multi-line display form and formatAddress a single line separated by commas. Both treat null
 * parts as empty and add address2 only when it is non-empty.
 */
package com.lanralor.customer.model;

import android.location.Location;
import android.text.TextUtils;

/**
 * One row of WORK_ORDERS, filled by WorkOrderProvider.fromCursor.
 */
public class WorkOrder {
	public int id;
	public String workOrderId;
	/** Same value as workOrderId. */
	public String orderId;
	public String clientCode;
	public String workOrderNumber;
	public String status;
	public String address1;
	/** Same value as address1. */
	public String street;
	/** Same value as address1. */
	public String address;
	public String address2;
	public String city;
	public String state;
	public String zip;
	/** Numeric text, null when either coordinate is empty. */
	public String latitude;
	public String longitude;
	public Location location;
	/** Same value as location. */
	public Location mapLocation;
	public String attribute6;
	public String attribute8;
	public String attribute9;
	public String attribute10;
	public String attribute11;
	public String attribute12;
	public String attribute13;
	/** The workOrderInfo column. */
	public String info;
	public String broker;
	/** The lastAction column: "", "photos" or "survey". */
	public String workOrderType;
	public String instructions;
	/** The unpublished column. */
	public int completeCount;
	public String surveyUrl;

	public WorkOrder() {
	}

	/**
	 * Display form, e.g. "12 Main St\nApt 4\nSpringfield, IL 62701"; the second line only when
	 * address2 is set.
	 */
	public String getAddress() {
		StringBuilder sb = new StringBuilder();
		// A null address1 contributes nothing, but the separators below are always added, so a
		// record with every part null gives "\n,  ".
		sb.append(address1 == null ? "" : address1);
		// isEmpty treats "" like null, so an empty address2 adds no blank line.
		if (!TextUtils.isEmpty(address2)) {
			sb.append("\n").append(address2);
		}
		// A missing part keeps its separators, so city Springfield, state null and zip 62701 end
		// in "Springfield,  62701" with two spaces.
		sb.append("\n").append(city == null ? "" : city).append(", ")
				.append(state == null ? "" : state).append(" ")
				.append(zip == null ? "" : zip);
		return sb.toString();
	}

	/**
	 * One-line form for geocoding and the map, e.g. "12 Main St, Apt 4, Springfield, IL 62701".
	 */
	public String formatAddress() {
		StringBuilder sb = new StringBuilder();
		// Follows the same rules as getAddress with ", " in place of line breaks; with every part
		// null it gives ", ,  ".
		sb.append(address1 == null ? "" : address1);
		if (!TextUtils.isEmpty(address2)) {
			sb.append(", ").append(address2);
		}
		sb.append(", ").append(city == null ? "" : city).append(", ")
				.append(state == null ? "" : state).append(" ")
				.append(zip == null ? "" : zip);
		return sb.toString();
	}
}
