package com.lanralor.mobile.view;

import android.content.Context;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Button carrying its option lists, checked state and index in public fields; checked starts
 * false.
 */
public class OptionButton extends Button {
	public ArrayList items;
	public Boolean checked = false;
	public int index;
	public ArrayList selectedItems;
	
	public OptionButton(Context context) {
		super(context);
	}
}
