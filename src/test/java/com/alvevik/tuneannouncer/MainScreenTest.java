/*
 * Launches the main activity and checks the free build's screen: the two button labels, a
 * preference list with at least one row, four pro settings disabled with the pro-feature summary,
 * four free settings enabled, and an AdView as the first child of the ad layout.
 */
package com.alvevik.tuneannouncer;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void startShowsButtonsSettingsWithProLockedAndAd() {
        TuneAnnouncerApp app = Robolectric.setupActivity(TuneAnnouncerApp.class);
        // Idling lets the preference fragment build its list rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.test_button), ((Button) app.findViewById(R.id.testButton)).getText());
        assertEquals(app.getString(R.string.reset_button), ((Button) app.findViewById(R.id.resetButton)).getText());

        PreferenceFragment prefs = (PreferenceFragment) app.getFragmentManager().findFragmentById(R.id.fragment_prefs);
        assertTrue(prefs.getListView().getChildCount() > 0);
        String proFeature = app.getString(R.string.pro_feature);
        for (String pro : new String[]{"ta.pro.text", "ta.exceptions", "ta.speak_at_end", "ta.enabled.pop.prefer.peek"}) {
            Preference preference = prefs.findPreference(pro);
            assertFalse(pro, preference.isEnabled());
            // A two-state preference shows its off-summary while unchecked, so that is where the
            // pro notice must appear; other preferences use the plain summary.
            assertEquals(pro, proFeature, preference instanceof TwoStatePreference
                    ? ((TwoStatePreference) preference).getSummaryOff() : preference.getSummary());
        }
        for (String free : new String[]{"ta.enabled", "ta.enabled.pop", "ta.location.pop", "ta.enabled.pop.large"}) {
            assertTrue(free, prefs.findPreference(free).isEnabled());
        }

        LinearLayout adLayout = app.findViewById(R.id.adLayout);
        assertTrue(adLayout.getChildAt(0) instanceof AdView);
    }
}
