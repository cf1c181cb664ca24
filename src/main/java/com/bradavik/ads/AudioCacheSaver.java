package com.bradavik.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SHELL: to be written for real.
public class AudioCacheSaver extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
