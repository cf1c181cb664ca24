/*
 * Drives the app's screens in tests through the same entry points a user has: launching from the
 * launcher, tapping or long-pressing a RecyclerView row, picking a context-menu entry, and reading
 * the info dialog. It also writes playlist files into app-private storage so that a screen's
 * manager has a list to load. Every row action first scrolls and waits for a bound view holder.
 * Dialogs are found through ShadowDialog.getLatestDialog, so each helper works on whichever dialog
 * opened most recently.
 */
package com.bradavik.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the track info and sound tests do on a screen, the way a user does it.
 */
final class Screens {
    /**
     * File names handed to savePlaylist. Screen A's load intent in loadIntoA names A_PLAYLIST.
     */
    static final String A_PLAYLIST = "Audioplayer_1602430908_b108b3cd20_playlist.json";
    static final String B_PLAYLIST = "Audioplayer_1602431450_dde6723f19_playlist.json";

    private Screens() {}

    /**
     * Starts the screen as the launcher does and waits for its rows.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Host.app();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), screen);
        // setup() takes the activity through create, start, resume and visible, so the layout and
        // its RecyclerView exist before the wait below.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        // The wait needs both an attached adapter and at least one item, because the adapter can
        // be set before its rows arrive.
        Host.runUntil(() -> rows(controller.get()).getAdapter() != null
                && rows(controller.get()).getAdapter().getItemCount() > 0);
        return controller;
    }

    /**
     * Writes a saved playlist in the managers' format (the file a screen's manager loads); tracks
     * are title, url, description, source in turn. Screen B loads it when it starts; screen A when
     * its manager is asked to (loadIntoA).
     */
    static void savePlaylist(String filename, String... tracks) throws Exception {
        JSONArray items = new JSONArray();
        // Tracks come in groups of four, so eight strings make two entries. A length that is not a
        // multiple of four throws ArrayIndexOutOfBoundsException on the last, partial group.
        for (int i = 0; i < tracks.length; i += 4) {
            items.put(new JSONObject().put("title", tracks[i]).put("url", tracks[i + 1])
                    .put("description", tracks[i + 2]).put("source", tracks[i + 3]));
        }
        JSONObject playlist = new JSONObject().put("playlistType", "AUTOMATIC").put("playlistId", filename)
                .put("folder", "audio").put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL")
                .put("currentIndex", -1).put("tracks", items);
        // Mode 0 is MODE_PRIVATE: the file goes in the app's own files directory and replaces any
        // earlier file with the same name, so each call writes the list afresh.
        try (OutputStream out = Host.app().openFileOutput(filename, 0)) {
            out.write(playlist.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Screen A builds its list from its arrays; a saved list reaches it the way AudioService's
     * PLAYLIST_LOAD_INTENT brings one: the manager's LOAD of its file, whose PLAYLIST_LOADED the
     * screen takes.
     */
    static void loadIntoA(Activity screenA, String... tracks) throws Exception {
        savePlaylist(A_PLAYLIST, tracks);
        // The load intent names A_PLAYLIST, the file just written, so the manager reads these
        // tracks in place of the screen's built-in arrays.
        screenA.startService(Audioplayer_1602430908_b108b3cd20_PlaylistManager.createLoadIntent(screenA, A_PLAYLIST));
        // The load counts as done when row 0 shows the first track's url (tracks[1]). This needs
        // at least one track, and it casts the adapter to PlaylistAdapter.
        Host.runUntil(() -> tracks[1].equals(((PlaylistAdapter) rows(screenA).getAdapter()).getItem(0).url));
    }

    static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static List<String> rowTitles(Activity screen) {
        // Titles come from the adapter's items, not from views, so rows that are not laid out on
        // screen are still included.
        PlaylistAdapter adapter = (PlaylistAdapter) rows(screen).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * Taps the row.
     */
    static void tap(Activity screen, int row) {
        RecyclerView rows = rows(screen);
        // RecyclerView binds holders only for positions it has laid out, so
        // findViewHolderForAdapterPosition returns null until the scroll takes effect. The wait
        // covers that gap.
        rows.scrollToPosition(row);
        Host.runUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /**
     * Long-presses the row and returns the context menu that opens, with its entries' labels.
     */
    static AlertDialog contextMenu(Activity screen, int row, List<String> labels) {
        RecyclerView rows = rows(screen);
        rows.scrollToPosition(row);
        Host.runUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long press is expected to open an AlertDialog. getLatestDialog takes the most recent
        // dialog, so an older one still on screen is passed over.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        // labels is appended to and never cleared. Callers pass an empty list to get only this
        // menu's entries.
        for (int i = 0; i < entries.getCount(); i++) {
            labels.add(entries.getItemAtPosition(i).toString());
        }
        return menu;
    }

    /**
     * Long-presses the row and picks the entry with the label.
     */
    static void choose(Activity screen, int row, int label) {
        List<String> labels = new ArrayList<>();
        AlertDialog menu = contextMenu(screen, row, labels);
        // indexOf gives -1 when the localized label is missing, for example the ringtone entry on
        // a device without a phone. The error then lists what the menu did offer.
        int index = labels.indexOf(screen.getString(label));
        if (index < 0) {
            throw new AssertionError("no " + screen.getString(label) + " in " + labels);
        }
        // Clicking through the ListView's shadow fires the dialog's item listener, as a user's tap
        // would.
        shadowOf(menu.getListView()).performItemClick(index);
    }

    /**
     * The info dialog on screen as "title|status lines|description" (a hidden section is empty),
     * or null while none shows.
     */
    static String shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, no dialog at all, or a dialog without a title_text view all give
        // null, so callers can poll until the info dialog closes.
        TextView title = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
        if (title == null) {
            return null;
        }
        return title.getText() + "|" + shown(dialog, R.id.shoutcast_text) + "|" + shown(dialog, R.id.description_text);
    }

    private static CharSequence shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and yield an empty section, so a dialog with its
        // status hidden reads as title||description.
        return text.getVisibility() == View.VISIBLE ? text.getText() : "";
    }
}
