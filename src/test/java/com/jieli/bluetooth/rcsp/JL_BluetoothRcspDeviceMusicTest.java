/*
 * Exercises the device music commands on a connected box with the music mode index set to 1. The
 * first test pages through the root folder two entries at a time, descends into Jazz and plays a
 * file from it. It then checks the file-name, cluster and play-state pushes. The second test runs
 * each player control in turn, waiting for the push that confirms it.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothRcspDeviceMusicTest extends BoxSession {

    @Test
    public void foldersAreListedPageByPageAndFilesPlayedOverBle() {
        connect(BluetoothDevice.DEVICE_TYPE_LE);
        rcsp.setDeviceMusicModeIndex((byte) 1);
        JL_BluetoothRcspDeviceMusic.JL_DevicePath path = rcsp.getDeviceRootPath(0);
        // Each listing starts with the folder's own entry, such as "ROOT/", so listing.get(1) is
        // the first real entry.
        assertEquals("0 0", ask(r -> rcsp.getDirFiles(path, 2, false, r)));
        await("dir [ROOT/, Jazz/, Rock/]");
        JL_BluetoothRcspDeviceMusic.JL_FileInfoItem jazz = listing.get(1);
        // Start indexes 3 and 5 fetch the following pages, and the last page holds a single file.
        path.setStartIndex(3);
        ask(r -> rcsp.getDirFiles(path, 2, false, r));
        await("dir [ROOT/, Evening Song.mp3, Morning Walk.mp3]");
        path.setStartIndex(5);
        ask(r -> rcsp.getDirFiles(path, 2, false, r));
        await("dir [ROOT/, Rain.mp3]");

        // Appending the Jazz item descends into that folder, and a count of 20 covers its whole
        // content.
        path.append(jazz);
        ask(r -> rcsp.getDirFiles(path, 20, false, r));
        await("dir [Jazz/, Blue Note.mp3]");
        // Copying keeps path pointing at the folder while file gets the track appended.
        JL_BluetoothRcspDeviceMusic.JL_DevicePath file = path.copy();
        file.append(listing.get(1));
        assertEquals("0 0", ask(r -> rcsp.deviceMusicPlayFile(file, r)));
        await("FILN Blue Note.mp3");
        // The pushed cluster must equal the cluster index of the item that was played.
        await("CLUS " + listing.get(1).getClusterIndex());
        await("command [1, 1, 3, 0]");
    }

    @Test
    public void playerIsPausedSkippedWoundAndSwitched() {
        connect(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        rcsp.setDeviceMusicModeIndex((byte) 1);
        ask(r -> rcsp.deviceMusicPlay(r));
        await("command [1, 1, 3, 0]");
        ask(r -> rcsp.deviceMusicPause(r));
        await("command [1, 1, 3, 1]");
        ask(r -> rcsp.deviceMusicPlayNext(r));
        await("FILN Drum Solo.mp3");
        ask(r -> rcsp.deviceMusicPlayPrev(r));
        await("FILN Blue Note.mp3");
        ask(r -> rcsp.deviceMusicPlayForward(r));
        await("CURT 10");
        ask(r -> rcsp.deviceMusicPlayBackward(r));
        await("CURT 0");
        ask(r -> rcsp.deviceMusicSetPlayMode(JL_BluetoothRcspDeviceMusic.JL_PLAY_MODE_SINGLE_FILE, r));
        await("PLCU 4");
        ask(r -> rcsp.deviceMusicSetNextPlayMode(r));
        await("PLCU 8");
        // Switching to the next device answers "0 0" and pushes CDEV 2, which
        // getDeviceMusicDeviceIndex then also returns.
        assertEquals("0 0", ask(r -> rcsp.deviceMusicSetNextDevice(r)));
        await("CDEV 2");
        assertEquals(2, rcsp.getDeviceMusicDeviceIndex());
    }
}
