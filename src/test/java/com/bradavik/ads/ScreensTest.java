package com.bradavik.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void eachLauncherScreenOpensWithItsPlaylistsRows() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        List<String> shown = new ArrayList<>();
        for (ResolveInfo screen : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = Screens.open(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            shown.add(activity.getTitle() + ": " + Screens.rowTitles(activity));
        }
        assertEquals(List.of("Audio Player: [Tone A, Tone B, Remote track, Live radio]",
                "Podcast: [Episode 2: Microphones, Episode 1: Getting started, Live radio]"), shown);
    }
}
