package com.jieli.bluetooth.chest.popwindow;

import android.content.Context;

/*
 * USB disk mode pop-up: the line-in volume panel, reused as it is
 */
public class JL_UDiskPopWindow extends JL_LineInPopWindow {

    /**
     * Everything this mode shows comes from the line-in panel.
     */
    public JL_UDiskPopWindow(Context context) {
        super(context);
    }
}
