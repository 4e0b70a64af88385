/*
 * Acts as the base for the pop-ups. It inflates the given layout as a full-screen content view and
 * keeps the context, a handler and the RCSP instance for subclasses. It closes itself when a
 * finger lifts above the top of the pop_layout view, first calling the subclass's
 * onPopWindowsDismiss and clearing the pop-up stored in the application object.
 */
package com.jieli.bluetooth.chest.popwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.application.JL_Application;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

/*
 * PopWindow基类
 */
public abstract class JL_PopWindow extends PopupWindow {

    /**
     * Bound to the looper of the thread that builds the pop-up; subclasses use it for the delayed
     * reset of their drag flag.
     */
    Handler mHandler = new Handler();

    Context mContext;

    View mView;

    JL_BluetoothRcsp mJLBluetoothRcsp;

    JL_PopWindow(Context context, int layoutID){

        super();
        this.mContext = context;
        this.mView = LayoutInflater.from(mContext).inflate(layoutID, null);
        this.mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(context.getApplicationContext());
        this.setOutsideTouchable(true);
        this.setContentView(mView);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The area above pop_layout's top edge counts as outside. For example, with
                // pop_layout at top 600, an up event at y 400 closes the pop-up and one at y 700
                // does not.
                int height = mView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {

                        // Cleanup runs before dismiss(). mContext must be an Activity whose
                        // application is a JL_Application, or the casts throw.
                        onPopWindowsDismiss();
                        ((JL_Application)((Activity)mContext).getApplication()).setPopWindow(null);
                        dismiss();
                    }
                }
                // Returns true for every event, so the root view consumes each touch it receives.
                return true;
            }
        });

    }

    abstract void onPopWindowsDismiss();
}
