/*
 * Routes an Activity's managed-dialog calls past ShadowActivity's own bookkeeping to Android's
 * Activity code. Each of the three overrides passes its arguments unchanged to the matching method
 * of the Android reflector bound to realActivity, and returns what that method returns.
 */
package com.bradavik.ads;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs (showDialog, dismissDialog, removeDialog). Robolectric's ShadowActivity
 * keeps them in a map of its own that removeDialog does not dismiss and that a recreated activity
 * loses; this shadow runs Android's own code instead, so dialogs close, and are saved and restored
 * across a rotation, as on a device.
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Android.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Android.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Android.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Android {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
