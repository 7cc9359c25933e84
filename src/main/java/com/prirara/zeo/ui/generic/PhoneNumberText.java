/*
 * An EditText with no behaviour of its own; its constructors pass straight through, so layouts can
 * build it with or without a style.
 */
package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The field that shows the dialed number.
 */
public class PhoneNumberText extends EditText {

	public PhoneNumberText(Context context) {
		super(context);
	}

	public PhoneNumberText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneNumberText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
