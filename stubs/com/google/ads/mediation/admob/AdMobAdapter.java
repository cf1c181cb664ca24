package com.google.ads.mediation.admob;

// Stand-in for the Google Mobile Ads SDK class of this name, which cannot be had here: the class
// only names AdMob as the network whose extras an AdRequest carries.

public class AdMobAdapter {
}
