/*
 * Three states for the activity's lookup result: nothing attached, a single address, or a list to
 * choose from.
 */
package com.lanralor.workorder.view;

// Simple enum used to track the state of the find address fragment.
enum FindAddressMode {
	FA_NONE, // No find address fragment is currently attached to this activity.
	FA_SINGLE, // A single address was found and was passed to the find address fragment.
	FA_LIST // An address list was passed to the find address fragment.
}
