package com.bradavik.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers, one per ad network. AdManager asks each in turn for a screen's
 * banner until one takes it.
 */
public abstract class BannerHelperBase {
    /**
     * Whether the helper holds a loaded banner that showBanner can place.
     */
    protected abstract boolean isReady();

    /**
     * Places the loaded banner in the container; returns whether it did.
     */
    protected abstract boolean showBanner(Activity activity, View stickyContainer);

    /**
     * Loads a banner into the container at the given position (a Gravity); returns whether the
     * helper took the request.
     */
    public abstract boolean loadBanner(Activity activity, ViewGroup stickyAdContainer, int stickyBannerPosition);

    /**
     * The banner's height in pixels, 0 without one.
     */
    protected abstract int getBannerHeight();
}
