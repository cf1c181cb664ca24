package com.bradavik.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SHELL: to be written for real.
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }
    public int trackIndex;
    public State getState() { return State.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isPreparing() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public String getTrackTitle() { return null; }
    public AudioItem getCurrentItem() { return null; }
    public int getPosition() { return 0; }
    public int getDuration() { return 0; }
    public void seekTo(int ms) {  }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) {  }
    public void reset(boolean restoreState) {  }
    public void setRepeatMode(Playlist.RepeatMode mode) {  }
    public Playlist.RepeatMode getRepeatMode() { return null; }
    public Playlist.ShuffleMode getShuffleMode() { return null; }
    public String getIntentAction() { return null; }
    public String getPauseIntentAction() { return null; }
    public String getStopIntentAction() { return null; }
    public String getPrevIntentAction() { return null; }
    public String getNextIntentAction() { return null; }
    public static void playlistLoaded(Playlist playlist) {  }
    public static void playlistExpanded(Playlist playlist) {  }
    @Override public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }
}
