/*
 * Takes a track, a folder and a sound type from the intent's extras and sets that track as the
 * system default for the type. It inserts a media store row flagged for the type, copies the
 * track's bytes into the row's file, and only then sets the default. A missing extra or any
 * failure along the way ends in an ERROR broadcast instead of RINGTONE_SET.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Registers a copy of a track with the media store, in the public folder for its sound type and
 * flagged as that type, and makes it the system's default sound of that type. Broadcasts
 * RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // With no type given it is a ringtone; any other unknown type is filed under Ringtones
            // but gets none of the three type flags set.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            String directory;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            // The uri's last path segment is both the display name and the source of the MIME
            // guess; a name with no recognised extension is stored as audio/mpeg.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            try (ContentProviderClient mediaStore =
                         getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY)) {
                // A null uri is turned into an IOException so that it ends in the same ERROR
                // broadcast as other failures.
                uri = mediaStore.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store took no " + name);
                }
                // A track downloaded to the cache is copied from there, an asset from the app.
                String cachedPath = AudioCacheMap.getStoredPath(item.uri);
                // Resources close in reverse order: the output stream, which also closes the row's
                // file descriptor, then the input, then the provider client.
                try (InputStream in = cachedPath != null ? new FileInputStream(cachedPath)
                        : getAssets().open(item.getAssetPath(folder));
                     OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(mediaStore.openFile(uri, "w"))) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // Runs only after the copy has finished and the client is released, so the default
            // never points at an unwritten file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RemoteException | RuntimeException e) {
            result = "ERROR";
        }
        // The action is PREFIX plus the result; receivers must list CATEGORY_DEFAULT in their
        // filter to match.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
