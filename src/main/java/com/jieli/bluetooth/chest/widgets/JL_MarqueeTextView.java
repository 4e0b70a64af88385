package com.jieli.bluetooth.chest.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Single-line text that scrolls when it is too long to fit, without needing the input focus.
 */
public class JL_MarqueeTextView extends AppCompatTextView {

    public JL_MarqueeTextView(Context context) {
        super(context);
        init();
    }

    public JL_MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JL_MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The marquee needs a single line; text spread over several lines would wrap and never
        // scroll.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the scroll without end.
        setMarqueeRepeatLimit(-1);
    }

    /**
     * A marquee only runs in a focused or selected view; reporting focus lets every instance
     * scroll, list rows and the title bar alike.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
