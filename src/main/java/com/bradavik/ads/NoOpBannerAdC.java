/*
 * Inert banner helper whose every check and action returns false and whose height is 0, so it
 * neither loads nor displays a banner nor takes up layout space.
 */
package com.bradavik.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerAdC extends BannerHelperBase {

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean showBanner(Activity activity, View stickyContainer) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup stickyAdContainer, int stickyBannerPosition) {
        return false;
    }

    @Override
    protected final int getBannerHeight() {
        return 0;
    }

}
