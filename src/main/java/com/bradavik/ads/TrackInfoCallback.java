package com.bradavik.ads;

// SHELL: to be written for real.
interface TrackInfoCallback { void onTrackInfo(TrackInfo info); }
