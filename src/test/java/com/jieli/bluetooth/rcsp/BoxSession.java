package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.SparseIntArray;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.box.StandInBox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's JL_BluetoothRcsp as a fresh process has it, a stand-in box, and what the
 * app reports, written down as "name value" strings in the order they came.
 */
abstract class BoxSession {
    JL_BluetoothRcsp rcsp;
    StandInBox box;
    BluetoothDevice device;
    /**
     * Callbacks add from other threads while the test reads. Streaming it still needs a lock on
     * the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** The last folder listing */
    volatile List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> listing;

    @Before
    public void startApp() throws Exception {
        // Clears state the box keeps between tests.
        StandInBox.reset();
        // Connecting with the adapter off is refused, so each test starts with it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The singleton outlives a Robolectric test; each test is a new process for the app.
        endApp();
        rcsp = JL_BluetoothRcsp.instantiate(RuntimeEnvironment.getApplication());
        rcsp.registerBluetoothCallback(callback);
        // its work thread makes its handler once running
        await("work thread", () -> rcsp.mProfileWorkThread.handler() != null);
    }

    @After
    public void endApp() throws Exception {
        // The box leaves first, so a connected app sees it go before its thread stops.
        if (box != null) box.leaveRange();
        // The singleton is private and static; reflection reads it and clears it.
        Field field = JL_BluetoothRcsp.class.getDeclaredField("mJLBluetoothRcsp");
        field.setAccessible(true);
        JL_BluetoothRcsp old = (JL_BluetoothRcsp) field.get(null);
        if (old != null) {
            // Quitting needs the work thread's looper, which exists only once that thread has made
            // its handler.
            await("work thread", () -> old.mProfileWorkThread.handler() != null);
            old.mProfileWorkThread.handler().getLooper().quit();
        }
        // The next instantiate then builds a new instance.
        field.set(null, null);
    }

    /** Puts a box with the default content in range and connects to it */
    void connect(int type) {
        StandInBox.Config config = new StandInBox.Config();
        config.type = type;
        box = new StandInBox(config);
        device = box.putInRange();
        rcsp.connectToDevice(device);
        // Status 0 is reported on connecting, 2 on disconnecting.
        await("connection 0");
        // the work thread's own part of the connection (it stops any inquiry) comes first
        pass(0);
    }

    /** Runs the main looper until done, 5 s at most */
    void await(String what, BooleanSupplier done) {
        // The deadline is wall-clock time, because the main looper's clock only moves when the
        // test moves it.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs main-thread posts, then lets the work thread run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // On failure, the message lists every event seen so far.
        assertTrue(what + " not in " + events, done.getAsBoolean());
    }

    void await(String event) {
        // The event has to match a whole "name value" string.
        await(event, () -> events.contains(event));
    }

    /** Lets time pass for the delayed work (timeout checks, inquiries), then lets the work thread catch up */
    void pass(int ms) {
        // Moves the main looper's clock on by ms and runs the delayed posts that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CountDownLatch done = new CountDownLatch(1);
        // Posted behind anything already queued, so once it runs the work thread has handled all
        // earlier messages.
        rcsp.mProfileWorkThread.handler().post(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Delivers the callbacks the work thread has just posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the events so far, sends through send and returns the reply: "status value" or the data */
    String ask(Function<JL_BluetoothRcspRespond, Integer> send) {
        final String[] answer = send(send);
        await("an answer", () -> answer[0] != null);
        return answer[0];
    }

    /** Forgets the events so far and sends through send; the reply will be in [0] */
    String[] send(Function<JL_BluetoothRcspRespond, Integer> send) {
        // Cleared before sending, so awaits only match what followed this command.
        events.clear();
        final String[] answer = new String[1];
        JL_BluetoothRcspRespond respond = new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                // For example, status 0 and data 1 give "0 1".
                answer[0] = ret + " " + data;
            }

            @Override
            public void onRespond(byte[] data) {
                // For example, a one-byte reply gives "[0]".
                answer[0] = Arrays.toString(data);
            }
        };
        // The send methods return 0 when the command is accepted.
        assertTrue(send.apply(respond) == 0);
        return answer;
    }

    private void add(String name, Object value) {
        events.add(name + " " + value);
    }

    /**
     * Each callback writes a short name and its value; onCurrentVolumeCallback(12) gives "CVOL
     * 12".
     */
    final JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override public void onDiscovery(BluetoothDevice d, byte[] scanRecord) { add("found", d.getAddress()); }
        @Override public void onBondStatus(BluetoothDevice d, int status) { add("bond", status); }
        @Override public void onConnection(BluetoothDevice d, int status) { add("connection", status); }
        @Override public boolean onDeviceCommand(byte[] command, byte[] data) { add("command", Arrays.toString(command)); return false; }
        @Override public void onMaxVolumeCallback(int v) { add("MVOL", v); }
        @Override public void onCurrentVolumeCallback(int v) { add("CVOL", v); }
        @Override public void onCurrentEQCallback(int v) { add("EQCU", v); }
        @Override public void onEQSLCallback(int sl, List<int[]> values) { add("EQVL", sl + " " + Arrays.deepToString(values.toArray())); }
        @Override public void onCurrentChannelCallback(int v) { add("FMCF", v); }
        @Override public void onCurrentFreqCallback(int v) { add("FMCP", v); }
        @Override public void onChannelListCallback(SparseIntArray channels) { add("FMTF", channels); }
        @Override public void onDeviceLightModeCallback(int v) { add("LMOD", v); }
        @Override public void onDeviceLightModeBrightCallback(int v) { add("LBRI", v); }
        @Override public void onDeviceLightModeEffectsCallback(int v) { add("LEFF", v); }
        @Override public void onDeviceLightColorRedCallback(int v) { add("LRED", v); }
        @Override public void onDeviceLightColorGreenCallback(int v) { add("LGRR", v); }
        @Override public void onDeviceLightColorBlueCallback(int v) { add("LBLU", v); }
        @Override public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items) {
            List<String> names = new ArrayList<>();
            // Folders get a trailing slash.
            for (JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item : items) names.add(item.getFileName() + (item.isRegFile() ? "" : "/"));
            // The listing is set before the event, so a test that awaits the event can read it.
            listing = items;
            add("dir", names);
        }
        @Override public void onDeviceMusicCurrentFileClusterNumberCallback(int v) { add("CLUS", v); }
        @Override public void onDeviceMusicPlayFileNameCallback(String name) { add("FILN", name); }
        @Override public void onDeviceMusicDeviceIndexNumCallback(int v) { add("CDEV", v); }
        @Override public void onDeviceMusicPlayFileIndexNumCallback(int v) { add("CURF", v); }
        @Override public void onDeviceMusicFileTotalNumCallback(int v) { add("TOTF", v); }
        @Override public void onDeviceMusicCurrentPlayTimeCallback(int v) { add("CURT", v); }
        @Override public void onDeviceMusicTotalTimeCallback(int v) { add("TOTT", v); }
        @Override public void onDeviceMusicCurrentPlayModeCallback(int v) { add("PLCU", v); }
        @Override public void onDeviceModeListCallback(List<String> modes) { add("MODI", modes); }
    };
}
