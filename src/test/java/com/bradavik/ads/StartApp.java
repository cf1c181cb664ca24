/*
 * Opens every activity that the package manager resolves for a MAIN/LAUNCHER intent limited to
 * this app, one after another, each built by Robolectric with the requested row as an extra. Host
 * supplies the application and the loop helpers. For each screen the test waits until its recycler
 * has an adapter with rows and lets it settle. It then lays the decor view out at a fixed pixel
 * size, reads the title and the rows from it, and draws that same view into the PNG.
 */
package com.bradavik.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: opens each launcher screen of the manifest as a user would (with
 * -DautoPlayTrack=N, asking it to play row N), prints its title and rows, and saves a picture of
 * it to target/screens/. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        for (ResolveInfo screen : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            Intent intent = new Intent(launcher).setClassName(Host.app(), type.getName())
                    .putExtra("AutoPlayTrack", Integer.getInteger("autoPlayTrack", -1));
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View window = activity.getWindow().getDecorView();
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            Host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
            Host.settle(500);
            // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi, whose density is 2.
            window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 720, 1280);
            System.out.println(activity.getTitle() + " (" + type.getSimpleName() + "): "
                    + ((TextView) activity.findViewById(R.id.track_title)).getText());
            // Only the rows the RecyclerView has laid out within the 1280-pixel height are
            // children, so a longer list prints just its visible part.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.row_title);
                System.out.println("  " + (i + 1) + ". " + title.getText());
            }
            Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File file = new File("target/screens/" + type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
