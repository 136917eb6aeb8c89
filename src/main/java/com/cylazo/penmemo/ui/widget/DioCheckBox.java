/*
 * Adds no behaviour to CheckBox; it has only the inflation constructor, so it is made from layout
 * XML.
 */
package com.cylazo.penmemo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The select-all check box of the memo list.
 */
public class DioCheckBox extends CheckBox {

	public DioCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
