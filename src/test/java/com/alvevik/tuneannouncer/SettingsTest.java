/*
 * Robolectric tests of the settings screen (TuneAnnouncerApp, started through Host.startScreen)
 * and of what it writes to shared preferences. They cover what the first start converts and
 * stores, the storage permission request and its result, list and text summaries, the free edition
 * refusing peek, the reset dialog, and a broadcast that sets the main switches. Results are read
 * back through Host.preferences. Stored substitutions are flattened to text by substitutions() so
 * that a whole list can be compared in one assertion.
 */
package com.alvevik.tuneannouncer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.alvevik.tuneannouncerlib.SerializationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.TreeSet;

import static com.alvevik.tuneannouncer.Host.app;
import static com.alvevik.tuneannouncer.Host.preferences;
import static com.alvevik.tuneannouncer.Host.startScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Written as substitutions() renders them: "replace|with" pairs joined by ", ". The replace
     * side is a regular expression; the first pair replaces " & " with " and ", spaces included,
     * and "ft\.{0,1}|feat\.{0,1}" matches "ft", "ft.", "feat" or "feat.".
     */
    private static final String DEFAULT_SUBSTITUTIONS = " & | and , ft\\.{0,1}|feat\\.{0,1}|featuring, rmx|remix, vol\\.{0,1}|volume, vs\\.{0,1}|versus";

    @Test
    public void firstStartConvertsOldValuesStoresSubstitutionsAndAsksForStorage() throws Exception {
        // These two keys are stored as ints before the first start, and the assertions below read
        // them back as the strings "5" and "49", so the first start rewrites their type.
        preferences().edit().putInt("ta.audio_stream", 5).putInt("ta.location.pop", 49).commit();
        TuneAnnouncerApp screen = startScreen();

        assertEquals("5", preferences().getString("ta.audio_stream", null));
        assertEquals("49", preferences().getString("ta.location.pop", null));
        // The stored version becomes 52;
        // installAtVersion52IsNotConvertedAgainAndSubstitutionsNotRewritten shows that an install
        // already at 52 keeps its values.
        assertEquals(52, preferences().getInt("ta.version", 0));
        assertEquals(DEFAULT_SUBSTITUTIONS, substitutions());
        // The first start asks for storage with request code 109, and the same code is fed back
        // below.
        assertEquals(109, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // A granted result turns art download on. Each getBoolean default is the opposite of the
        // expected value, so a missing key would fail the check.
        screen.onRequestPermissionsResult(109, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(preferences().getBoolean(screen.getString(R.string.download_art), false));
        // A later denied result turns art download off again and shows the storage-denied toast.
        screen.onRequestPermissionsResult(109, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(preferences().getBoolean(screen.getString(R.string.download_art), true));
        assertEquals(screen.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsListShowsChoicesArtTextsAndVersion() {
        PreferenceFragment settings = settings(startScreen());
        // With the default value the summary is the chosen entry's text, and after setValue("49")
        // it changes to "Top", so the summary follows the value.
        ListPreference position = (ListPreference) settings.findPreference("ta.location.pop");
        assertEquals("Horizontally centred", position.getSummary());
        position.setValue("49");
        assertEquals("Top", position.getSummary());
        // The default channel shows "Music"; value "4" (AudioManager.STREAM_ALARM) shows "Alarm".
        ListPreference channel = (ListPreference) settings.findPreference("ta.audio_stream");
        assertEquals("Music", channel.getSummary());
        channel.setValue("4");
        assertEquals("Alarm", channel.getSummary());

        Preference art = settings.findPreference("ta.pref.screen.art");
        // Without storage permission the art screen is disabled and its summary says no art can be
        // downloaded.
        assertFalse(art.isEnabled());
        assertEquals(app().getString(R.string.no_art_download), art.getSummary());

        // A text preference's summary is its stored text, while the album text shows the fallback
        // summary resource.
        assertEquals("That was %t by %r", settings.findPreference("ta.pro.text.end").getSummary());
        assertEquals(app().getString(R.string.prefs_summary_speech_album), settings.findPreference("ta.pro.text.album.end").getSummary());
        assertEquals("Version 5.2", settings.findPreference("version").getTitle());

        // The permission is granted and a new screen is started, and only that new screen is
        // checked for the enabled art screen.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = settings(startScreen());
        art = settings.findPreference("ta.pref.screen.art");
        assertTrue(art.isEnabled());
        // Once the art screen is enabled, its summary follows the network download switch: the
        // disabled text until the switch is checked, the enabled text after.
        assertEquals(app().getString(R.string.pref_summary_art_disabled), art.getSummary());
        ((TwoStatePreference) settings.findPreference("ta.download.network")).setChecked(true);
        assertEquals(app().getString(R.string.pref_summary_art_enabled), art.getSummary());
    }

    @Test
    public void peekIsTurnedBackOffInFreeEdition() {
        TwoStatePreference peek = (TwoStatePreference) settings(startScreen()).findPreference("ta.enabled.pop.prefer.peek");
        // In the free edition, checking peek is undone: the switch reads unchecked, false is
        // stored (a missing key would give the true default), and a pro-feature toast shows.
        peek.setChecked(true);
        assertFalse(peek.isChecked());
        assertFalse(preferences().getBoolean("ta.enabled.pop.prefer.peek", true));
        assertEquals(app().getString(R.string.pro_feature), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetAsksThenRestoresDefaultsOnlyOnYes() throws Exception {
        TuneAnnouncerApp screen = startScreen();
        PreferenceFragment settings = settings(screen);
        ((TwoStatePreference) settings.findPreference("ta.enabled")).setChecked(true);
        ((ListPreference) settings.findPreference("ta.location.pop")).setValue("81");
        ((EditTextPreference) settings.findPreference("ta.ignore.text")).setText("");
        // A user's own list differs from the defaults, so a reset that did not replace it would
        // fail the final assertion.
        String mine = ownSubstitutions();
        preferences().edit().putString("ta.subs", mine).commit();

        // The reset button only opens a confirmation; its negative button leaves the switch and
        // the own substitutions as they were.
        screen.findViewById(R.id.resetButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.confirm_reset), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(preferences().getBoolean("ta.enabled", false));
        assertEquals(mine, preferences().getString("ta.subs", null));

        // The positive button resets. The main looper is idled before the checks so that posted
        // work has run.
        screen.findViewById(R.id.resetButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's switch and the stored value are both off; position "17", the resource
        // ignore text and the default substitutions are back.
        assertFalse(((TwoStatePreference) settings.findPreference("ta.enabled")).isChecked());
        assertFalse(preferences().getBoolean("ta.enabled", true));
        assertEquals("17", preferences().getString("ta.location.pop", null));
        assertEquals(screen.getString(R.string.text_ignore), preferences().getString("ta.ignore.text", null));
        assertEquals(DEFAULT_SUBSTITUTIONS, substitutions());
    }

    @Test
    public void stateBroadcastSetsMainSwitches() {
        PreferenceFragment settings = settings(startScreen());
        // A broadcast with action "TuneAnnouncer" and boolean extras named after the switch keys
        // checks both switches in the open settings; idling delivers it.
        app().sendBroadcast(new Intent("TuneAnnouncer").putExtra("ta.enabled", true).putExtra("ta.enabled.pop", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TwoStatePreference) settings.findPreference("ta.enabled")).isChecked());
        assertTrue(((TwoStatePreference) settings.findPreference("ta.enabled.pop")).isChecked());
    }

    @Test
    public void installAtVersion52IsNotConvertedAgainAndSubstitutionsNotRewritten() throws Exception {
        String mine = ownSubstitutions();
        // Version 52 and "ta.has.run" are already stored, and the stream string, the music slider
        // 0.3 and the own substitutions all survive the start unchanged.
        preferences().edit().putInt("ta.version", 52).putString("ta.audio_stream", "5")
                .putFloat("ta.enabled.slider.volume.music", 0.3f).putBoolean("ta.has.run", true).putString("ta.subs", mine).commit();
        startScreen();
        assertEquals("5", preferences().getString("ta.audio_stream", null));
        assertEquals(0.3f, preferences().getFloat("ta.enabled.slider.volume.music", 0), 0);
        assertEquals(mine, preferences().getString("ta.subs", null));
    }

    @Test
    public void speechTextSummaryFollowsTextAndFallsBackWhenEmpty() {
        EditTextPreference albumEnd = (EditTextPreference) settings(startScreen()).findPreference("ta.pro.text.album.end");
        // A non-empty text becomes the summary as typed; an empty text falls back to the album
        // summary resource.
        albumEnd.setText("from the album");
        assertEquals("from the album", albumEnd.getSummary());
        albumEnd.setText("");
        assertEquals(app().getString(R.string.prefs_summary_speech_album), albumEnd.getSummary());
    }

    /** A user's own list of substitutions, stored as the editor stores it. */
    private static String ownSubstitutions() throws Exception {
        // A TreeSet holding one Substitution that replaces "a" with "b".
        return SerializationUtil.serialize(new TreeSet<>(Collections.singleton(new Substitution("a", "b"))));
    }

    /**
     * The fragment in the screen's fragment_prefs container; a test that starts a new screen must
     * look it up again.
     */
    private static PreferenceFragment settings(TuneAnnouncerApp screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_prefs);
    }

    /** The stored substitutions, as "replace|with" pairs. */
    @SuppressWarnings("unchecked")
    private static String substitutions() throws Exception {
        // Pairs are appended in TreeSet order, with ", " only before every pair after the first:
        // one pair gives "a|b" and an empty set gives "".
        StringBuilder pairs = new StringBuilder();
        for (Substitution s : (TreeSet<Substitution>) SerializationUtil.deserialize(preferences().getString("ta.subs", null))) {
            pairs.append(pairs.length() == 0 ? "" : ", ").append(s.getReplace()).append('|').append(s.getWith());
        }
        return pairs.toString();
    }
}
