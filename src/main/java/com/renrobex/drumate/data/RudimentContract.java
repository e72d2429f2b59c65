/*
 * Defines the rudiments table, its column names and the integer codes stored in them, and the
 * content URI that reaches the table through DrumateProvider. It also holds three int arrays of
 * equal length and order, where entry i of each refers to baserud i.
 */
package com.renrobex.drumate.data;

import android.net.Uri;
import android.provider.BaseColumns;

import com.renrobex.drumate.R;

/**
 * API Contract for the Drumate app.
 */

public final class RudimentContract {

    // To prevent someone from accidentally instantiating the contract class
    // Give it an empty constructor.
    private RudimentContract() {
    }

    /**
     * Equals RemindersContract.CONTENT_AUTHORITY, so the one provider serves both tables under a
     * single authority.
     */
    public static final String CONTENT_AUTHORITY = "com.renrobex.drumatefree";

    /**
     * Holds R.string.baserud0 through baserud38, 39 entries in index order. Index i here lines up
     * with index i in imageResources and midiResources, so a new entry must be added to all three
     * arrays at the same position.
     */
    public static final int[] nameResources = {
            R.string.baserud0,
            R.string.baserud1,
            R.string.baserud2,
            R.string.baserud3,
            R.string.baserud4,
            R.string.baserud5,
            R.string.baserud6,
            R.string.baserud7,
            R.string.baserud8,
            R.string.baserud9,
            R.string.baserud10,
            R.string.baserud11,
            R.string.baserud12,
            R.string.baserud13,
            R.string.baserud14,
            R.string.baserud15,
            R.string.baserud16,
            R.string.baserud17,
            R.string.baserud18,
            R.string.baserud19,
            R.string.baserud20,
            R.string.baserud21,
            R.string.baserud22,
            R.string.baserud23,
            R.string.baserud24,
            R.string.baserud25,
            R.string.baserud26,
            R.string.baserud27,
            R.string.baserud28,
            R.string.baserud29,
            R.string.baserud30,
            R.string.baserud31,
            R.string.baserud32,
            R.string.baserud33,
            R.string.baserud34,
            R.string.baserud35,
            R.string.baserud36,
            R.string.baserud37,
            R.string.baserud38
    };
    /**
     * Same 39 positions as nameResources, taken from R.drawable.
     */
    public static final int[] imageResources = {
            R.drawable.baserud0,
            R.drawable.baserud1,
            R.drawable.baserud2,
            R.drawable.baserud3,
            R.drawable.baserud4,
            R.drawable.baserud5,
            R.drawable.baserud6,
            R.drawable.baserud7,
            R.drawable.baserud8,
            R.drawable.baserud9,
            R.drawable.baserud10,
            R.drawable.baserud11,
            R.drawable.baserud12,
            R.drawable.baserud13,
            R.drawable.baserud14,
            R.drawable.baserud15,
            R.drawable.baserud16,
            R.drawable.baserud17,
            R.drawable.baserud18,
            R.drawable.baserud19,
            R.drawable.baserud20,
            R.drawable.baserud21,
            R.drawable.baserud22,
            R.drawable.baserud23,
            R.drawable.baserud24,
            R.drawable.baserud25,
            R.drawable.baserud26,
            R.drawable.baserud27,
            R.drawable.baserud28,
            R.drawable.baserud29,
            R.drawable.baserud30,
            R.drawable.baserud31,
            R.drawable.baserud32,
            R.drawable.baserud33,
            R.drawable.baserud34,
            R.drawable.baserud35,
            R.drawable.baserud36,
            R.drawable.baserud37,
            R.drawable.baserud38
    };
    /**
     * Same 39 positions again, taken from R.raw.
     */
    public static final int[] midiResources = {
            R.raw.baserud0,
            R.raw.baserud1,
            R.raw.baserud2,
            R.raw.baserud3,
            R.raw.baserud4,
            R.raw.baserud5,
            R.raw.baserud6,
            R.raw.baserud7,
            R.raw.baserud8,
            R.raw.baserud9,
            R.raw.baserud10,
            R.raw.baserud11,
            R.raw.baserud12,
            R.raw.baserud13,
            R.raw.baserud14,
            R.raw.baserud15,
            R.raw.baserud16,
            R.raw.baserud17,
            R.raw.baserud18,
            R.raw.baserud19,
            R.raw.baserud20,
            R.raw.baserud21,
            R.raw.baserud22,
            R.raw.baserud23,
            R.raw.baserud24,
            R.raw.baserud25,
            R.raw.baserud26,
            R.raw.baserud27,
            R.raw.baserud28,
            R.raw.baserud29,
            R.raw.baserud30,
            R.raw.baserud31,
            R.raw.baserud32,
            R.raw.baserud33,
            R.raw.baserud34,
            R.raw.baserud35,
            R.raw.baserud36,
            R.raw.baserud37,
            R.raw.baserud38
    };
    public static final String PATH_RUDIMENTS = "rudiments";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Inner class that defines constant values for the rudiments database table.
     * Each entry in the table represents a single rudiment.
     */
    public static final class RudimentEntry implements BaseColumns {

        /**
         * The content URI to access the rudiment data in the provider
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_RUDIMENTS);

        /**
         * Must equal the table name inside the drumate_start.db asset, because the provider
         * queries this name after RudimentDBHelper replaces the database file with that asset.
         */
        public final static String TABLE_NAME = "rudiments";

        /**
         * Stores NOT_FAVORITE or FAVORITE.
         */
        public final static String COLUMN_FAVORITE = "favorite";

        /**
         * Stores one of the type codes ROLL through DRAG (0 to 4).
         */
        public final static String COLUMN_TYPE = "type";

        /**
         * Stores MODE_CONSTANT, MODE_STEPS or MODE_UP_DOWN.
         */
        public final static String COLUMN_MODE = "mode";

        /**
         * This column and the ones after it are declared INTEGER NOT NULL by
         * RudimentDBHelper.onCreate, so a row written to that table needs a value for each.
         */
        public final static String COLUMN_TEMPO = "tempo";

        public final static String COLUMN_LEVELS = "levels";

        public final static String COLUMN_DURATION = "duration";

        public final static String COLUMN_MINIMUM = "minimum";

        public final static String COLUMN_MAXIMUM = "maximum";

        public final static String COLUMN_VARIATION = "variation";

        /**
         * Stores RESTS_DISABLED or RESTS_ENABLED.
         */
        public final static String COLUMN_RESTS = "rests";

        public final static String COLUMN_PLAYFOR = "playfor";

        public final static String COLUMN_OFFSET = "offset";


        /**
         * Possible vaulues for the favorite of this rudiment
         */
        public static final int NOT_FAVORITE = 0;
        /**
         * The favorite, mode, type and rests values are plain integers, because the table declares
         * each of these columns as INTEGER.
         */
        public static final int FAVORITE = 1;

        /**
         * Possible values for this {@link #COLUMN_MODE}.
         */
        public static final int MODE_CONSTANT = 0;
        public static final int MODE_STEPS = 1;
        public static final int MODE_UP_DOWN = 2;

        /**
         * Possible values for the {@link #COLUMN_TYPE}.
         */
        public static final int ROLL = 0;
        public static final int DOUBLE_STROKE_ROLL = 1;
        public static final int PARADIDDLE = 2;
        public static final int FLAM = 3;
        public static final int DRAG = 4;

        /**
         * Possible values for the {@link #COLUMN_RESTS}.
         */
        public static final int RESTS_DISABLED = 0;
        public static final int RESTS_ENABLED = 1;
    }
}
