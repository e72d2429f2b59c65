// Stand-in for the native synthesizer's globals (not the real synth): the play list and the
// folder the synth's native libraries would be loaded from.
package com.renrobex.drumate.timidity;

import android.content.Context;

import java.util.ArrayList;

public class Globals {

    /**
     * Files MusicService plays, picked by song number.
     */
    public static ArrayList<String> plist = new ArrayList<>();

    public static String getLibDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir + "/";
    }
}
