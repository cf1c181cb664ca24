package com.bradavik.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SHELL: to be written for real.
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }
    public int trackIndex;
    public State getState() { throw new UnsupportedOperationException(); }
    public boolean isPlaying() { throw new UnsupportedOperationException(); }
    public boolean isPaused() { throw new UnsupportedOperationException(); }
    public boolean isPreparing() { throw new UnsupportedOperationException(); }
    public boolean isStopped() { throw new UnsupportedOperationException(); }
    public boolean isStreaming() { throw new UnsupportedOperationException(); }
    public boolean hasTrack() { throw new UnsupportedOperationException(); }
    public String getTrackTitle() { throw new UnsupportedOperationException(); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    public int getPosition() { throw new UnsupportedOperationException(); }
    public int getDuration() { throw new UnsupportedOperationException(); }
    public void seekTo(int ms) { throw new UnsupportedOperationException(); }
    public Playlist getPlaylist() { throw new UnsupportedOperationException(); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    public void reset(boolean restoreState) { throw new UnsupportedOperationException(); }
    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }
    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }
    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException(); }
    public String getIntentAction() { throw new UnsupportedOperationException(); }
    public String getPauseIntentAction() { throw new UnsupportedOperationException(); }
    public String getStopIntentAction() { throw new UnsupportedOperationException(); }
    public String getPrevIntentAction() { throw new UnsupportedOperationException(); }
    public String getNextIntentAction() { throw new UnsupportedOperationException(); }
    public static void playlistLoaded(Playlist playlist) { throw new UnsupportedOperationException(); }
    public static void playlistExpanded(Playlist playlist) { throw new UnsupportedOperationException(); }
    @Override public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }
}
