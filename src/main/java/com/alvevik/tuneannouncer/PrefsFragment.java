/*
 * Settings screen for the free build. Each refresh unlocks three pop-up preferences and locks
 * every listed pro preference, marking it with the pro-feature summary. isProVersion reports false
 * to the library fragment.
 */
package com.alvevik.tuneannouncer;

import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.alvevik.tuneannouncerlib.TunePreferenceFragment;

public class PrefsFragment
        extends TunePreferenceFragment
{
    @Override
    protected void refreshServiceState() {
        enablePreference("ta.enabled.pop.large");
        enablePreference("ta.enabled.pop.twice");
        enablePreference("ta.location.pop");

        // The second argument is the checked state a locked two-state preference shows;
        // notification, toast-after-pause and speak-after-pause appear ticked, while the rest
        // appear unticked.
        disableProPreference("ta.enabled.notification", true);
        disableProPreference("ta.pro.text", false);
        disableProPreference("ta.pro.text.album", false);
        disableProPreference("ta.ignore.text", false);
        disableProPreference("ta.speak_at_end", false);
        disableProPreference("ta.toast_after_pause", true);
        disableProPreference("ta.speak_after_pause", true);
        disableProPreference("ta.speech_network", false);
        disableProPreference("ta.enabled.force.english", false);
        disableProPreference("ta.word_subs", false);
        disableProPreference("ta.exceptions", false);
        disableProPreference("ta.enabled.pop.prefer.peek", false);
    }

    /**
     * Disables the preference with this key and makes it unselectable; findPreference's result is
     * used directly, so the key must exist. Two-state preferences show the pro summary in both
     * states, and others get a single summary.
     */
    private void disableProPreference(String key, boolean value) {
        Preference preference = findPreference(key);
        preference.setEnabled(false);
        preference.setSelectable(false);
        preference.setDefaultValue(false);
        if (preference instanceof TwoStatePreference) {
            TwoStatePreference twoStatePreference = (TwoStatePreference) preference;
            twoStatePreference.setChecked(value);
            twoStatePreference.setSummaryOff(R.string.pro_feature);
            twoStatePreference.setSummaryOn(R.string.pro_feature);
        } else {
            preference.setSummary(R.string.pro_feature);
        }
    }

    private void enablePreference(String key) {
        Preference preference = findPreference(key);
        // Removing the dependency stops another preference's value from disabling this one again.
        preference.setDependency(null);
        preference.setEnabled(true);
        preference.setSelectable(true);
    }

    @Override
    protected boolean isProVersion() {
        return false;
    }
}
