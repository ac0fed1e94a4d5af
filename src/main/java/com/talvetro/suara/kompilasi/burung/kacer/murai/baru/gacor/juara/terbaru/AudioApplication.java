package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Application;

/**
 * Where the program starts: hands NetworkUtil its context before any screen or service runs.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
    }
}
