/*
 * Base activity shared by the app builds. On creation it migrates stored preferences from older
 * versions, shows the main layout, checks for text-to-speech data, seeds default substitutions on
 * first run and asks for storage permission, recording the outcome in the download-art preference.
 * Subclasses supply only the service class. startActivityForResult is overridden to post on the
 * activity's Handler when no activity matches, so the handler must be created in onCreate before
 * checkTtsData runs.
 */
package com.alvevik.tuneannouncerlib;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech.Engine;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.alvevik.tuneannouncer.Substitution;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

public abstract class AbstractTuneAnnouncerApp
        extends AppCompatActivity {
    /**
     * Created in onCreate and used only by the startActivityForResult fallback.
     */
    private Handler handler;
    protected abstract Class<?> getServiceClass();

    /**
     * Seeds the default substitutions when overwrite is true or the has-run flag is unset, and
     * then, on every call, drops the two tasker keys.
     */
    private void initDefaults(final boolean overwrite) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        boolean hasRun = sharedPreferences.getBoolean("ta.has.run",
                false);
        // The has-run flag is written in the same edit as the substitutions, so if serialization
        // fails the flag is still applied and later launches without overwrite skip seeding.
        if (overwrite || (!hasRun)) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ta.has.run", true);
            // Paired by index with the with array, so both arrays need the same length; the search
            // strings use regular-expression syntax, e.g. vs\.{0,1} matches "vs" with or without a
            // trailing dot.
            String[] replace = {"vs\\.{0,1}", "ft\\.{0,1}|feat\\.{0,1}", "rmx", " & ", "vol\\.{0,1}"};
            String[] with = {"versus", "featuring", "remix", " and ", "volume"};
            // The TreeSet sorts by search string, and a repeated search string would keep only its
            // first replacement.
            TreeSet<Substitution> allUserSubs = new TreeSet<Substitution>();
            for (int i = 0; i < replace.length; i++) {
                allUserSubs.add(new Substitution(replace[i], with[i]));
            }
            try {
                editor.putString("ta.subs",
                        SerializationUtil.serialize(allUserSubs));
            } catch (IOException e) {
                Log.w("TuneAnnouncer", "Cannot serialise substitutions " + e.getMessage()
                );
                e.printStackTrace();
            }

            editor.apply();
        }
        // A separate editor, so the tasker keys are removed even when the defaults were not
        // reseeded.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ta.enabled.tasker");
        editor.remove("ta.enabled.pop.tasker");
        editor.apply();

    }


    /**
     * Resets the stored values that the settings widgets don't cover.
     */
    void resetPropertiesNoConfirm(final boolean overwrite) {
        initDefaults(overwrite);
    }

    /**
     * Rewrites preference types when the stored version is below 52; otherwise it only records the
     * running version code.
     */
    private void upgradePreferences() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The stored version is 0 when it was never saved, so a fresh install also takes the
        // migration branch.
        int lastVersion = prefs.getInt("ta.version", 0);
        int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("TuneAnnouncer", "Exception getting the app version " + e.getMessage());
            // Falls back to 52, the migration threshold, so a version is still written.
            version = 52;
        }

        if (lastVersion < 52) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.remove("ta.enabled.slider.volume.music");
            edit.remove("ta.enabled.slider.volume.speech");
            int oldAudioStream = 1;
            int oldLocation = 1;
            // Int values are read and rewritten as strings under the same keys, e.g. an int 3 for
            // ta.audio_stream becomes "3". If a key already holds a non-int, getInt throws, and
            // the values from that read onward keep their default of 1.
            try {
                oldAudioStream = prefs.getInt("ta.audio_stream", AudioManager
                        .STREAM_MUSIC);
                oldLocation =
                        prefs.getInt("ta.location.pop", 1);
            } catch (ClassCastException cce) {
                //never mind
            }
            edit.remove("ta.audio_stream");
            edit.putString("ta.audio_stream",
                    String.valueOf(oldAudioStream));
            edit.remove("ta.location.pop");
            edit.putString("ta.location.pop",
                    String.valueOf(oldLocation));
            edit.putInt("ta.version", version);
            edit.apply();
        } else if (lastVersion != version && version != 0) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("ta.version", version);
            edit.apply();

        }

    }

    /**
     * On Honeycomb and later this opens the default preferences file by name in multi-process
     * mode, so values written by another process are reloaded; older releases use the default
     * preferences directly.
     */
    final SharedPreferences getPreferences() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return PreferenceManager.getDefaultSharedPreferences(this);
        } else {
            return getSharedPreferences(getPackageName() + "_preferences",
                    MODE_MULTI_PROCESS);
        }
    }

    /**
     * Asks the text-to-speech engine to check its data with request code 1; the request goes
     * through the overridden startActivityForResult below.
     */
    private void checkTtsData() {
        final Intent intent = new Intent();
        intent.setAction(Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(intent, 1);
    }

    /**
     * Runs again on every resume and replaces the click listeners of the test and reset buttons.
     */
    public void setupButtons() {
        final Button b = findViewById(R.id.testButton);
        b.setOnClickListener(new TestPlaybackClickListener(this));
        final Button resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new ResetButtonListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Migration runs before the base class is created and before initDefaults reads the
        // has-run flag.
        upgradePreferences();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must exist before checkTtsData, whose start request may fall back to posting on this
        // handler.
        handler = new Handler();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        checkTtsData();
        initDefaults(false);
        // Without write-storage permission, art download is switched off now and turned back on
        // only if onRequestPermissionsResult sees a grant for request 109.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = permission == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    109);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string.download_art), false).apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 109 matches the request made in onCreate; results with other codes are only passed to
        // super.
        if (requestCode == 109) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(getString(R.string.download_art), true).apply();

            } else {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(getString(R.string.download_art), false).apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupButtons();
    }


    @Override
    public void startActivityForResult(final Intent intent, final int code) {
        // MATCH_DEFAULT_ONLY limits the check to activities that accept an implicit start; a null
        // or empty list takes the fallback.
        final PackageManager pm = getApplicationContext().getPackageManager();
        final List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((resolvedActivities != null) && (resolvedActivities.size() > 0)) {
            super.startActivityForResult(intent, code);
        } else {
            // No activity can handle the intent: post it to the handler instead
            handler.post(new ActivityResultRunnable(this, code, intent));
        }
    }
}
