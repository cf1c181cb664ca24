package com.google.ads.mediation.admob;

// SHELL: to be written for real.
public class AdMobAdapter {}
