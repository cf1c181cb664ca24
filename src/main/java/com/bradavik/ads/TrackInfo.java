package com.bradavik.ads;

// SHELL: to be written for real.
final class TrackInfo { String artist, album, year; }
