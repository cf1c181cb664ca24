/*
 * Serves as the common base of the app's screens. onCreate sets the layout through the abstract
 * setContentView() and configures the action bar from isToolbarEnabled and isParentReachable.
 * onPostCreate hands the toolbar colors to onToolbarSwatchReady and then schedules onDelayedAdLoad
 * to run after the first layout. The Up item returns to the parent class that ParentChecker
 * resolves. Subclasses supply the abstract answers and override the empty hooks.
 */
package com.bradavik.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content through the setContentView() hook, shows the
 * action bar with Up navigation where a parent screen is reachable, and tells the screen its
 * toolbar colors once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent, the first class of getParentClassNamesArray(), exists.
     */
    public static class ParentChecker {
        /**
         * navigationStyle does not affect the answer; only whether the parent class resolves does.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return parentClass(activity) != null;
        }

        /**
         * Only the first name counts: a class that loads and extends Activity is returned. A null
         * or empty array, a name that does not load, or a class that is not an activity gives
         * null, so callers treat all of these as having no parent.
         */
        static Class<?> parentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null || names.length == 0) {
                return null;
            }
            try {
                Class<?> parent = Class.forName(names[0]);
                return Activity.class.isAssignableFrom(parent) ? parent : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    protected abstract void setContentView();

    /**
     * Drives only the Up arrow shown in onCreate; the Up press itself depends on whether
     * ParentChecker.parentClass finds a class.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the screen's layout is in place first.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen's views exist now: it gets the toolbar's colors, the action bar's primary color
     * as background (-1 when the theme has none) and -1 for the theme's own foreground.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ScreenUtils.attrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view runs the task after the pending first layout; isFinishing
        // skips the ad load for a screen that was closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Runs once the first layout is done, when a banner has its final room.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens inflate their own menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // inflater and addDefaultItems are not used; the result is the framework's answer for the
        // menu alone.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = ParentChecker.parentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP reuses the parent if it is already in the task, closing the screens above
            // it, and finish closes this screen too.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Other items, and Up without a parent class, go to the framework.
        return super.onOptionsItemSelected(item);
    }
}
