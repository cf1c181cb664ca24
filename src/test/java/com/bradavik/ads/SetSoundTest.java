/*
 * Exercises setting a track as ringtone, notification sound or alarm sound from a row's context
 * menu, against LegacyMediaStore registered under the media authority. Each test opens a screen
 * and picks an entry. It then waits on the local broadcasts gathered in answers before checking
 * the system setting, the copied file and the MediaStore entry. The @Before builds a device where
 * everything is allowed; single tests then switch storage, phone type or permissions off to reach
 * each refusal or prompt. Checks that settle and then find answers empty assert that a refused
 * attempt broadcast nothing.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as ringtone, notification sound or alarm sound from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * Actions of the local broadcasts that announce a set sound or a failure. The receiver records
     * each one in answers, in arrival order.
     */
    private static final String SET = "com.bradavik.bbts.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.bradavik.bbts.SetRingtoneService.ERROR";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * JUnit makes a new instance for each test, so answers starts empty every time. It is cleared
     * by hand only when a test counts again after a first batch.
     */
    private final List<String> answers = new ArrayList<>();
    private LegacyMediaStore mediaStore;

    /**
     * MediaStore as a device keeps it for this app: it targets SDK 28, so it has legacy storage and
     * names the file it wrote. (Robolectric's own fake is the scoped MediaStore of SDK 29 apps,
     * which refuses a file path.)
     */
    public static final class LegacyMediaStore extends ContentProvider {
        /**
         * Position i holds the entry with id i+1. Deleted entries become null instead of being
         * removed, so later ids still map to the same slot.
         */
        final List<ContentValues> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            entries.add(values);
            // The id is the new size. The first insert therefore returns .../1, and getType(.../1)
            // reads entries.get(0).
            return ContentUris.withAppendedId(uri, entries.size());
        }

        /** Only the form the app uses: _data=? */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (int i = 0; i < entries.size(); i++) {
                // args[0] is the file path. Every live entry with that _data is nulled and
                // counted, so two matches return 2.
                if (entries.get(i) != null && args[0].equals(entries.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    entries.set(i, null);
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return entries.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void deviceWithStorageAndPermissions() {
        Host.app();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // Registered under the "media" authority, the one MediaStore's content URIs use, so the
        // app's inserts and deletes reach this provider.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // A filter matches only if it lists every category the intent carries. Adding
        // CATEGORY_DEFAULT keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void screenASetsABundledTrackAsEachSound() throws Exception {
        Activity a = Screens.open(Audioplayer_1602430908_b108b3cd20.class).get();
        // A GSM phone keeps the ringtone entry in the menu. With PHONE_TYPE_NONE, refusals shows
        // that entry gone.
        phone(a, TelephonyManager.PHONE_TYPE_GSM);
        setsAsEachSound(a, 0, "tone_a.wav", asset("audio/tone_a.wav"));
    }

    @Test
    public void screenBSetsABundledTrackAsEachSoundAndAWebTrackOnce() throws Exception {
        byte[] web = "ID3 web tone".getBytes("UTF-8");
        // The web track's copy must match these served bytes, so the file check after the second
        // set compares against them.
        String server = Host.serve(200, "audio/mpeg", web);
        Screens.savePlaylist(Screens.B_PLAYLIST, "Tone B", "tone_b.wav", "Bundled.", "ASSET",
                "Web tone", server + "/sounds/web_tone.mp3", "From the web.", "REMOTE");
        Activity b = Screens.open(Audioplayer_1602431450_dde6723f19.class).get();
        // CDMA is also a phone type, so the ringtone entry is still offered on screen B.
        phone(b, TelephonyManager.PHONE_TYPE_CDMA);
        setsAsEachSound(b, 0, "tone_b.wav", asset("audio/tone_b.wav"));

        // Set twice, the web track has one MediaStore entry, the default's.
        answers.clear();
        Screens.choose(b, 1, R.string.audio_context_menu_notification_sound);
        // Waiting for each answer before the next choice keeps the two sets from overlapping.
        Host.runUntil(() -> answers.size() == 1);
        Screens.choose(b, 1, R.string.audio_context_menu_notification_sound);
        Host.runUntil(() -> answers.size() == 2);
        ContentValues entry = defaultEntry(RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(web, Files.readAllBytes(new File(entry.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        int count = 0;
        // Deleted entries are null, and tone_b's three copies also sit in the list, so only live
        // entries whose path ends in web_tone.mp3 are counted.
        for (ContentValues each : mediaStore.entries) {
            count += each != null && each.getAsString(MediaStore.MediaColumns.DATA).endsWith("web_tone.mp3") ? 1 : 0;
        }
        assertEquals(1, count);
    }

    @Test
    public void screenARefusals() throws Exception {
        // Row 3 of screen A is Live radio, the stream, and row 0 is a bundled tone.
        refusals(Screens.open(Audioplayer_1602430908_b108b3cd20.class).get(), 0, 3);
    }

    @Test
    public void screenBRefusals() throws Exception {
        // Before its manager has loaded or expanded the list, the screen has no playlist.
        ActivityController<Audioplayer_1602431450_dde6723f19> loading = Robolectric.buildActivity(
                Audioplayer_1602431450_dde6723f19.class, new Intent(Intent.ACTION_MAIN)).setup();
        loading.get().onContextItemSelected(entry(2, 0));
        assertEquals(loading.get().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Torn down before the playlist is saved and a fresh screen B is opened.
        loading.pause().stop().destroy();

        // Row 1 is the STREAM track used for the live-stream refusal.
        Screens.savePlaylist(Screens.B_PLAYLIST, "Tone B", "tone_b.wav", "Bundled.", "ASSET",
                "Live radio", "http://radio.example.com:8000/", "A live stream.", "STREAM");
        refusals(Screens.open(Audioplayer_1602431450_dde6723f19.class).get(), 0, 1);
    }

    @Test
    public void screenAAsksForBothPermissionsAndSetsNothingWhenDenied() throws Exception {
        permissionSteps(Screens.open(Audioplayer_1602430908_b108b3cd20.class).get());
    }

    @Test
    public void screenBAsksForBothPermissionsAndSetsNothingWhenDenied() throws Exception {
        Screens.savePlaylist(Screens.B_PLAYLIST, "Tone B", "tone_b.wav", "Bundled.", "ASSET");
        permissionSteps(Screens.open(Audioplayer_1602431450_dde6723f19.class).get());
    }

    @Test
    public void aTrackThatCannotBeReadEndsInError() throws Exception {
        Activity a = Screens.open(Audioplayer_1602430908_b108b3cd20.class).get();
        // missing.wav is not among the assets, so the set fails and the only broadcast is ERROR.
        Screens.loadIntoA(a, "Lost", "missing.wav", "Not bundled.", "ASSET");
        Screens.choose(a, 0, R.string.audio_context_menu_alarm_sound);
        Host.runUntil(() -> !answers.isEmpty());
        assertEquals("[" + ERROR + "]", answers.toString());
        // The failure leaves neither a default alarm nor a copy of the file behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
    }

    /**
     * Picks each of the three entries on the row: the track's copy in that sound's public
     * directory becomes the default, registered in MediaStore as that kind of sound only.
     */
    private void setsAsEachSound(Activity screen, int row, String name, byte[] content) throws Exception {
        // The four arrays are parallel. Index i pairs a menu label with its RingtoneManager type,
        // its public directory and the IS_RINGTONE, IS_NOTIFICATION, IS_ALARM triple that entry
        // must carry.
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] kinds = {"true false false", "false true false", "false false true"};
        for (int i = 0; i < 3; i++) {
            Screens.choose(screen, row, labels[i]);
            // The lambda needs an effectively final copy of i+1. The ith choice counts as answered
            // once answers holds i+1 actions.
            int answered = i + 1;
            Host.runUntil(() -> answers.size() == answered);
            ContentValues entry = defaultEntry(types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]), name);
            assertEquals(copy.getPath(), entry.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
            // getAsBoolean returns null for a missing flag, which prints as null and fails the
            // comparison.
            assertEquals(kinds[i], entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + " "
                    + entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " "
                    + entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }
        assertEquals("[" + SET + ", " + SET + ", " + SET + "]", answers.toString());
    }

    /**
     * The MediaStore entry that the type's system setting points at.
     */
    private ContentValues defaultEntry(int type) {
        // Picks the setting key for the type. Any type other than ringtone or notification reads
        // ALARM_ALERT.
        String setting = Settings.System.getString(Host.app().getContentResolver(),
                type == RingtoneManager.TYPE_RINGTONE ? Settings.System.RINGTONE
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Settings.System.NOTIFICATION_SOUND
                        : Settings.System.ALARM_ALERT);
        assertTrue(setting, setting.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // The setting holds the inserted entry's URI, so .../media/3 maps to entries.get(2), the
        // third insert.
        return mediaStore.entries.get((int) ContentUris.parseId(Uri.parse(setting)) - 1);
    }

    /**
     * Each refusal shows its toast and sets nothing: a live stream, no external storage, a row
     * that is not there, a ringtone on a device without a phone (whose menu has no ringtone entry).
     */
    private void refusals(Activity screen, int trackRow, int streamRow) {
        phone(screen, TelephonyManager.PHONE_TYPE_GSM);
        // Choosing the notification sound on the stream row is refused with a toast that names
        // that sound.
        Screens.choose(screen, streamRow, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Storage is mounted again right after this check, so the refusals that follow are not
        // caused by it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screens.choose(screen, trackRow, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 99 does not exist, so the screen cannot find the selected item.
        screen.onContextItemSelected(entry(2, 99));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // Without a phone the menu drops the ringtone entry. The ringtone group is then sent
        // directly to reach its toast.
        phone(screen, TelephonyManager.PHONE_TYPE_NONE);
        List<String> labels = new ArrayList<>();
        Screens.contextMenu(screen, trackRow, labels).dismiss();
        assertFalse(labels.toString(), labels.contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(labels.contains(screen.getString(R.string.audio_context_menu_notification_sound)));
        screen.onContextItemSelected(entry(1, trackRow));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Any broadcast a refusal might still send gets time to arrive before the test asserts
        // that none came.
        Host.settle(300);
        assertTrue(answers.isEmpty());
    }

    /**
     * Without write-settings access and storage permission: the explanation, the system's
     * write-settings page, then the storage request; denied, nothing is set. A second try shows
     * the rationale first; granted, the sound is set.
     */
    private void permissionSteps(Activity screen) {
        // Both access checks fail here, so choosing an entry opens the explanation dialog first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(Host.app()).denyPermissions(STORAGE);
        Screens.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        pressOk();
        // The write-settings page is started for a result. Its action, the package URI and request
        // code 50 are all pinned.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.bradavik.bbts 50",
                settings.intent.getAction() + " " + settings.intent.getData() + " " + settings.requestCode);
        // Access is allowed before the result comes back, as the system page would leave it, so
        // the screen goes on to the storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStoragePermission(screen, PackageManager.PERMISSION_DENIED);
        Host.settle(300);
        assertTrue(answers.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Write settings stays allowed from the first round, so only storage is asked for. With a
        // rationale due, the rationale dialog shows before any request, hence no activity for
        // result has started yet.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Screens.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        pressOk();
        answerStoragePermission(screen, PackageManager.PERMISSION_GRANTED);
        Host.runUntil(() -> !answers.isEmpty());
        assertEquals("[" + SET + "]", answers.toString());
        // Called for its assertion that the notification setting points into external audio media.
        defaultEntry(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * The user's answer in the system's permission dialog, handed back as Android hands it.
     */
    private static void answerStoragePermission(Activity screen, int result) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS + " " + STORAGE, request.intent.getAction() + " "
                + request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The grant is applied before the result is delivered, so a permission check the screen
        // makes afterwards agrees with the reported result.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(Host.app()).grantPermissions(STORAGE);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /**
     * The user's choice on the system's write-settings page for this app.
     */
    private static void writeSettings(int mode) {
        shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), mode);
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the click to its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void phone(Activity screen, int type) {
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * A context menu entry as onRowContextMenu makes it: the group is the action, the id the row.
     */
    private static RoboMenuItem entry(int group, int row) {
        // RoboMenuItem(row) makes the row the item id, and the group picks the action; group 1
        // leads to the ringtone refusal in refusals.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static byte[] asset(String path) throws Exception {
        try (InputStream in = Host.app().getAssets().open(path)) {
            byte[] content = new byte[in.available()];
            // available() sizes the buffer, and the assertion checks that one read filled it, so a
            // short read fails instead of returning a truncated copy.
            assertEquals(content.length, in.read(content));
            return content;
        }
    }
}
