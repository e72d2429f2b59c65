// Stand-in for the native synthesizer's playback service (not the real synth): it takes the play
// and stop commands that PracticeActivity broadcasts and makes JNIHandler.isActive() follow them.
package com.renrobex.drumate.timidity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MusicService extends Service {

    private static final String ACTION_RECEIVER = "com.xperia64.timidityae.MusicService_RECEIVER";
    private static final String EXTRA_CMD = "com.xperia64.timidityae.MusicService_CMD";
    private static final String EXTRA_SONGNUM = "com.xperia64.timidityae.MusicService_SONGNUM";
    private static final int CMD_PLAY = 0;
    private static final int CMD_STOP = 5;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra(EXTRA_CMD, -1)) {
                case CMD_PLAY:
                    int song = intent.getIntExtra(EXTRA_SONGNUM, 0);
                    // Play only sets the flag here, to true when the song number is inside
                    // Globals.plist and false otherwise (an empty list included); no file is
                    // opened or sounded.
                    JNIHandler.sActive = song < Globals.plist.size();
                    break;
                case CMD_STOP:
                    JNIHandler.sActive = false;
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mReceiver, new IntentFilter(ACTION_RECEIVER));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        JNIHandler.sActive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
