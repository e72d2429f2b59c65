// Stand-in for the native synthesizer's settings (not the real synth): the values
// JNIHandler.init is called with.
package com.renrobex.drumate.timidity;

import android.content.Context;

public class SettingsStorage {

    public static int channelMode;
    public static int defaultResamp;
    public static int bufferSize;
    public static int audioRate;
    public static boolean preserveSilence;
    public static boolean freeInsts;
    public static int verbosity;
    public static int volume;

    /**
     * Sets the plain defaults: stereo, 44.1 kHz, a 192 kB buffer and full volume.
     */
    public static void reloadSettings(Context context) {
        channelMode = 0;
        defaultResamp = 0;
        bufferSize = 192000;
        audioRate = 44100;
        preserveSilence = true;
        freeInsts = true;
        verbosity = 0;
        volume = 100;
    }
}
