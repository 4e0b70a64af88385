/*
 * The host's stand-in for the phone's media store and audio output, not the phone's own code.
 * Robolectric has no media store: this read-only ContentProvider answers the "media" authority's
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI from the songs in a folder and its sub-folders, and
 * registers each song with Robolectric's MediaPlayer, which then plays it on the looper's clock.
 * A song is an audio file named "Artist - Title.mp3" (without " - " the whole name is the title and
 * the artist is unknown); its album is its folder's name. Its duration is given by a line
 * "Artist - Title.mp3 = 3:25" in that folder's songs.txt, else taken from its size at 128 kbit/s.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PhoneSongs extends ContentProvider {
    private static final String TABLE = "audio";
    private static final String AUDIO_FILE = "(?i).+\\.(mp3|wav|flac|ogg|m4a|aac|wma)";

    // one store at a time: the one installed before is closed
    private static SQLiteDatabase db;

    /**
     * Puts the songs of folder in the phone's media store and makes them playable. Robolectric
     * forgets both between tests, so each test (and each run) installs its songs again.
     */
    public static PhoneSongs install(Context context, File folder) {
        PhoneSongs store = new PhoneSongs();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        store.attachInfo(context, info);
        store.scan(folder);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY, "
                + Media.TITLE + " TEXT, " + Media.ALBUM + " TEXT, " + Media.DURATION + " INTEGER, "
                + Media.SIZE + " INTEGER, " + Media.ARTIST + " TEXT, " + Media.DATA + " TEXT, "
                + Media.IS_MUSIC + " INTEGER)");
        return true;
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        Map<String, Integer> seconds = readDurations(new File(folder, "songs.txt"));
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            if (!file.getName().matches(AUDIO_FILE)) {
                continue;
            }
            String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
            int dash = name.indexOf(" - ");
            Integer given = seconds.get(file.getName());
            // 128 kbit/s is 16 bytes a millisecond
            int duration = given != null ? given * 1000 : (int) (file.length() / 16);
            ContentValues values = new ContentValues();
            values.put(Media.TITLE, dash < 0 ? name : name.substring(dash + 3));
            values.put(Media.ARTIST, dash < 0 ? MediaStore.UNKNOWN_STRING : name.substring(0, dash));
            values.put(Media.ALBUM, folder.getName());
            // A phone reads the duration from the file itself; here a 3,200,000-byte file without
            // a songs.txt line gets 200000 ms.
            values.put(Media.DURATION, duration);
            values.put(Media.SIZE, file.length());
            values.put(Media.DATA, file.getAbsolutePath());
            values.put(Media.IS_MUSIC, 1);
            db.insert(TABLE, null, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    private static Map<String, Integer> readDurations(File sidecar) {
        Map<String, Integer> seconds = new HashMap<>();
        if (!sidecar.isFile()) {
            return seconds;
        }
        try {
            for (String line : Files.readAllLines(sidecar.toPath())) {
                int equals = line.lastIndexOf('=');
                if (equals > 0) {
                    String[] time = line.substring(equals + 1).trim().split(":");
                    seconds.put(line.substring(0, equals).trim(),
                            Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return seconds;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A single song's URI, such as EXTERNAL_CONTENT_URI/5, gives null here, while the phone's
        // store answers it.
        if (!Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the host's media store is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the host's media store is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the host's media store is read-only");
    }
}
