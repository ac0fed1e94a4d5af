/*
 * Drives the Audio215433 screen's context menu under Robolectric to check that choosing a sound
 * type stores the first track in the media store and makes it the device default for that type.
 * Each test gets a fresh AndroidHost with external storage mounted, then varies the grants:
 * storage permission given, the write-settings app op refused and then allowed, or the storage
 * request denied. assertDefault waits for the default URI to appear, then checks the media store
 * row's folder and type flag and that the stored file equals the tone_440.wav asset byte for byte.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone, notification or alarm sound, with the permission steps that lead there.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Robolectric's application for the test; the shadows, system services and content resolver
     * used below all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before the host is built, so every test starts from
        // the same storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AndroidHost();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's own uid and package; tests pass MODE_ERRORED
     * to refuse system-settings writes and MODE_ALLOWED to grant them.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Reads a whole asset into memory; try-with-resources closes the stream even if the read
     * throws.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Checks that the default sound of type is a media store entry in folder, flagged as that
     * type, whose file holds the asset's bytes.
     */
    private void assertDefault(int type, String folder, String flag) throws Exception {
        // The default is written after the menu choice returns, so the test waits until the URI is
        // non-null and then reads it a second time to get the settled value.
        host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Only two columns are asked for, so index 0 is the relative path and index 1 the type
        // flag; for an alarm, the path must start with the alarms folder and IS_ALARM must be 1.
        try (Cursor cursor = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).startsWith(folder));
            assertEquals(1, cursor.getInt(1));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The stored file must match the asset exactly, so a truncated or altered copy fails
            // here.
            assertArrayEquals(asset("tone_440.wav"), in.readAllBytes());
        }
    }

    @Test
    public void eachSoundTypeBecomesTheDefault() throws Exception {
        // Storage is granted up front so no permission prompt interrupts the three choices; all
        // three use row 0, and each default is checked before the next choice is made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio215433 activity = host.open();
        AndroidHost.choose(activity, 0, "Set as ringtone");
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        AndroidHost.choose(activity, 0, "Set as notification sound");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        AndroidHost.choose(activity, 0, "Set as alarm sound");
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void streamsAndPhonesWithoutTelephonyAreRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The playlist is stored before the screen opens, so row 0 in this test is the stream
        // titled Live and not an asset.
        AndroidHost.storePlaylist(AndroidHost.track("http://127.0.0.1/live", "Live", AudioItem.Type.STREAM));
        Audio215433 activity = host.open();
        AndroidHost.choose(activity, 0, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // After the phone type is set to none, row 0's menu must lose the ringtone entry while
        // keeping the notification entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(AndroidHost.contextMenu(activity, 0).contains("Set as ringtone"));
        assertTrue(AndroidHost.contextMenu(activity, 0).contains("Set as notification sound"));
        // Lets queued work run before checking that the refused alarm choice left the alarm
        // setting unset.
        host.settle(100);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void writeSettingsAccessIsAskedForFirst() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the op refused, choosing a ringtone must first show a dialog whose positive button
        // leads to the system's write-settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio215433 activity = host.open();
        AndroidHost.choose(activity, 0, "Set as ringtone");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(10);
        // The settings screen is started for a result; the test grants the op and only then
        // delivers RESULT_OK, after which the ringtone must be saved.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void aDeniedStorageRequestSetsNothing() throws Exception {
        // No storage permission is granted in this test, so choosing a ringtone must first request
        // WRITE_EXTERNAL_STORAGE.
        Audio215433 activity = host.open();
        AndroidHost.choose(activity, 0, "Set as ringtone");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request with a denial under the same request code the screen used; after
        // settling, no ringtone default may exist.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle(200);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
