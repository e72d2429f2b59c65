/*
 * Manages the rudiments database file drumate.db, whose contents come from the bundled asset
 * drumate_start.db rather than from SQL inserts. onCreate builds the rudiments table, and
 * onUpgrade leaves the schema alone; each only raises a flag. onOpen, which SQLiteOpenHelper calls
 * after either of them has finished, then overwrites the file with the asset bytes.
 * copyDatabaseFromAssets is public so DrumateProvider can also reset the table on demand. It
 * stamps the copied file with DATABASE_VERSION so later opens skip onCreate and onUpgrade.
 */
package com.renrobex.drumate.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renrobex.drumate.data.RudimentContract.RudimentEntry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RudimentDBHelper extends SQLiteOpenHelper {

    private static final String TAG = RudimentDBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "drumate.db";
    // Database version, must be incremented when data structure changes take place
    private static final int DATABASE_VERSION = 2;
    /**
     * Asset name read by copyDatabaseFromAssets; its bytes replace the whole drumate.db file.
     */
    private static final String DATABASE_START_NAME = "drumate_start.db";

    // Context needed to use assets
    private final Context mContext;
    // flags are used to determine if copying is needed
    private boolean createDb = false;
    /**
     * Both flags are set inside onCreate or onUpgrade and consumed in onOpen on the same helper
     * instance.
     */
    private boolean upgradeDb = false;

    public RudimentDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Method to copy database from assets if needed.
     * @param db database to copy to
     */
    public void copyDatabaseFromAssets(SQLiteDatabase db){
        Log.i(TAG, "Copy database started, output path is " + db.getPath());
        InputStream databaseInputStream = null;
        OutputStream databaseOutputStream = null;
        try {
            //Open database from assets and append to output stream
            databaseInputStream = mContext.getAssets().open(DATABASE_START_NAME);
            // Writes straight to the file behind the open database, replacing its contents byte
            // for byte.
            databaseOutputStream = new FileOutputStream(db.getPath());
            int size;
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream; a 2500-byte asset is written as chunks of
            // 1024, 1024 and 452 bytes.
            while((size = databaseInputStream.read(buffer)) > 0){
                databaseOutputStream.write(buffer, 0, size);
            }

            //flush the output and open database to set user version
            databaseOutputStream.flush();
            db = mContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            // The copied file carries whatever user_version the asset had, so it is set to 2 here.
            // Otherwise the next open would see a mismatch and run onCreate, onUpgrade or
            // onDowngrade again.
            db.execSQL("PRAGMA user_version = "+DATABASE_VERSION);
            db.close();
            Log.i(TAG, "Finished copying database");
        }catch(IOException e){
            e.printStackTrace();
            // An IOException becomes an Error, which catch (Exception) blocks do not intercept.
            // The finally block still closes both streams as the Error propagates.
            throw new Error(TAG + " Error copying database");
        }finally{
            //Close streams regardless
            try{
                // Failures while closing are only printed and do not replace a result or an Error
                // already on its way out.
                if(databaseOutputStream != null){
                    databaseOutputStream.close();
                }
                if(databaseInputStream != null){
                    databaseInputStream.close();
                }
            }catch(java.io.IOException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Create Rudiments Table
        //create the SQL Command string and execute
        Log.i(TAG, "onCreate db");
        String SQL_CREATE_RUDIMENTS_TABLE = "CREATE TABLE "
                + RudimentEntry.TABLE_NAME + "(" + RudimentEntry._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "+ RudimentEntry.COLUMN_FAVORITE
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_TYPE
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_MODE
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_TEMPO
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_LEVELS
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_DURATION
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_MINIMUM
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_MAXIMUM
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_VARIATION
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_RESTS
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_PLAYFOR
                + " INTEGER NOT NULL, "+ RudimentEntry.COLUMN_OFFSET
                + " INTEGER NOT NULL);";
        db.execSQL(SQL_CREATE_RUDIMENTS_TABLE);
        createDb = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade db");
        upgradeDb = true;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // override method to disable write ahead logging
        db.disableWriteAheadLogging();
        Log.i(TAG, "onOpen db");
        // Each flag is cleared before copying, so the copy runs once per create or upgrade and not
        // on every open.
        if(createDb){
            createDb = false;
            copyDatabaseFromAssets(db);
        }
        // An upgrade from any older version is handled the same way, by replacing the whole file
        // with the asset, so user changes such as favorites are not carried over.
        if(upgradeDb){
            upgradeDb = false;
            copyDatabaseFromAssets(db);
        }
    }
}
