/*
 * Runs the practice screen for one rudiment: the intent's data URI supplies a row id that picks
 * the image, name and MIDI resource and loads the saved settings into a Rudiment and the input
 * fields. When the synth preference is on, onCreate also copies a soundfont, writes a timidity
 * config, loads the native libraries and starts MusicService; otherwise playback uses a looping
 * MediaPlayer. Pressing play goes through updateMediaPlayerState, which either stops current
 * playback or validates the inputs, saves changed settings and restarts a RudimentLoader whose
 * result reaches onLoadFinished, where audio focus is requested and playback begins. mMediaPlayer,
 * mUseSynth and JNIHandler.isActive() are the shared state that decide which back end each path
 * acts on, and tempo edits are debounced into a restart of playback.
 */
package com.renrobex.drumate.activity;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.renrobex.drumate.R;
import com.renrobex.drumate.data.RudimentContract;
import com.renrobex.drumate.data.RudimentContract.RudimentEntry;
import com.renrobex.drumate.misc.CounterHandler;
import com.renrobex.drumate.rudimentutil.Rudiment;
import com.renrobex.drumate.rudimentutil.RudimentLoader;
import com.renrobex.drumate.timidity.Globals;
import com.renrobex.drumate.timidity.JNIHandler;
import com.renrobex.drumate.timidity.MusicService;
import com.renrobex.drumate.timidity.SettingsStorage;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as the CounterHandler listener for the tempo buttons and as the loader callback that
 * receives the name of the generated MIDI file.
 */
public class PracticeActivity extends AppCompatActivity 
        implements CounterHandler.CounterListener, LoaderManager.LoaderCallbacks<String> {

    private static final String TAG = PracticeActivity.class.getSimpleName();
    /**
     * restartLoader is called with this id on each play, so an earlier result for the same id is
     * dropped and a fresh generation runs.
     */
    private static final int RUDIMENT_LOADER_ID = 1;

    /**
     * The wait after the last tempo text change before playback is restarted; each new change
     * cancels the pending restart, so a burst of edits restarts once.
     */
    private static final int TEMPO_UPDATE_DELAY_MS = 1000;

    /**
     * Delay and step handed to CounterHandler for the tempo buttons.
     */
    private static final int COUNTER_DELAY_MS = 50;
    private static final int DELTA_TEMPO = 1;
    private static final int DEFAULT_TEMPO = 100;

    /**
     * Inclusive tempo bounds, shared by validation and by the CounterHandler range.
     */
    private static final int MAX_TEMPO = 250;
    private static final int MIN_TEMPO = 40;

    /**
     * Inclusive bounds for steps mode; validateIntEditText rejects values below the minimum or
     * above the maximum.
     */
    private static final int MAX_LEVELS = 50;
    private static final int MIN_LEVELS = 2;

    /**
     * Inclusive bounds for the steps duration field.
     */
    private static final int MAX_DURATION = 80;
    private static final int MIN_DURATION = 1;

    /**
     * The minimum and maximum fields each have their own range; each field is checked only against
     * its own pair of bounds.
     */
    private static final int MAX_MINIMUM = 240;
    private static final int MAX_MAXIMUM = 250;
    private static final int MIN_MINIMUM = 40;
    private static final int MIN_MAXIMUM = 50;

    /**
     * Inclusive bounds for the up/down variation field.
     */
    private static final int MAX_VARIATION = 100;
    private static final int MIN_VARIATION = 1;

    /**
     * Inclusive bounds for the play-for field, checked only when rests are switched on in constant
     * mode.
     */
    private static final int MAX_PLAYFOR = 80;
    private static final int MIN_PLAYFOR = 1;

    /**
     * Passed to setIsCycle on the tempo counter.
     */
    private static final boolean COUNTER_CYCLE = false;

    /**
     * Asset copied into the app's private files under SOUNDFONT_FILE so the synth can read it from
     * a file path.
     */
    private static final String SOUNDFONT_ASSET = "drumate.sf2";
    private static final String SOUNDFONT_FILE = "sounds.sf2";

    /**
     * Written into the app files directory with one soundfont line pointing at the copied file.
     */
    private static final String TIMIDITY_CONFIG_FILE = "timidity.cfg";

    /**
     * Used when the synth preference has never been set.
     */
    private static final boolean USE_SYNTH_DEFAULT = false;

    /**
     * Player volume while another app holds ducking focus; MAX_VOLUME restores it when focus
     * returns.
     */
    private static final float DUCK_VOLUME = 0.4f;
    private static final float MAX_VOLUME = 1f;

    /**
     * Single settings holder: filled from the database row, overwritten by validateInput, read by
     * RudimentLoader and by updateRudimentDatabase.
     */
    private Rudiment mRudiment;

    /**
     * Null whenever the MediaPlayer back end is not loaded; created in onLoadFinished and set back
     * to null by releaseMediaPlayer.
     */
    private MediaPlayer mMediaPlayer;
    private ImageView mPlayButton;
    private View mProgressBar;

    /**
     * Assigned in onCreate after the database read; the focus listener and every play/stop path
     * use it.
     */
    private AudioManager mAudioManager;

    /**
     * Each case touches the MediaPlayer only when the native synth is not active; the
     * permanent-loss case is the only one that also stops synth playback.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        // Restores full volume in case a duck lowered it, and resumes a player
                        // left paused by a transient loss.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!JNIHandler.isActive() && mMediaPlayer != null) {
                                mMediaPlayer.setVolume(MAX_VOLUME, MAX_VOLUME);
                                mMediaPlayer.start();
                            }
                            mPlayButton.setImageResource(R.drawable.stop_button);
                            break;
                        // Ducks only when the notification stream volume is not zero.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (!JNIHandler.isActive() && mMediaPlayer != null
                                    && mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                                mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                            }
                            break;
                        // Pauses rather than releases, so the same player can resume on a later
                        // focus gain.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (!JNIHandler.isActive() && mMediaPlayer != null) {
                                mPlayButton.setImageResource(R.drawable.play_button);
                                mMediaPlayer.pause();
                            }
                            break;
                        // A permanent loss ends playback on whichever back end is active and frees
                        // the player.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (JNIHandler.isActive())
                                stopJNI();
                            else if (mMediaPlayer != null) {
                                mMediaPlayer.stop();
                                releaseMediaPlayer();
                            }
                            mPlayButton.setImageResource(R.drawable.play_button);
                            break;
                    }
                }
            };

    private EditText mTempoEditText;
    private EditText mLevelsEditText;
    private EditText mDurationEditText;
    private EditText mMinimumEditText;
    private EditText mMaximumEditText;
    private EditText mVariationEditText;
    private EditText mPlayForEditText;

    private TextView mTempoErrorTextView;
    private TextView mLevelsErrorTextView;
    private TextView mDurationErrorTextView;
    private TextView mMinimumErrorTextView;
    private TextView mMaximumErrorTextView;
    private TextView mVariationErrorTextView;
    private TextView mPlayForErrorTextView;

    private Switch mRestsSwitch;
    private Spinner mModeSpinner;

    private ImageView mFavoriteButton;

    /**
     * True only while the synth preference is on and native setup did not fail; onCreate resets it
     * to false on any setup error.
     */
    private boolean mUseSynth;

    /**
     * Mirrors the tempo field; the text watcher pushes typed values back into it so the buttons
     * step from the current value.
     */
    private CounterHandler mCounterHandler;

    private View mWatchButton;

    /**
     * Together with mOnTempoChanged, debounces restarts caused by tempo changes.
     */
    private Handler mTempoChangedHandler;
    private Runnable mOnTempoChanged;

    /**
     * Wires the views, reads the row and preferences, optionally prepares the synth, builds the
     * Rudiment and then installs the listeners. The tempo text watcher is added after the fields
     * are filled, so filling them does not schedule a restart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);

        getSupportActionBar().setElevation(0);

        mFavoriteButton = findViewById(R.id.subtitle_favorite_button);

        // set spinner
        mModeSpinner = findViewById(R.id.mode_spinner);
        setupSpinner();

        //set inputView
        mTempoEditText = findViewById(R.id.tempo_edit_text);
        mLevelsEditText = findViewById(R.id.levels_edit_text);
        mDurationEditText = findViewById(R.id.duration_edit_text);
        mMinimumEditText = findViewById(R.id.minimum_edit_text);
        mMaximumEditText = findViewById(R.id.maximum_edit_text);
        mVariationEditText = findViewById(R.id.variation_edit_text);
        mRestsSwitch = findViewById(R.id.rests_switch);
        mPlayForEditText = findViewById(R.id.playfor_edit_text);
        mPlayButton = findViewById(R.id.play_button);
        mProgressBar = findViewById(R.id.practice_progress_bar);

        // set textView
        mTempoErrorTextView = findViewById(R.id.tempo_error_text_view);
        mLevelsErrorTextView = findViewById(R.id.levels_error_text_view);
        mDurationErrorTextView = findViewById(R.id.duration_error_text_view);
        mMinimumErrorTextView = findViewById(R.id.minimum_error_text_view);
        mMaximumErrorTextView = findViewById(R.id.maximum_error_text_view);
        mVariationErrorTextView = findViewById(R.id.variation_error_text_view);
        mPlayForErrorTextView = findViewById(R.id.playfor_error_text_view);

        // set rudiment image and title
        int rudimentIndex = (int)ContentUris.parseId(getIntent().getData());
        int rudimentImage = RudimentContract.imageResources[rudimentIndex];
        int rudimentName = RudimentContract.nameResources[rudimentIndex];
        int rudimentMidi = RudimentContract.midiResources[rudimentIndex];

        ImageView rudimentImageView = findViewById(R.id.rudiment_image);
        rudimentImageView.setImageResource(rudimentImage);
        TextView rudimentNameTextView = findViewById(R.id.rudiment_name);
        rudimentNameTextView.setText(rudimentName);

        // read data from rudiment table
        Uri uri = ContentUris.withAppendedId(
                RudimentContract.RudimentEntry.CONTENT_URI, rudimentIndex);

        // The query result may be null; that case is handled by the check before the row is read.
        Cursor data = getContentResolver().query(uri, null, null, null, null);

        // read settings data
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Each preference falls back to a default held by Rudiment.
        int rest_duration = sharedPreferences.getInt(
                getString(R.string.settings_rest_duration_key),
                Rudiment.DEFAULT_REST_DURATION);
        int metronome_volume = sharedPreferences.getInt(
                getString(R.string.settings_metronome_volume_key),
                Rudiment.DEFAULT_METRONOME_VOLUME);
        int snare_volume = sharedPreferences.getInt(
                getString(R.string.settings_snare_volume_key),
                Rudiment.DEFAULT_SNARE_VOLUME);

        mUseSynth = sharedPreferences.getBoolean(getString(R.string.use_synth), USE_SYNTH_DEFAULT);

        // Setup runs only when the synth is wanted and not already active, so a later visit reuses
        // the running native handler.
        if(mUseSynth && !JNIHandler.isActive()){
            // copy the soundfont asset into app data
            try {
                // The whole asset is read into one buffer whose size comes from available().
                byte[] buffer;
                try (InputStream is = getAssets().open(SOUNDFONT_ASSET)) {
                    int size = is.available();
                    buffer = new byte[size];
                    is.read(buffer);
                }
                // The trailing slash matters because the soundfont path is built by concatenation
                // and the same directory string is passed to JNIHandler.init.
                String libdir = getFilesDir().getAbsolutePath() + "/";
                String soundfont = libdir + SOUNDFONT_FILE;
                try (FileOutputStream fos = openFileOutput(SOUNDFONT_FILE, Context.MODE_PRIVATE)) {
                    fos.write(buffer);
                }

                // point the timidity config at the copied soundfont
                String config = "soundfont \"" + soundfont + "\"\n";
                try (FileOutputStream fos = openFileOutput(TIMIDITY_CONFIG_FILE, Context.MODE_PRIVATE)) {
                    fos.write(config.getBytes());
                }
                // load timidity settings
                SettingsStorage.reloadSettings(this);
                // The helper library is loaded before loadLib loads the timidity library from the
                // app library directory.
                System.loadLibrary("timidityhelper");
                JNIHandler.loadLib(Globals.getLibDir(this) + "libtimidityplusplus.so");
                // initialize JNI handler
                JNIHandler.init(
                        libdir,
                        TIMIDITY_CONFIG_FILE,
                        SettingsStorage.channelMode,
                        SettingsStorage.defaultResamp,
                        SettingsStorage.bufferSize,
                        SettingsStorage.audioRate,
                        SettingsStorage.preserveSilence,
                        false,
                        SettingsStorage.freeInsts,
                        SettingsStorage.verbosity,
                        SettingsStorage.volume);

                // start MusicService
                Intent i = new Intent(this, MusicService.class);
                i.setData(ContentUris.withAppendedId(
                        RudimentContract.RudimentEntry.CONTENT_URI, rudimentIndex));
                startService(i);
            } catch (Throwable t) {
                Toast.makeText(this, R.string.synth_lib_error, Toast.LENGTH_LONG).show();
                mUseSynth = false;
            }
        }

        // setup rudiment
        int default_metronome_pitch = mUseSynth ? 30 : 31;
        int default_snare_pitch = mUseSynth ? 24:38;
        mRudiment = new Rudiment(this, rudimentMidi, rest_duration, metronome_volume, snare_volume,
                default_metronome_pitch, default_snare_pitch);

        // get data from rudiment table
        if (data != null && data.moveToFirst()) {
            // update favorite
            int favoriteInt = data.getInt(data.getColumnIndex("favorite"));
            if(favoriteInt == RudimentEntry.FAVORITE){
                mRudiment.setFavorite(true);
                mFavoriteButton.setImageResource(R.drawable.ic_yellow_star);
            }else{
                mRudiment.setFavorite(false);
                mFavoriteButton.setImageResource(R.drawable.ic_grey_star);
            }

            // update inputViews
            int rudimentMode = data.getInt(data.getColumnIndex("mode"));
            mRudiment.setMode(rudimentMode);

            int tempo = data.getInt(data.getColumnIndex("tempo"));
            mRudiment.setTempo(tempo);

            int levels = data.getInt(data.getColumnIndex("levels"));
            mRudiment.setLevels(levels);

            int duration = data.getInt(data.getColumnIndex("duration"));
            mRudiment.setDuration(duration);

            int minimum = data.getInt(data.getColumnIndex("minimum"));
            mRudiment.setMinimum(minimum);

            int maximum = data.getInt(data.getColumnIndex("maximum"));
            mRudiment.setMaximum(maximum);

            int variation = data.getInt(data.getColumnIndex("variation"));
            mRudiment.setVariation(variation);

            int rests = data.getInt(data.getColumnIndex("rests"));
            // The play-for group is shown or hidden here from the stored flag alone; the later
            // updateViewsOnModeSet call may hide it again for non-constant modes.
            if(rests == RudimentEntry.RESTS_ENABLED) {
                mRudiment.setRests(true);
                findViewById(R.id.playfor_view_set).setVisibility(View.VISIBLE);
            }else{
                mRudiment.setRests(false);
                findViewById(R.id.playfor_view_set).setVisibility(View.GONE);
            }

            int playFor = data.getInt(data.getColumnIndex("playfor"));
            mRudiment.setPlayFor(playFor);

            int offset = data.getInt(data.getColumnIndex("offset"));
            mRudiment.setOffset(offset);

            // set values once again to inputViews
            mTempoEditText.setText(String.valueOf(mRudiment.getTempo()));
            mLevelsEditText.setText(String.valueOf(mRudiment.getLevels()));
            mDurationEditText.setText(String.valueOf(mRudiment.getDuration()));
            mMinimumEditText.setText(String.valueOf(mRudiment.getMinimum()));
            mMaximumEditText.setText(String.valueOf(mRudiment.getMaximum()));
            mVariationEditText.setText(String.valueOf(mRudiment.getVariation()));
            mRestsSwitch.setChecked(mRudiment.getRests());
            mPlayForEditText.setText(String.valueOf(mRudiment.getPlayFor()));
            // The stored mode value is used directly as the spinner position, so mode values have
            // to match the order of R.array.mode_options.
            mModeSpinner.setSelection(mRudiment.getMode());
            // Changes views only when the Rudiment reports settingsChanged.
            updateViewsOnModeSet();
            data.close();
        }

        // set up audio service
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // set up practice play button
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMediaPlayerState(true);
            }
        });

        // Swaps the button background on press and release; returning false lets the click still
        // reach the click listener.
        mPlayButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN) :
                        findViewById(R.id.play_button_background_image_view)
                                .setBackgroundResource(R.drawable.play_button_background_light);
                        break;
                    case (MotionEvent.ACTION_UP) :
                        findViewById(R.id.play_button_background_image_view)
                                .setBackgroundResource(R.drawable.play_button_background);
                        break;
                }
                return false;
            }
        });

        // Set up CounterHandler for the tempo buttons
        mCounterHandler = new CounterHandler();
        mCounterHandler.setIncrementalView(findViewById(R.id.increase_tempo_button))
                .setDecrementalView(findViewById(R.id.decrease_tempo_button))
                .setStartNumber(mRudiment.getTempo())
                .setMinRange(MIN_TEMPO)
                .setMaxRange(MAX_TEMPO)
                .setIsCycle(COUNTER_CYCLE)
                .setCounterDelay(COUNTER_DELAY_MS)
                .setCounterStep(DELTA_TEMPO)
                .setListener(this)
                .initialize();

        // Restarts playback with the new tempo, but only if something is playing. With the synth
        // it sends the same broadcast as stopJNI and then takes the non-user path, which reaches
        // validation and reload. With the MediaPlayer, pausing first makes isPlaying false, so
        // updateMediaPlayerState skips its stop branch and regenerates; onLoadFinished then
        // releases the paused player.
        mOnTempoChanged = new Runnable() {
            @Override
            public void run() {
                if (JNIHandler.isActive()) {
                    Intent i = new Intent();
                    i.setAction("com.xperia64.timidityae.MusicService_RECEIVER");
                    i.putExtra("com.xperia64.timidityae.MusicService_CMD", 5);
                    sendBroadcast(i);
                    updateMediaPlayerState(false);
                }
                else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    updateMediaPlayerState(true);
                }
            }
        };
        mTempoChangedHandler = new Handler();

        /* mTempoEditText's text change listener*/
        mTempoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing before posting is the debounce: typing 1, 2, 0 quickly leaves a single
                // restart one second after the last key.
                mTempoChangedHandler.removeCallbacks(mOnTempoChanged);
                mTempoChangedHandler.postDelayed(mOnTempoChanged, TEMPO_UPDATE_DELAY_MS);

                String tempoString = mTempoEditText.getText().toString();
                // An empty field resets the counter to MIN_TEMPO while the field itself stays
                // empty.
                if(!TextUtils.isEmpty(tempoString)){
                    int tempoInt = Integer.parseInt(tempoString);
                    mCounterHandler.resetNumber(tempoInt);
                }else{
                    mCounterHandler.resetNumber(MIN_TEMPO);
                }
            }
        });

        /* mRestsSwitch's checked change listener*/
        mRestsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard();
                if(isChecked && mRudiment.getMode() == RudimentEntry.MODE_CONSTANT)
                    findViewById(R.id.playfor_view_set).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.playfor_view_set).setVisibility(View.GONE);
            }
        });

        // set onclick event for favorite button
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRudiment.getFavorite()){
                    mRudiment.setFavorite(false);
                    mFavoriteButton.setImageResource(R.drawable.ic_grey_star);
                }else{
                    mRudiment.setFavorite(true);
                    mFavoriteButton.setImageResource(R.drawable.ic_yellow_star);
                }
            }
        });
    }

    /**
     * Queues one fixed path, practice.mid in the app files directory, as the play list and
     * broadcasts command 0 with song number 0 to MusicService; the name returned by the loader is
     * not used here.
     */
    private void playJNI(){
        // start music
        ArrayList<String> list = new ArrayList<>();
        list.add(getFilesDir().getAbsolutePath() + "/practice.mid");
        Globals.plist = list;
        Intent i = new Intent();
        i.setAction("com.xperia64.timidityae.MusicService_RECEIVER");
        i.putExtra(
                "com.xperia64.timidityae.MusicService_CMD",
                0);
        i.putExtra("com.xperia64.timidityae.MusicService_SONGNUM", 0);
        sendBroadcast(i);
    }

    /**
     * Sends command 5 to the MusicService receiver; the tempo runnable sends the same broadcast.
     */
    private void stopJNI() {
        // stop music
        Intent i = new Intent();
        i.setAction("com.xperia64.timidityae.MusicService_RECEIVER");
        i.putExtra("com.xperia64.timidityae.MusicService_CMD", 5);
        sendBroadcast(i);
    }

    /**
     * Chooses one of three actions: a user press while the synth is active stops it, a playing
     * MediaPlayer is stopped and released, and anything else starts a fresh generation. Passing
     * false lets active synth playback skip the stop and restart with new settings.
     */
    public void updateMediaPlayerState(boolean userInitiated) {
        if (userInitiated && JNIHandler.isActive()) {
            stopJNI();
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            mPlayButton.setImageResource(R.drawable.play_button);
            setAllInputEnable(true);
        }
        else if (!mUseSynth && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            mPlayButton.setImageResource(R.drawable.play_button);
            releaseMediaPlayer();
            setAllInputEnable(true);
        }
        else{
            // On failure the error text views already show the reason and nothing else changes.
            if (!validateInput()) {
                return;
            }
            // Inputs stay locked during loading and playback; they are re-enabled when playback is
            // stopped, when the player fails to start, or by updateViewsOnModeSet.
            setAllInputEnable(false);

            setPlayButtonLoadingViews(true);

            // Saves the validated settings before the loader reads the same Rudiment.
            updateRudimentDatabase();
            // restartLoader, unlike initLoader, forces a new generation from the current settings
            // on every press.
            getLoaderManager().restartLoader(RUDIMENT_LOADER_ID, null, this);
        }
    }

    /**
     * The loader gets the activity's own Rudiment instance, not a copy made here.
     */
    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        return new RudimentLoader(this, mRudiment);
    }

    /**
     * Hides the spinner, then starts playback on the active back end once audio focus is granted.
     */
    @Override
    public void onLoadFinished(Loader<String> loader, String midiName) {
        setPlayButtonLoadingViews(false);

        // A null name means there is nothing to play; the method returns with the play button
        // visible again.
        if (midiName == null) {
            return;
        }

        // A player left paused by a tempo edit or a transient focus loss is let go before a new
        // one is made.
        if (!mUseSynth)
            releaseMediaPlayer();

        // Focus is requested for the music stream; if it is refused, only a toast is shown.
        if (mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (mUseSynth)
                playJNI();
            else {
                // The file is opened from the app's private files, and its descriptor is handed to
                // a new player that loops the pattern until stopped.
                try (FileInputStream fin = openFileInput(midiName)) {
                    FileDescriptor fd = fin.getFD();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(fd);
                    fin.close();
                    mMediaPlayer.setVolume(MAX_VOLUME, MAX_VOLUME);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (Exception e) {
                    // Nothing plays: the play icon stays and the inputs are unlocked again.
                    releaseMediaPlayer();
                    mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
                    setAllInputEnable(true);
                    return;
                }
            }

            // Reached only after playback started on either back end.
            mPlayButton.setImageResource(R.drawable.stop_button);
        }else{
            Toast.makeText(this, R.string.audio_not_granted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        // Nothing to do
    }

    /**
     * Writes only when settingsChanged is true, and only the columns the current mode uses plus
     * the mode itself; play-for is saved only with rests on, and an unknown mode writes nothing.
     */
    public void updateRudimentDatabase(){
        if(mRudiment.settingsChanged()) {
            /* update database with edit text input values */
            Uri uri = getIntent().getData();
            ContentValues values = new ContentValues();
            switch (mRudiment.getMode()) {
                case RudimentEntry.MODE_CONSTANT:
                    values.put("tempo", mRudiment.getTempo());
                    values.put("rests", mRudiment.getRestsInt());
                    if(mRudiment.getRests())
                        values.put("playfor", mRudiment.getPlayFor());
                    break;
                case RudimentEntry.MODE_STEPS:
                    values.put("levels", mRudiment.getLevels());
                    values.put("duration", mRudiment.getDuration());
                    values.put("minimum", mRudiment.getMinimum());
                    values.put("maximum", mRudiment.getMaximum());
                    values.put("rests", mRudiment.getRestsInt());
                    break;
                case RudimentEntry.MODE_UP_DOWN:
                    values.put("minimum", mRudiment.getMinimum());
                    values.put("maximum", mRudiment.getMaximum());
                    values.put("variation", mRudiment.getVariation());
                    break;
                default:
                    return;
            }
            values.put("mode", mRudiment.getMode());
            getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Writing the field triggers the tempo watcher, which updates the counter and schedules the
     * restart.
     */
    @Override
    public void onIncrement(View incrementalView, long number) {
        mTempoEditText.setText(String.valueOf(number));
    }

    @Override
    public void onDecrement(View decrementalView, long number) {
        mTempoEditText.setText(String.valueOf(number));
    }

    /**
     * With the synth it stops playback, gives up focus and stops MusicService on every call, even
     * when nothing is playing; a MediaPlayer, if present, is reset, released and nulled. It is
     * called on back, up navigation, destroy, permanent focus loss, before each new MediaPlayer
     * and from onStop for a paused player.
     */
    private void releaseMediaPlayer() {
        if(mUseSynth) {
            stopJNI();
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            Intent i = new Intent(this, MusicService.class);
            stopService(i);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }

    /**
     * Playback is stopped before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        releaseMediaPlayer();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            // The up button stops playback first, then navigates to the parent activity.
            case android.R.id.home:
                releaseMediaPlayer();
                NavUtils.navigateUpFromSameTask(PracticeActivity.this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the mode spinner from a string array and maps each chosen label back to a mode
     * constant.
     */
    private void setupSpinner(){
        ArrayAdapter modeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.mode_options, android.R.layout.simple_spinner_item);
        modeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item_mode);
        mModeSpinner.setAdapter(modeSpinnerAdapter);

        // Hides the keyboard on touch; returning false lets the spinner still open.
        mModeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        mModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // set the rudiment mode from the selected item
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is compared with three resource strings; a label matching none leaves
                // the mode unchanged, though the views are still refreshed.
                String selection = (String) parent.getItemAtPosition(position);

                if (!TextUtils.isEmpty(selection)) {
                    // check which type is selected and do the job
                    if(selection.equals(getString(R.string.constant)))
                        mRudiment.setMode(RudimentEntry.MODE_CONSTANT);
                    else if(selection.equals(getString(R.string.steps)))
                        mRudiment.setMode(RudimentEntry.MODE_STEPS);
                    else if(selection.equals(getString(R.string.up_down)))
                        mRudiment.setMode(RudimentEntry.MODE_UP_DOWN);
                    updateViewsOnModeSet();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Acts only when settingsChanged is true: it unlocks the inputs, resets the play icon and
     * shows the field groups of the current mode. In constant mode play-for is made visible only
     * when rests are checked and is otherwise left as it was.
     */
    private void updateViewsOnModeSet(){
        if(mRudiment.settingsChanged()){
            // reset play button
            setAllInputEnable(true);
            mPlayButton.setImageResource(R.drawable.play_button);

            switch (mRudiment.getMode()){
                case RudimentEntry.MODE_CONSTANT:
                    findViewById(R.id.tempo_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.levels_view_set).setVisibility(View.GONE);
                    findViewById(R.id.duration_view_set).setVisibility(View.GONE);
                    findViewById(R.id.minimum_view_set).setVisibility(View.GONE);
                    findViewById(R.id.maximum_view_set).setVisibility(View.GONE);
                    findViewById(R.id.variation_view_set).setVisibility(View.GONE);
                    findViewById(R.id.rests_view_set).setVisibility(View.VISIBLE);
                    if(mRestsSwitch.isChecked())
                        findViewById(R.id.playfor_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.increase_tempo_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.decrease_tempo_button).setVisibility(View.VISIBLE);
                    break;

                case RudimentEntry.MODE_STEPS:
                    findViewById(R.id.tempo_view_set).setVisibility(View.GONE);
                    findViewById(R.id.levels_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.duration_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.minimum_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.maximum_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.variation_view_set).setVisibility(View.GONE);
                    findViewById(R.id.rests_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.playfor_view_set).setVisibility(View.GONE);
                    findViewById(R.id.increase_tempo_button).setVisibility(View.GONE);
                    findViewById(R.id.decrease_tempo_button).setVisibility(View.GONE);
                    break;

                case RudimentEntry.MODE_UP_DOWN:
                    findViewById(R.id.tempo_view_set).setVisibility(View.GONE);
                    findViewById(R.id.levels_view_set).setVisibility(View.GONE);
                    findViewById(R.id.duration_view_set).setVisibility(View.GONE);
                    findViewById(R.id.minimum_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.maximum_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.variation_view_set).setVisibility(View.VISIBLE);
                    findViewById(R.id.rests_view_set).setVisibility(View.GONE);
                    findViewById(R.id.playfor_view_set).setVisibility(View.GONE);
                    findViewById(R.id.increase_tempo_button).setVisibility(View.GONE);
                    findViewById(R.id.decrease_tempo_button).setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Only a MediaPlayer that exists but is not playing, such as one paused by focus loss or a
     * tempo edit, is released here. The favorite flag is written on every stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!mUseSynth && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            releaseMediaPlayer();
        }

        // update favorite state
        Uri uri = getIntent().getData();
        ContentValues values = new ContentValues();
        values.put("favorite", mRudiment.getFavoriteInt());
        getContentResolver().update(uri, values, null, null);
    }

    /**
     * Frees whatever back end is still loaded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
    }

    /**
     * Locks or unlocks the mode and value inputs; the play and favorite buttons are not affected.
     */
    private void setAllInputEnable(boolean bool){
        mModeSpinner.setEnabled(bool);
        mTempoEditText.setEnabled(bool);
        mLevelsEditText.setEnabled(bool);
        mDurationEditText.setEnabled(bool);
        mMinimumEditText.setEnabled(bool);
        mMaximumEditText.setEnabled(bool);
        mVariationEditText.setEnabled(bool);
        mRestsSwitch.setEnabled(bool);
        mPlayForEditText.setEnabled(bool);
    }

    /**
     * Checks only the fields of the current mode and updates the Rudiment only when all of them
     * pass, returning false on any error. Every field of the mode is checked before the null test,
     * so every error message is refreshed at once. Constant mode also sets levels to 1, steps mode
     * copies the rests switch, up/down leaves rests alone, and an unknown mode returns false.
     */
    private boolean validateInput(){

        Integer tempo = null;
        Integer levels = null;
        Integer duration = null;
        Integer minimum = null;
        Integer maximum = null;
        Integer variation = null;
        boolean rests = mRestsSwitch.isChecked();
        Integer playFor = null;

        switch (mRudiment.getMode()){
            case RudimentEntry.MODE_CONSTANT:
                tempo = validateIntEditText(mTempoEditText, mTempoErrorTextView, MIN_TEMPO, MAX_TEMPO);
                if (rests) {
                    playFor = validateIntEditText(mPlayForEditText, mPlayForErrorTextView, MIN_PLAYFOR, MAX_PLAYFOR);
                }
                if (tempo == null || (rests && playFor == null)) {
                    return false;
                }
                mRudiment.setMode(RudimentEntry.MODE_CONSTANT);
                mRudiment.setTempo(tempo);
                mRudiment.setLevels(1);
                if(rests) {
                    mRudiment.setRests(true);
                    mRudiment.setPlayFor(playFor);
                }else{
                    mRudiment.setRests(false);
                }
                return true;

            case RudimentEntry.MODE_STEPS:
                levels = validateIntEditText(mLevelsEditText, mLevelsErrorTextView, MIN_LEVELS, MAX_LEVELS);
                duration = validateIntEditText(mDurationEditText, mDurationErrorTextView, MIN_DURATION, MAX_DURATION);
                minimum = validateIntEditText(mMinimumEditText, mMinimumErrorTextView, MIN_MINIMUM, MAX_MINIMUM);
                maximum = validateIntEditText(mMaximumEditText, mMaximumErrorTextView, MIN_MAXIMUM, MAX_MAXIMUM);
                if (levels == null || duration == null || minimum == null || maximum == null) {
                    return false;
                }
                mRudiment.setMode(RudimentEntry.MODE_STEPS);
                mRudiment.setLevels(levels);
                mRudiment.setDuration(duration);
                mRudiment.setMinimum(minimum);
                mRudiment.setMaximum(maximum);
                mRudiment.setRests(rests);
                return true;

            case RudimentEntry.MODE_UP_DOWN:
                minimum = validateIntEditText(mMinimumEditText, mMinimumErrorTextView, MIN_MINIMUM, MAX_MINIMUM);
                maximum = validateIntEditText(mMaximumEditText, mMaximumErrorTextView, MIN_MAXIMUM, MAX_MAXIMUM);
                variation = validateIntEditText(mVariationEditText, mVariationErrorTextView, MIN_VARIATION, MAX_VARIATION);

                if (minimum == null || maximum == null || variation == null) {
                    return false;
                }
                mRudiment.setMode(RudimentEntry.MODE_UP_DOWN);
                mRudiment.setMinimum(minimum);
                mRudiment.setMaximum(maximum);
                mRudiment.setVariation(variation);
                return true;
        }

        return false;
    }

    /**
     * Returns the parsed value when it lies within the inclusive range, otherwise null with the
     * reason shown in the given view. With tempo bounds 40 and 250, 39 gives the under-value
     * message naming 40, 251 gives the over-value message naming 250, and 40 or 250 pass and clear
     * the message.
     */
    private Integer validateIntEditText(EditText editText, TextView textView, int minValue, int maxValue) {
        String inputString = editText.getText().toString();
        if (TextUtils.isEmpty(inputString)) {
            textView.setText(R.string.empty_error);
            return null;
        }

        int inputInteger = Integer.parseInt(inputString);

        if (inputInteger < minValue) {
            textView.setText(getString(R.string.under_value_error, minValue));
            return null;
        }

        if (inputInteger > maxValue) {
            textView.setText(getString(R.string.over_value_error, maxValue));
            return null;
        }

        textView.setText(R.string.empty_string);
        return inputInteger;
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    private void hideKeyboard(){
        if(getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    /**
     * Shows either the play button or the progress bar, never both.
     */
    private void setPlayButtonLoadingViews(boolean isLoading) {
        if (isLoading) {
            mPlayButton.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            mPlayButton.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
