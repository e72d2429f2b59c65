// Stand-in for the native synthesizer's bridge (not the real synth): no native code is loaded
// and no sound is made; it only tells whether MusicService is playing a song.
package com.renrobex.drumate.timidity;

public class JNIHandler {

    /**
     * Set by MusicService while a song plays.
     */
    static boolean sActive;

    public static void loadLib(String path) {
    }

    public static void init(String dataDir, String configFile, int channelMode, int resamp,
                            int bufferSize, int audioRate, boolean preserveSilence,
                            boolean reloading, boolean freeInsts, int verbosity, int volume) {
    }

    public static boolean isActive() {
        return sActive;
    }
}
