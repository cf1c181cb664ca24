package com.bradavik.ads;

// SHELL: to be written for real.
public final class AdTypes { public static final int NONE = 0; public static final int ADMOB = 1; }
