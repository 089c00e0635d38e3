/*
 * Checks the mapping from full state and province names to two-letter codes: codes and unknown
 * text pass through unchanged, and null becomes an empty string.
 */
package com.lanralor.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The state names a geocoder gives become the two-letter codes the work-order form keeps. */
@RunWith(RobolectricTestRunner.class)
public class StateCodesTest
{
	@Test
	public void namesBecomeCodesAndOthersPassThrough()
	{
		assertEquals("IL", StateCodes.getStateCode("Illinois"));
		assertEquals("BC", StateCodes.getStateCode("British Columbia"));
		assertEquals("TX", StateCodes.getStateCode("TX"));
		// Matching is case-sensitive, so the lowercase name is not mapped.
		assertEquals("illinois", StateCodes.getStateCode("illinois"));
		assertEquals("", StateCodes.getStateCode(null));
	}
}
