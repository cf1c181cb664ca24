package com.bradavik.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Opens a screen as the launcher does and waits until its rows show.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
        Host.runUntil(() -> rowCount(controller.get()) > 0);
        return controller;
    }

    static int rowCount(Activity activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    static List<String> rowTitles(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void eachLauncherScreenOpensWithItsPlaylistsRows() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        List<String> shown = new ArrayList<>();
        for (ResolveInfo screen : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = open(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            shown.add(activity.getTitle() + ": " + rowTitles(activity));
        }
        assertEquals(List.of("Audio Player: [Tone A, Tone B, Remote track, Live radio]",
                "Podcast: [Episode 2: Microphones, Episode 1: Getting started, Live radio]"), shown);
    }
}
