/*
 * Opens the light control screen. If the cached brightness is zero, it first asks the device for
 * the brightness attribute of the light mode, then places a JL_LightFragment, with its "fromTop"
 * argument set to true, into the fragment container.
 */
package com.jieli.bluetooth.chest;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.jieli.bluetooth.chest.fragment.JL_LightFragment;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

public class JL_LightControlActivity extends JL_BluetoothBoxActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_control);

        JL_BluetoothRcsp jl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(getApplicationContext());

        // A cached brightness of zero triggers a fresh read, and any other value is used as is.
        // The request passes no respond callback.
        if (jl_bluetoothRcsp.getStateInfos().lightBright == 0) {
            mJLBluetoothRcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_LIGHT_BRIGHTNESS},
                    mJLBluetoothRcsp.getLightModeIndex(), null);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        JL_LightFragment lightFragment = new JL_LightFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromTop", true);
        lightFragment.setArguments(bundle);
        // replace puts this fragment in place of whatever the container already holds, instead of
        // stacking it on top.
        fragmentTransaction.replace(R.id.fragment, lightFragment);
        fragmentTransaction.commit();
    }
}
