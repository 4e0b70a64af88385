/*
 * A SeekBar subclass that adds no behaviour; the two-argument constructor passes the platform
 * seekBarStyle attribute, so XML inflation gets the default seek bar look.
 */
package com.jieli.bluetooth.chest.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class JL_CustomSeekBar extends SeekBar {

	public JL_CustomSeekBar(Context context) {
		super(context);
	}

	public JL_CustomSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public JL_CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

}
