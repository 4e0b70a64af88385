package com.jieli.bluetooth.chest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.chest.adapter.JL_ModeListAdapter;
import com.jieli.bluetooth.chest.application.JL_Application;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.box.StandInBox;
import stubs.media.PhoneSongs;

/**
 * Set-up shared by the PhoneMusic*Test classes: three songs in the phone's media store, the app's
 * launcher, and the phone music mode shown.
 */
public class PhoneMusicHost extends ExternalResource {
    /**
     * Each name has the form "artist - title". The tests look for "Ann" and "Aurora" from the
     * first one.
     */
    static final String[] SONGS = {"Ann - Aurora.mp3", "Bob - Breeze.mp3", "Cy - Comet.mp3"};

    private final boolean withBox;
    StandInBox box;
    Application app;
    File folder;
    ActivityController<JL_MainActivity> launcher;
    JL_MediaPlayer player;

    /** withBox: a stand-in box in range, through which the phone music mode is reached */
    PhoneMusicHost(boolean withBox) {
        this.withBox = withBox;
    }

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("phone-songs").toFile();
        for (String song : SONGS) {
            // Empty files. The lengths the tests see, e.g. 03:00 for Aurora, are the ones written
            // to songs.txt.
            new File(folder, song).createNewFile();
        }
        Files.write(new File(folder, "songs.txt").toPath(),
                (SONGS[0] + " = 3:00\n" + SONGS[1] + " = 2:30\n" + SONGS[2] + " = 4:10\n").getBytes());
        PhoneSongs.install(app, folder);
        // Robolectric keeps the app's static fields from test to test: drop the last test's
        // player and box link, as a new process of the app has neither.
        for (Field shared : new Field[]{JL_MediaPlayer.class.getDeclaredField("mJLMusicPlayer"),
                JL_BluetoothRcsp.class.getDeclaredField("mJLBluetoothRcsp")}) {
            shared.setAccessible(true);
            shared.set(null, null);
        }
        // A fresh instance once the stale one is cleared.
        JL_BluetoothRcsp.instantiate(app);
        // Reset before any box is built.
        StandInBox.reset();
        if (withBox) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            StandInBox.Config config = new StandInBox.Config();
            config.type = BluetoothDevice.DEVICE_TYPE_DUAL;
            box = new StandInBox(config);
            box.putInRange();
        }
        // Built last, so the launcher starts with the songs, the fresh links and the box already
        // in place.
        launcher = Robolectric.buildActivity(JL_MainActivity.class).setup();
    }

    @Override
    protected void after() {
        launcher.pause().stop().destroy();
        if (box != null) {
            box.leaveRange();
        }
        // The folder is emptied first, because File.delete removes only an empty directory.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    JL_ModeListAdapter modes() {
        return (JL_ModeListAdapter) ((JL_Application) app).getModeListAdapter();
    }

    /**
     * Shows the phone music mode and waits for its songs: with a box, by a tap on the box in the
     * device list and one on the mode; without, as the launcher does once a box lists the mode.
     */
    void showPhoneMusic() {
        if (box == null) {
            // Without a box, "bt_case.app" is activated directly at list position 2.
            modes().active("bt_case.app", 2);
            modes().setCurrentMode("bt_case.app");
        } else {
            ListView devices = (ListView) launcher.get().findViewById(R.id.listView_deviceList);
            waitFor(() -> devices.getChildCount() > 0);
            devices.performItemClick(devices.getChildAt(0), 0, 0);
            RecyclerView modeList = (RecyclerView) launcher.get().findViewById(R.id.recyclerView_mode);
            // Position 2 is bound only once the box's modes have arrived and been laid out.
            waitFor(() -> modeList.findViewHolderForAdapterPosition(2) != null);
            modeList.findViewHolderForAdapterPosition(2).itemView.performClick();
            waitFor(() -> "bt_case.app".equals(modes().getCurrentMode()));
        }
        // All three songs counted, and at least one row laid out.
        waitFor(() -> list().getCount() == SONGS.length && list().getChildCount() > 0);
        player = JL_MediaPlayer.instantiate(app);
    }

    ListView list() {
        return (ListView) launcher.get().findViewById(R.id.swipe_list_view);
    }

    /** Runs the main looper, its clock 10 ms a step, until condition holds, for at most 5 s */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // idleFor advances the looper's clock, so posts delayed by up to 10 ms also run, which
            // idle() alone would not do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one met on the last step still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
