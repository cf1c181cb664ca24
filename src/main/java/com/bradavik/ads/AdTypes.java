/*
 * Int codes that getAdType returns; the class holds only constants and cannot be instantiated.
 */
package com.bradavik.ads;

/**
 * The ad networks an interstitial helper can stand for, as its getAdType reports them.
 */
public final class AdTypes {
    /** No network: the helper never loads or shows an ad. */
    public static final int NONE = 0;
    /** AdMob. */
    public static final int ADMOB = 1;

    private AdTypes() {}
}
