package com.bradavik.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

// SHELL: to be written for real.
public abstract class BannerHelperBase {
    protected abstract boolean isReady();
    protected abstract boolean showBanner(Activity activity, View stickyContainer);
    public abstract boolean loadBanner(Activity activity, ViewGroup stickyAdContainer, int stickyBannerPosition);
    protected abstract int getBannerHeight();
}
