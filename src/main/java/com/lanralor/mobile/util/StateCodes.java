/*
 * Maps full names of US states, territories, armed-forces regions and Canadian provinces to their
 * two-letter codes, and converts a name to a code through getStateCode. Lookup is an exact,
 * case-sensitive match on the names as spelled here, and a name that is not found is returned
 * unchanged.
 */
package com.lanralor.mobile.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class StateCodes {
	/**
	 * Raw, public, mutable static map filled once in the static block; callers read its values as
	 * String.
	 */
	public static Map stateCodes = new HashMap();
	static {
		stateCodes.put("Alabama", "AL");
		stateCodes.put("Alaska", "AK");
		stateCodes.put("Alberta", "AB");
		stateCodes.put("American Samoa", "AS");
		stateCodes.put("Arizona", "AZ");
		stateCodes.put("Arkansas", "AR");
		// This key includes its code in parentheses, so only that full text matches.
		stateCodes.put("Armed Forces (AE)", "AE");
		stateCodes.put("Armed Forces Americas", "AA");
		stateCodes.put("Armed Forces Pacific", "AP");
		stateCodes.put("British Columbia", "BC");
		stateCodes.put("California", "CA");
		stateCodes.put("Colorado", "CO");
		stateCodes.put("Connecticut", "CT");
		stateCodes.put("Delaware", "DE");
		// Keys must match exactly, including the capital O in "Of" here, or getStateCode falls
		// back to the input.
		stateCodes.put("District Of Columbia", "DC");
		stateCodes.put("Florida", "FL");
		stateCodes.put("Georgia", "GA");
		stateCodes.put("Guam", "GU");
		stateCodes.put("Hawaii", "HI");
		stateCodes.put("Idaho", "ID");
		stateCodes.put("Illinois", "IL");
		stateCodes.put("Indiana", "IN");
		stateCodes.put("Iowa", "IA");
		stateCodes.put("Kansas", "KS");
		stateCodes.put("Kentucky", "KY");
		stateCodes.put("Louisiana", "LA");
		stateCodes.put("Maine", "ME");
		stateCodes.put("Manitoba", "MB");
		stateCodes.put("Maryland", "MD");
		stateCodes.put("Massachusetts", "MA");
		stateCodes.put("Michigan", "MI");
		stateCodes.put("Minnesota", "MN");
		stateCodes.put("Mississippi", "MS");
		stateCodes.put("Missouri", "MO");
		stateCodes.put("Montana", "MT");
		stateCodes.put("Nebraska", "NE");
		stateCodes.put("Nevada", "NV");
		stateCodes.put("New Brunswick", "NB");
		stateCodes.put("New Hampshire", "NH");
		stateCodes.put("New Jersey", "NJ");
		stateCodes.put("New Mexico", "NM");
		stateCodes.put("New York", "NY");
		stateCodes.put("Newfoundland", "NF");
		stateCodes.put("North Carolina", "NC");
		stateCodes.put("North Dakota", "ND");
		stateCodes.put("Northwest Territories", "NT");
		stateCodes.put("Nova Scotia", "NS");
		stateCodes.put("Nunavut", "NU");
		stateCodes.put("Ohio", "OH");
		stateCodes.put("Oklahoma", "OK");
		stateCodes.put("Ontario", "ON");
		stateCodes.put("Oregon", "OR");
		stateCodes.put("Pennsylvania", "PA");
		stateCodes.put("Prince Edward Island", "PE");
		stateCodes.put("Puerto Rico", "PR");
		// Codes are returned exactly as listed, so Quebec gives PQ.
		stateCodes.put("Quebec", "PQ");
		stateCodes.put("Rhode Island", "RI");
		stateCodes.put("Saskatchewan", "SK");
		stateCodes.put("South Carolina", "SC");
		stateCodes.put("South Dakota", "SD");
		stateCodes.put("Tennessee", "TN");
		stateCodes.put("Texas", "TX");
		stateCodes.put("Utah", "UT");
		stateCodes.put("Vermont", "VT");
		stateCodes.put("Virgin Islands", "VI");
		stateCodes.put("Virginia", "VA");
		stateCodes.put("Washington", "WA");
		stateCodes.put("West Virginia", "WV");
		stateCodes.put("Wisconsin", "WI");
		stateCodes.put("Wyoming", "WY");
		stateCodes.put("Yukon Territory", "YT");
	}
	
	public static String getStateCode(String state) {
		
		String stateCode = "";
		// Null or empty input returns an empty string, not null.
		if (TextUtils.isEmpty(state)) return stateCode;
		
		stateCode = (String) stateCodes.get(state);
		if (stateCode == null) {
			// Unknown or differently cased input passes through unchanged: "TX" stays "TX", but
			// "texas" also stays "texas".
			stateCode = state; // Might already be a state code.
		}
		
		return stateCode;
	}

}
