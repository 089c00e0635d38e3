package com.lanralor.mobile.view;

import android.content.Context;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Button carrying its option labels and values, cyclic flag and index in public fields; cyclic
 * starts false.
 */
public class OptionButton extends Button {
	public ArrayList items;
	public Boolean cyclic = false;
	public int index;
	public ArrayList itemValues;
	
	public OptionButton(Context context) {
		super(context);
	}
}
