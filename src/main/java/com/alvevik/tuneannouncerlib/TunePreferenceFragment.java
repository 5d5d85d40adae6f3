/*
 * Shows the app's settings screen, built from a preference XML, and keeps its summaries, enabled
 * states and switches in step with the stored values. While resumed it listens to the shared
 * preference file and to broadcasts with the action TuneAnnouncer; onResume registers both and
 * onPause removes both, so those calls must stay paired. onSharedPreferenceChanged routes each
 * change by key to refresh a summary, undo a disallowed choice, or tell the service to show or
 * hide its notification. Summaries set on preference objects only appear after the list adapters
 * redraw, so most paths end in notifyPreferenceListChanged or notifyScreenTree. Subclasses report
 * whether the pro version is active and refresh the service state after summaries are updated.
 */
package com.alvevik.tuneannouncerlib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import net.jayschwa.android.preference.SliderPreference;

public abstract class TunePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created once in onCreate, then registered on each resume and unregistered on each pause.
     */
    private BroadcastReceiver receiver;

    /**
     * Redraws only the root list; nested PreferenceScreens need notifyScreenTree.
     */
    private void notifyPreferenceListChanged() {
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    /**
     * Replaces the first '#' in the app_version string with versionName, so "Version #" and "2.1"
     * give "Version 2.1". If there is no '#', indexOf returns -1 and replace throws
     * StringIndexOutOfBoundsException.
     */
    private String getVersionSummary() {
        String version = getString(R.string.versionName);
        StringBuilder buffer = new StringBuilder(getString(R.string.app_version));
        int point = buffer.indexOf("#");
        buffer.replace(point, point+1, version);
        return buffer.toString();
    }

    protected abstract boolean isProVersion();

    /**
     * Opens the default preference file (package name plus _preferences) with MODE_MULTI_PROCESS,
     * so values written from another process of the app are reloaded when this is called.
     */
    private SharedPreferences getAppPreferences() {
        return getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Rebuilds summaries, enabled states and the main switches from the stored values. onResume
     * calls it because changes made while paused were not heard by the listener.
     */
    protected void updateSummaries() {
        ListPreference lp = (ListPreference) findPreference("ta.location.pop");
        lp.setSummary(lp.getEntry());

        lp = (ListPreference) findPreference("ta.audio_stream");
        lp.setSummary(lp.getEntry());

        SharedPreferences prefs = getAppPreferences();

        Preference preference = findPreference("ta.pref.screen.art");
        // The permission is checked again on every resume, so granting it elsewhere takes effect
        // the next time this screen appears.
        boolean haveStoragePermission = ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Without storage write permission, the summary explains that art cannot be downloaded
        // instead of showing the download setting.
        if (haveStoragePermission)
            preference.setSummary(getString(prefs.getBoolean("ta.download.network", false) ? R.string.pref_summary_art_enabled : R.string.pref_summary_art_disabled));
        else
            preference.setSummary(R.string.no_art_download);

        // All three calls are needed together so the entry both ignores taps and looks greyed out.
        preference.setSelectable(haveStoragePermission);
        preference.setEnabled(haveStoragePermission);
        preference.setShouldDisableView(!haveStoragePermission);

        findPreference("ta.pro.text").setSummary(prefs.getString("ta.pro.text", getString(R.string.text_pro_speech)));
        // Album phrases fall back to a summary string when the stored text is empty, while the
        // plain phrases show the stored text or their own default.
        updateTextSummary(prefs, "ta.pro.text.album", R.string.prefs_summary_speech_album);
        findPreference("ta.pro.text.end").setSummary(prefs.getString("ta.pro.text.end", getString(R.string.text_pro_speech_end)));
        updateTextSummary(prefs, "ta.pro.text.album.end", R.string.prefs_summary_speech_album);

        findPreference("ta.enabled.slider.volume.speech").setSummary("");

        // Version
        Preference pref = findPreference("version");
        pref.setTitle(getVersionSummary());
        // Syncs the two main switches with the stored values in case these changed while the
        // screen was paused.
        setMainSwitches(prefs.getBoolean("ta.enabled", false),
                prefs.getBoolean("ta.enabled.pop", false));
    }

    /**
     * Sets each widget back to its default. The framework preference setters also store their
     * values, so the stored defaults and the widgets agree. ResetConfirmListener calls this after
     * the activity has reset its properties.
     */
    public void resetToDefaults() {
        ((TwoStatePreference)findPreference("ta.enabled")).setChecked(false);
        ((TwoStatePreference)findPreference("ta.enabled.notification")).setChecked(true);

        ((TwoStatePreference)findPreference("ta.enabled.pop")).setChecked(false);
        ((TwoStatePreference)findPreference("ta.enabled.pop.prefer.peek")).setChecked(false);
        ((TwoStatePreference)findPreference("ta.enabled.pop.twice")).setChecked(false);
        ((TwoStatePreference)findPreference("ta.enabled.pop.large")).setChecked(true);

        ((TwoStatePreference)findPreference("ta.enabled.force.english")).setChecked(false);

        ((TwoStatePreference)findPreference("ta.remove_brackets")).setChecked(false);

        ((TwoStatePreference)findPreference("ta.speak_at_start")).setChecked(true);
        ((TwoStatePreference)findPreference("ta.speak_at_end")).setChecked(false);
        ((TwoStatePreference)findPreference("ta.speak_after_pause")).setChecked(true);
        ((TwoStatePreference)findPreference("ta.toast_after_pause")).setChecked(true);

        ((TwoStatePreference)findPreference("ta.speech_network")).setChecked(false);
        ((TwoStatePreference)findPreference("ta.speech_network_wifi")).setChecked(true);

        ((TwoStatePreference)findPreference("ta.download.network")).setChecked(false);
        ((TwoStatePreference)findPreference("ta.download.network.wifi")).setChecked(true);

        ((SliderPreference)findPreference("ta.enabled.slider.volume.speech")).setValue(0.5f);
        ((SliderPreference)findPreference("ta.enabled.slider.volume.music")).setValue(1.0f);

        ((EditTextPreference)findPreference("ta.ignore.text")).setText(getString(R.string.text_ignore));
        ((EditTextPreference)findPreference("ta.pro.text")).setText(getString(R.string.text_pro_speech));
        ((EditTextPreference)findPreference("ta.pro.text.album")).setText(getString(R.string.text_pro_speech_album));
        ((EditTextPreference)findPreference("ta.pro.text.end")).setText(getString(R.string.text_pro_speech_end));
        ((EditTextPreference)findPreference("ta.pro.text.album.end")).setText(getString(R.string.text_pro_speech_album_end));

        ((ListPreference)findPreference("ta.location.pop")).setValue("17");
        ((ListPreference)findPreference("ta.audio_stream")).setValue("3");

        // Redraws the root list so the new values show.
        notifyPreferenceListChanged();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection deprecation
        addPreferencesFromResource(R.xml.preference);

        // The receiver lives as long as the fragment, but it is registered only between onResume
        // and onPause.
        receiver = new SettingsReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both listeners are removed while paused. unregisterReceiver throws
        // IllegalArgumentException for an unregistered receiver, which is avoided because onResume
        // always runs before onPause.
        getAppPreferences().unregisterOnSharedPreferenceChangeListener(this);
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getAppPreferences().registerOnSharedPreferenceChangeListener(this);
        // Summaries are refreshed before refreshServiceState, as the subclass contract states, and
        // the receiver is registered last.
        updateSummaries();
        refreshServiceState();
        getActivity().registerReceiver(receiver, new IntentFilter("TuneAnnouncer"));
    }

    /**
     * Called from onResume after the summaries have been updated.
     */
    protected abstract void refreshServiceState();

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Peek is refused below Lollipop or without pro: the box is unchecked again and a toast
        // names the reason. Unchecking stores the value and re-enters this method with the same
        // key; isChecked is then false, so the loop stops.
        if (key.equals("ta.enabled.pop.prefer.peek") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !isProVersion())) {
            // No peeking support before Lollipop
            // No peeking support for freemium users
            CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference(key);
            if (checkboxPref.isChecked()) {
                checkboxPref.setChecked(false);
                Toast.makeText(checkboxPref.getContext(), isProVersion() ? R.string.no_peek : R.string.pro_feature, Toast.LENGTH_LONG).show();
            }
        } else if (key.equals("ta.location.pop") || key.equals("ta.audio_stream")) {
            ListPreference lp = (ListPreference) findPreference(key);
            lp.setSummary(lp.getEntry());
        } else if (key.equals("ta.download.network")) {
            // The art entry may sit on a nested screen, so every screen in the tree is redrawn
            // rather than only the root.
            boolean enabled = sharedPreferences.getBoolean(key, false);
                findPreference("ta.pref.screen.art").setSummary(getString(enabled ? R.string.pref_summary_art_enabled : R.string.pref_summary_art_disabled));
            notifyScreenTree(getPreferenceScreen());
        } else if (key.equals("ta.pro.text")) {
            // Update the summary
            findPreference(key).setSummary(sharedPreferences.getString(key, getString(R.string.text_pro_speech)));
            notifyPreferenceListChanged();
        } else if (key.equals("ta.pro.text.album")) {
            // Update the summary
            updateTextSummary(sharedPreferences, "ta.pro.text.album", R.string.prefs_summary_speech_album);
        } else if (key.equals("ta.pro.text.end")) {
            // Update the summary
            findPreference(key).setSummary(sharedPreferences.getString(key, getString(R.string.text_pro_speech_end)));
            notifyPreferenceListChanged();
        } else if (key.equals("ta.pro.text.album.end")) {
            // Update the summary
            updateTextSummary(sharedPreferences, "ta.pro.text.album.end", R.string.prefs_summary_speech_album);
        } else if (key.equals("ta.enabled.scrobble")) {
            // This branch only logs the chosen values and redraws the list.
            Log.i("TuneAnnouncer", "Values are " + ((MultiSelectListPreference)findPreference(key)).getValues());
            notifyPreferenceListChanged();
        } else if ("ta.enabled".equals(key)) {
            notifyPreferenceListChanged();
        } else if (key.equals("ta.enabled.notification")) {
            // Sends the switch's new state to the service as the boolean extra show with action
            // Toggle_notification; startService delivers it to the running service or starts the
            // service first.
            SwitchPreference pref = (SwitchPreference) findPreference("ta.enabled.notification");
            // Tell the service to show or hide its notification
            Context ctx = getActivity().getApplicationContext();
            Intent toggle = new Intent(ctx, ((AbstractTuneAnnouncerApp)getActivity()).getServiceClass());
            toggle.setAction("Toggle_notification");
            toggle.putExtra("show", pref.isChecked());
            ctx.startService(toggle);
        }
    }

    /**
     * Redraws the given screen, then recurses depth first into each direct child that is itself a
     * PreferenceScreen.
     */
    private void notifyScreenTree(PreferenceScreen root) {

        ((BaseAdapter)root.getRootAdapter()).notifyDataSetChanged();

        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference preference = root.getPreference(i);
            if (preference instanceof PreferenceScreen)
                notifyScreenTree((PreferenceScreen) preference);
        }
    }

    /**
     * A missing key reads as "", so both a missing and an empty value show the fallback string.
     */
    private void updateTextSummary(SharedPreferences sharedPreferences, String key, int defaultString) {
        Preference pref = findPreference(key);
        String albumString = sharedPreferences.getString(key, "");
        pref.setSummary("".equals(albumString) ? getString(defaultString) : albumString);
        notifyPreferenceListChanged();
    }

    /**
     * Package-private so code in this package can set the two main switches directly;
     * updateSummaries calls it with the stored values.
     */
    void setMainSwitches(boolean receiveState, boolean popState) {
        ((SwitchPreference)findPreference("ta.enabled")).setChecked(receiveState);
        ((SwitchPreference)findPreference("ta.enabled.pop")).setChecked(popState);
    }
}
