/*
 * Drives the app's launcher activity under Robolectric against a StandInBox, from the device scan
 * through connecting, switching modes, volume keys and the box leaving range. setUp clears the
 * RCSP singleton, enables the shadow adapter, puts a dual-mode box in range and starts
 * JL_MainActivity from the package's launch intent. It also keeps the mode list adapter that most
 * assertions read. Most tests call connect and then switchFromList, which tap the real views and
 * wait through await, a loop that idles the main looper until a condition holds or 5 s pass. Box
 * traffic is injected through rcsp.sendCommandToDevice, box.pushCommand or the box's Config, and
 * box.received is read as a count of commands the box got.
 */
package com.jieli.bluetooth.chest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.chest.adapter.JL_BtDeviceListAdapter;
import com.jieli.bluetooth.chest.adapter.JL_ModeListAdapter;
import com.jieli.bluetooth.chest.application.JL_Application;
import com.jieli.bluetooth.chest.fragment.JL_BtDeviceListFragment;
import com.jieli.bluetooth.chest.fragment.JL_DeviceMusicFragment;
import com.jieli.bluetooth.chest.fragment.JL_LightFragment;
import com.jieli.bluetooth.chest.fragment.JL_RadioFragment;
import com.jieli.bluetooth.chest.fragment.JL_UsbDiskFragment;
import com.jieli.bluetooth.chest.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.box.StandInBox;

/**
 * The launcher as the app starts it, with the stand-in box (dual mode, so the app's default LE scan
 * finds it) in range before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class JL_MainActivityTest {
    private StandInBox box;
    private ActivityController<JL_MainActivity> controller;
    private JL_MainActivity activity;
    /**
     * A fresh instance for each test, created in setUp after the static field is cleared.
     */
    private JL_BluetoothRcsp rcsp;
    /**
     * An item count of 1 means only the device list entry, "devlist.app", is present.
     */
    private JL_ModeListAdapter modes;

    @Before
    public void setUp() throws Exception {
        StandInBox.reset();
        // The RCSP singleton outlives a Robolectric test; each test is a new process for the app.
        Field field = JL_BluetoothRcsp.class.getDeclaredField("mJLBluetoothRcsp");
        field.setAccessible(true);
        // With the static cleared, instantiate on the following line creates a new instance for
        // this test's application.
        field.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        rcsp = JL_BluetoothRcsp.instantiate(app);
        // The adapter is enabled before the activity starts, so the launcher's scan can run at
        // startup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInBox.Config config = new StandInBox.Config();
        config.type = BluetoothDevice.DEVICE_TYPE_DUAL;
        box = new StandInBox(config);
        // The box is in range before the activity is built, so the first scan can find it.
        box.putInRange();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the test starts the same activity the launch intent names.
        assertEquals(JL_MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(JL_MainActivity.class, intent).setup();
        activity = controller.get();
        modes = (JL_ModeListAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView_mode)).getAdapter();
        // Runs the work posted during startup before any test body runs.
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        box.leaveRange();
    }

    @Test
    public void startShowsTheDeviceList() {
        // Before any connection only the device list mode exists, and it is the current one.
        assertEquals(1, modes.getItemCount());
        assertEquals("devlist.app", modes.getCurrentMode());
        assertTrue(shown() instanceof JL_BtDeviceListFragment);
        assertTrue(activity.findViewById(R.id.listView_deviceList).isShown());
    }

    @Test
    public void aScanListsTheBox() {
        ListView list = activity.findViewById(R.id.listView_deviceList);
        // Scan results arrive asynchronously; the check passes once any TextView in the list shows
        // the box's name.
        await("the box listed", () -> texts(list).contains("Stand-in Box"));
        assertTrue(((JL_BtDeviceListAdapter) list.getAdapter()).contains(box.getDevice()));
    }

    @Test
    public void aTapConnectsAndTheBoxModesAppear() {
        connect();
        // Seven modes: the device list plus the six box modes named in expected.
        assertEquals(7, modes.getItemCount());
        // in the box's order after the device list, as far as the row shows them
        List<String> rows = texts(activity.findViewById(R.id.recyclerView_mode));
        List<String> expected = Arrays.asList("Devices", "Device music", "Phone music", "Radio", "Line in", "USB disk", "Light");
        // texts sees only the rows that are laid out, so only that visible prefix is compared, and
        // at least three rows must show; with four rows shown, they must equal the first four
        // names.
        assertTrue(rows.toString(), rows.size() >= 3 && expected.subList(0, rows.size()).equals(rows));
        assertEquals("devlist.app", modes.getCurrentMode());
    }

    @Test
    public void aModeSwitchedFromTheListIsShownWithItsAttributes() {
        connect();
        switchFromList(3);
        // The box reports radio, list position 3, as mode 2.
        assertEquals(2, rcsp.getCurrentDeviceMode());
        assertTrue(shown() instanceof JL_RadioFragment);
        // asked for when shown: the box's three saved channels
        ListView channels = activity.findViewById(R.id.channelList);
        // The channel list fills only after the box answers the request.
        await("channels", () -> channels.getCount() == 3);
    }

    @Test
    public void aModeSwitchedOnTheBoxIsShownWhileAnotherIs() {
        connect();
        // Position 6 is the light mode, so the music switch below is not the one on screen.
        switchFromList(6);
        // what the box pushes after any mode change, here one that the list did not ask for
        rcsp.sendCommandToDevice(new byte[]{-124, 0}, null);
        // The push moves the app to device music even though the light mode was selected.
        await("device music selected", () -> "music.app".equals(modes.getCurrentMode()));
        assertTrue(shown() instanceof JL_DeviceMusicFragment);
        // its wait message needs the focused view; then the root of the box's card is listed
        await("root listed", () -> texts(activity.findViewById(R.id.file_list)).contains("Jazz"));
        // Handling the switch must not finish the launcher.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aModeEnteredWhileTheBoxPlaysShowsPauseAndOneTapPauses() {
        // The box from setUp leaves range first; connect waits for exactly one listed device.
        box.leaveRange();
        StandInBox.Config config = new StandInBox.Config();
        config.type = BluetoothDevice.DEVICE_TYPE_DUAL;
        config.lineInPlaying = true;
        box = new StandInBox(config);
        box.putInRange();
        connect();
        switchFromList(4);
        View button = activity.findViewById(R.id.linein_btnStartStop);
        // The state is read from the drawable resource behind the button; pause shows while the
        // box plays.
        await("pause shown", () -> shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.pause_drawable);
        button.performClick();
        await("play shown", () -> shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.play_drawable);
    }

    @Test
    public void aModeSwitchAnsweredAfterTheBoxModesWentIsDropped() {
        connect();
        RecyclerView list = activity.findViewById(R.id.recyclerView_mode);
        // Tapped directly rather than through switchFromList, which would wait for the switch to
        // finish before the modes can be removed.
        list.scrollToPosition(3);
        idle();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // the modes go, as when the box drops, before the box's answer comes
        modes.inactiveAll();
        // The box still answers, and rcsp records radio as current.
        await("radio on the box", () -> rcsp.getCurrentDeviceMode() == 2);
        idle();
        // The late answer neither brings the box modes back nor changes the current mode.
        assertEquals(1, modes.getItemCount());
        assertEquals("devlist.app", modes.getCurrentMode());
    }

    @Test
    public void theLineInVolumeBarFollowsTheBoxsVolume() {
        connect();
        switchFromList(4);
        // With this box's configuration the volume is 8 out of 16.
        await("volume known", () -> rcsp.getStateInfos().maxVolume == 16 && rcsp.getStateInfos().currentVolume == 8);
        activity.findViewById(R.id.linein_more_icon).performClick();
        // The volume bar lives in the application's popup window, which the more icon opens.
        SeekBar volume = ((JL_Application) activity.getApplication()).getPopWindow().getContentView().findViewById(R.id.seekBar_volume);
        assertEquals(8, volume.getProgress());
        rcsp.sendCommandToDevice(new byte[]{-127, 1}, null);
        // The bar, still open, must move from 8 to 9 without being reopened.
        await("bar at 9", () -> volume.getProgress() == 9);
    }

    @Test
    public void theDeviceMusicScreenAsksForThePlayTimeAgainWhenShownAgain() {
        connect();
        switchFromList(1);
        await("root listed", () -> texts(activity.findViewById(R.id.file_list)).contains("Jazz"));
        // Count of command 1 before the detail screen is shown.
        int asked = box.received(1);
        ActivityController<JL_DeviceMusicDetailActivity> detail = Robolectric.buildActivity(JL_DeviceMusicDetailActivity.class).setup();
        idle();
        // Hides and shows the detail screen again, so it has been shown twice in all.
        detail.pause().stop().restart().start().resume();
        // each time shown: the screen's request of every attribute, and the poll of the times
        await("times asked", () -> box.received(1) >= asked + 4);
        detail.pause().stop().destroy();
    }

    @Test
    public void volumeKeysChangeTheBoxVolumeOutsideTheDeviceList() {
        connect();
        // On the device list the key is not consumed.
        assertFalse(pressVolumeUp());
        idle();
        // Idling first lets any send reach the box before the count is read; none of command -125
        // arrived.
        assertEquals(0, box.received(-125));

        switchFromList(3);
        await("volume known", () -> rcsp.getStateInfos().maxVolume == 16);
        assertTrue(pressVolumeUp());
        // One step up from the box's 8 gives 9.
        await("box volume 9", () -> rcsp.getStateInfos().currentVolume == 9);
    }

    @Test
    public void theFloatingButtonOpensTheLightScreenUntilTheBoxLeaves() {
        connect();
        switchFromList(3);
        View button = JL_SmallWindowManager.createSmallWindow(activity);
        await("button shown", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Robolectric only records the intent, so the test builds the light activity from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JL_LightControlActivity.class.getName(), started.getComponent().getClassName());
        // the light screen asks the box's light mode (list position 6) for its brightness
        ActivityController<JL_LightControlActivity> light = Robolectric.buildActivity(JL_LightControlActivity.class, started).setup();
        await("brightness", () -> rcsp.getStateInfos().lightBright == 100);
        box.leaveRange();
        // Losing the box closes the light screen as well as removing the box modes.
        await("light screen closed", () -> light.get().isFinishing());
        await("only the device list", () -> modes.getItemCount() == 1);
        light.pause().stop().destroy();
    }

    @Test
    public void aLostBoxLeavesOnlyTheDeviceList() {
        connect();
        switchFromList(3);
        box.leaveRange();
        await("back to the device list", () -> modes.getItemCount() == 1);
        idle();
        // After the box is lost, the device list mode is current again and its fragment is shown.
        assertEquals("devlist.app", modes.getCurrentMode());
        assertTrue(shown() instanceof JL_BtDeviceListFragment);
    }

    @Test
    public void aLineInPressFollowsTheBoxsReply() {
        connect();
        // ahead of the line-in screen: holds back the box's own play-state reports, so that the
        // screen has only the box's replies to its presses
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public boolean onDeviceCommand(byte[] command, byte[] data) {
                // True only for commands whose first three bytes are 1, 4 and 2; false for every
                // other command.
                return command[0] == 1 && command[1] == 4 && command[2] == 2;
            }
        });
        switchFromList(4);
        View button = activity.findViewById(R.id.linein_btnStartStop);
        // This box starts without line-in playing, so the first press should lead to pause from
        // the box's reply.
        button.performClick();
        await("pause shown", () -> shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.pause_drawable);
        button.performClick();
        await("play shown", () -> shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.play_drawable);
    }

    @Test
    public void theDeviceMusicButtonsWaitForTheBoxsFirstReport() {
        connect();
        // the box switches to its music, then answers nothing: no path comes
        box.setAnswering(false);
        // The same mode change push as the {-124, 0} command used earlier, here with the box
        // silent afterwards.
        box.pushCommand(-124, 0);
        await("device music shown", () -> shown() instanceof JL_DeviceMusicFragment);
        activity.findViewById(R.id.update_file).performClick();
        activity.findViewById(R.id.listview_return_btn).performClick();
        ListView files = activity.findViewById(R.id.file_list);
        ((ViewGroup) files.getChildAt(files.getChildCount() - 1)).getChildAt(0).performClick(); // load more
        // Runs the work posted by the refresh, return and load-more taps; none of them may close
        // the launcher.
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void boxReportsBeforeTheModeViewsAreBuiltAreSkipped() {
        connect();
        // A plain host activity that is only created, holding radio, USB disk and light fragments
        // added at once with commitNow.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
        host.get().getSupportFragmentManager().beginTransaction().add(new JL_RadioFragment(), "radio")
                .add(new JL_UsbDiskFragment(), "udisk").add(new JL_LightFragment(), "light").commitNow();
        box.pushCommand(1, 3, 3, 8);
        box.pushCommand(1, 5, 2, 0);
        rcsp.radioSelectFreq(918, null);
        rcsp.setLightWhite(255, null);
        // The reports and commands still reach rcsp's state: frequency 918 and light mode 1.
        await("white light", () -> rcsp.getStateInfos().currentFreq == 918 && rcsp.getStateInfos().lightMode == 1);
        idle();
        host.destroy();
    }

    /**
     * Waits for exactly one listed device, taps it, then waits for more modes than the device list
     * alone.
     */
    private void connect() {
        ListView list = activity.findViewById(R.id.listView_deviceList);
        await("the box listed", () -> list.getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        await("modes", () -> modes.getItemCount() > 1);
        idle();
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for rows that are not
     * laid out.
     */
    private void switchFromList(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_mode);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The array maps a list position to its mode name; position 0, the device list, is never
        // switched to here, so its entry is empty. The count is checked first, so getMode is only
        // asked for a mode that is listed.
        await("mode " + position, () -> modes.getItemCount() > position && modes.getCurrentFragment() == modes.getMode(
                new String[]{"", "music.app", "bt_case.app", "radio.app", "linein.app", "udisk.app", "light.app"}[position]));
        idle();
    }

    private boolean pressVolumeUp() {
        // Returns whether the activity consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }

    private Object shown() {
        // The fragment in the mode container, or null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_mode_container);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, 5 s at most */
    private void await(String what, BooleanSupplier done) {
        // Loops on wall-clock time, idling the looper and yielding the thread, then fails with the
        // given label if the condition still does not hold.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.yield();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Collects non-empty texts depth first; only attached child views are visited, so for lists
     * only the laid-out rows count.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }
}
