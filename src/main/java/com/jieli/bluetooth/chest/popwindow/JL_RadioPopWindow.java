package com.jieli.bluetooth.chest.popwindow;

import android.content.Context;

/*
 * Radio mode pop-up: the line-in volume panel, reused as it is
 */
public class JL_RadioPopWindow extends JL_LineInPopWindow {

    /**
     * Everything this mode shows comes from the line-in panel.
     */
    public JL_RadioPopWindow(Context context) {
        super(context);
    }
}
