/*
 * Keeps a static handle to the running application, set in onCreate, so code without a Context can
 * reach the app's files; the handle is null until onCreate has run.
 */
package com.bradavik.ads;

import android.app.Application;

/**
 * The application. Parts that have no context of their own (the playlist expander reading a
 * bundled feed, the cache index naming its directory) reach the app through instance.
 */
public class AndromoApplication extends Application {
    static AndromoApplication instance;

    /**
     * Whether the user allows personalized ads. Off until the user agrees, so ad requests ask for
     * non-personalized ads.
     */
    public boolean trackingAllowed;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
