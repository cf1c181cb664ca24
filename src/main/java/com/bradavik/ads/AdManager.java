package com.bradavik.ads;

import android.app.Activity;
import android.widget.LinearLayout;

// SHELL: to be written for real.
public final class AdManager {
    public static void loadBanner(Activity activity, LinearLayout container) {  }
    public static void refresh() {  }
}
