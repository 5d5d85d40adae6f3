/*
 * Drives the announcing service from end to end: start intents go to TAService through Host, and
 * the tests wait for popup toasts and for text handed to the speech engine. Popups are counted
 * from the TAToastService start requests that Host records, each of which carries a Toaster. The
 * tests cover which player broadcasts are accepted for each enabled source, repeats of a track,
 * exception rules, stopping, media-store lookups, reading a track's length for the end-of-track
 * alarm, and the clean-up of text before it is spoken.
 */
package com.alvevik.tuneannouncer;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alvevik.tuneannouncerlib.SerializationUtil;
import com.alvevik.tuneannouncerlib.TAToastService;
import com.alvevik.tuneannouncerlib.Toaster;
import com.alvevik.tuneannouncerlib.TrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.alvevik.tuneannouncer.Host.engine;
import static com.alvevik.tuneannouncer.Host.popup;
import static com.alvevik.tuneannouncer.Host.preferences;
import static com.alvevik.tuneannouncer.Host.settings;
import static com.alvevik.tuneannouncer.Host.startScreen;
import static com.alvevik.tuneannouncer.Host.track;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    /**
     * The title the test button announces, used both to find its popup and to match its speech.
     */
    private static final String TEST_TRACK = "Sun of a Gun (Extended Mix)";
    /**
     * The five source keys; the player test turns on either all but one of them or only one.
     */
    private static final String[] ALL_SOURCES = {"ta.enabled.scrobble.default", "ta.enabled.scrobble.droid",
            "ta.enabled.scrobble.lastfm", "ta.enabled.scrobble.simplelfm", "ta.enabled.scrobble.spotify"};

    private final Host host = new Host();

    @Test
    public void testButtonShowsPopupAndSpeaksTestTrack() {
        // Launches the main screen and idles the main looper so the test button is bound.
        TuneAnnouncerApp app = startScreen();
        settings(true, true);

        app.findViewById(R.id.testButton).performClick();

        host.await("the popup", () -> popup(TEST_TRACK) != null);
        View popup = popup(TEST_TRACK);
        assertEquals(TEST_TRACK, ((TextView) popup.findViewById(R.id.pop_track)).getText());
        assertEquals("Oh Land", ((TextView) popup.findViewById(R.id.pop_artist)).getText());
        assertEquals("Oh Land [Limited Edition]", ((TextView) popup.findViewById(R.id.pop_album)).getText());
        // Speech reads "title by artist" exactly once.
        host.awaitSpoken(TEST_TRACK + " by Oh Land", 1);
    }

    @Test
    public void playerBroadcastAnnouncesTrackOnlyWhileItsSourceIsEnabled() {
        settings(true, true);
        // Each row gives the source key, the broadcast action and the extra that marks the player
        // as playing; "state" means an int extra of 0, and null means no flag at all.
        String[][] players = {
                {"ta.enabled.scrobble.default", "com.android.music.metachanged", "playing"},
                {"ta.enabled.scrobble.default", "com.htc.music.metachanged", "isplaying"},
                {"ta.enabled.scrobble.droid", "net.jjc1138.android.scrobbler.action.MUSIC_STATUS", "playing"},
                {"ta.enabled.scrobble.spotify", "com.spotify.music.playbackstatechanged", "playing"},
                {"ta.enabled.scrobble.simplelfm", "com.adam.aslfms.notify.playstatechanged", "state"},
                {"ta.enabled.scrobble.lastfm", "fm.last.android.metachanged", null},
        };
        int number = 0;
        for (String[] player : players) {
            String source = player[0];
            // The counter is raised before use, so titles run Song 1 to Song 6 and no row repeats
            // an earlier track.
            String track = "Song " + ++number;
            Intent broadcast = new Intent(player[1]).putExtra("artist", "Artist").putExtra("track", track).putExtra("album", "Album");
            if ("state".equals(player[2])) {
                broadcast.putExtra("state", 0);
            } else if (player[2] != null) {
                broadcast.putExtra(player[2], true);
            }

            // Every source except this one is enabled, so the broadcast must be ignored.
            Set<String> others = new HashSet<>(Arrays.asList(ALL_SOURCES));
            others.remove(source);
            preferences().edit().putStringSet("ta.enabled.scrobble", others).commit();
            // Sent as a broadcast, not started directly: the app must pass it on to the service,
            // and Host hands over the service starts it requests while it waits.
            Host.app().sendBroadcast(broadcast);
            host.settle(600);
            // After 600 ms of running, no popup has been requested for the track.
            assertEquals(source, 0, popupsAsked(track));

            // Only this source is enabled; the same broadcast now has to produce a popup and
            // speech.
            preferences().edit().putStringSet("ta.enabled.scrobble", Collections.singleton(source)).commit();
            Host.app().sendBroadcast(broadcast);
            host.await(source + " popup", () -> popup(track) != null);
            host.awaitSpoken(track + " by Artist", 1);
        }
    }

    @Test
    public void sameTrackIsAnnouncedOnceWithinTenMinutesButTestTrackAlways() {
        TuneAnnouncerApp app = startScreen();
        settings(true, true);
        host.start(track("Echo", "Band"));
        // The first play is spoken once.
        host.awaitSpoken("Echo by Band", 1);
        host.start(track("Echo", "Band"));
        host.settle(600);
        // A repeat of the same track straight away is neither spoken nor given a popup.
        assertEquals(1, host.count("Echo by Band"));
        assertEquals(1, popupsAsked("Echo"));

        // The test button is exempt: pressing it twice speaks and requests a popup twice.
        app.findViewById(R.id.testButton).performClick();
        host.awaitSpoken(TEST_TRACK + " by Oh Land", 1);
        app.findViewById(R.id.testButton).performClick();
        host.awaitSpoken(TEST_TRACK + " by Oh Land", 2);
        assertEquals(2, popupsAsked(TEST_TRACK));
    }

    @Test
    public void exceptionRulesSuppressPopupOrSpeechAsTheySay() throws Exception {
        settings(true, true);
        // The three rules are told apart by the tracks below: Quiet Band gets speech but no popup,
        // Silent Album gets a popup but no speech, and Hidden Song gets neither.
        TreeSet<ExceptionRule> rules = new TreeSet<>(Arrays.asList(
                new ExceptionRule(1, "quiet", true, false, false, false, true),
                new ExceptionRule(2, "silent", false, true, false, true, false),
                new ExceptionRule(3, "hidden", false, false, true, true, true)));
        // Rules are stored serialized under ta.exceptions; a TreeSet built without a comparator
        // needs ExceptionRule to be Comparable.
        preferences().edit().putString("ta.exceptions", SerializationUtil.serialize(rules)).commit();

        host.start(track("Song A", "Quiet Band"));
        host.awaitSpoken("Song A by Quiet Band", 1);
        assertEquals(0, popupsAsked("Song A"));

        host.start(track("Song B", "Band").putExtra("album", "Silent Album"));
        // Waits for Song B's popup before the next start, so Song B has been handled before Hidden
        // Song arrives.
        host.await("popup for Song B", () -> popupsAsked("Song B") == 1);
        host.start(track("Hidden Song", "Band"));
        host.settle(600);
        assertEquals(0, host.count("Song B by Band"));
        assertEquals(0, host.count("Hidden Song by Band"));
        assertEquals(0, popupsAsked("Hidden Song"));

        // "Quiet" in the title of a track by Loud Band triggers no rule, so both the popup and the
        // speech happen.
        host.start(track("Quiet Song", "Loud Band"));
        host.awaitSpoken("Quiet Song by Loud Band", 1);
        assertEquals(1, popupsAsked("Quiet Song"));
    }

    @Test
    public void stopResetsPauseTrackingAndShutsServiceDown() {
        settings(true, true);
        // The returned service is the instance whose self-stop is checked below.
        Context service = host.start(track("Pause Me", "Band"));
        host.awaitSpoken("Pause Me by Band", 1);

        // A play-state change with playing set to false should make the service stop itself.
        host.start(new Intent(Host.app(), TAService.class).setAction("com.android.music.playstatechanged").putExtra("playing", false));
        host.await("the shutdown", () -> shadowOf((TAService) service).isStoppedBySelf());

        // Host destroys a self-stopped service and builds a new one, and the same track is spoken
        // again, so the stop cleared the earlier play.
        host.start(track("Pause Me", "Band"));
        host.awaitSpoken("Pause Me by Band", 2);
    }

    @Test
    public void nothingIsDoneWithSpeechAndPopupsOff() {
        settings(false, false);
        host.start(track("Nobody", "Band"));
        host.settle(600);
        // With speech and popups both off, no speech engine is ever made.
        assertNull(engine());
        assertEquals(0, popupsAsked("Nobody"));
    }

    @Test
    public void spotifyAdvertIsNotAnnounced() {
        settings(true, true);
        // A Spotify state change with no track extras produces neither speech nor a popup request
        // with an empty title.
        host.start(new Intent(Host.app(), TAService.class).setAction("com.spotify.music.playbackstatechanged").putExtra("playing", true));
        host.settle(600);
        assertNull(engine());
        assertEquals(0, popupsAsked(""));
    }

    @Test
    public void scrobbleDroidMediaIdTakesArtistAndTitleFromMediaStore() {
        settings(true, true);
        // Store row 42 holds the real names; the intent's "Other" values must lose to them.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY)
                .track(42, "Store Artist", "Store Title", "Store Album", 7);
        host.start(new Intent(Host.app(), TAService.class).setAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
                .putExtra("playing", true).putExtra("id", 42L).putExtra("artist", "Other").putExtra("track", "Other"));
        host.awaitSpoken("Store Title by Store Artist", 1);
    }

    @Test
    public void trackLengthIsReadFromSecsDurationOrLength() {
        settings(true, true);
        // Speaking at the end makes the service set an alarm for when the track ends.
        preferences().edit().putBoolean("ta.speak_at_end", true).commit();
        // Expected lengths are 100, 150, 200, 250, 300 and 350 seconds: small values are read as
        // seconds (including the string "200"), and 250000 and 300000L are read as milliseconds.
        Intent[] tracks = {
                track("Length One", "Band").putExtra("secs", 100),
                track("Length Two", "Band").putExtra("duration", 150),
                track("Length Three", "Band").putExtra("duration", "200"),
                track("Length Four", "Band").putExtra("duration", 250000),
                track("Length Five", "Band").putExtra("duration", 300000L),
                track("Length Six", "Band").putExtra("length", 350L),
        };
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < tracks.length; i++) {
            // The expected end is taken just before the start and allows 5 seconds of slack; for i
            // = 3 it is now + 250 s.
            long end = System.currentTimeMillis() + (100 + 50 * i) * 1000L;
            host.start(tracks[i]);
            host.await("the alarm at the end of " + tracks[i].getStringExtra("track"), () -> {
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                return alarm != null && Math.abs(alarm.getTriggerAtMs() - end) < 5000;
            });
        }
    }

    @Test
    public void bracketsAndIgnoreCharactersAreNotSpoken() {
        settings(true, true);
        // Brackets are removed, and '*' and '#' are ignored characters.
        preferences().edit().putBoolean("ta.remove_brackets", true).putString("ta.ignore.text", "*#").commit();
        host.start(track("Hello (Live) [Remastered] *Now*", "A#B"));
        // "Hello (Live) [Remastered] *Now*" by "A#B" is expected as "Hello Now by AB", with both
        // bracketed parts and the asterisks gone and single spaces left.
        host.awaitSpoken("Hello Now by AB", 1);

        preferences().edit().putBoolean("ta.remove_brackets", false).commit();
        host.start(track("Bye (Live)", "C*D"));
        // With brackets kept, "(Live)" is spoken, while '*' is still dropped from "C*D".
        host.awaitSpoken("Bye (Live) by CD", 1);
        host.start(track("Tik Tok", "Ke$ha"));
        // '$' is not in the ignore set, so "Ke$ha" is spoken unchanged.
        host.awaitSpoken("Tik Tok by Ke$ha", 1);

        // An empty ignore text removes nothing, so the asterisks are spoken.
        preferences().edit().putString("ta.ignore.text", "").commit();
        host.start(track("Star *Song*", "Band"));
        host.awaitSpoken("Star *Song* by Band", 1);
    }

    @Test
    public void trackInfoWithoutExtrasIsUnknownAndEqualityHoldsBothWays() {
        TrackInfo none = new TrackInfo(new Intent("com.spotify.music.playbackstatechanged"), Host.app());
        // An intent without artist or track extras gives "unknown" for both.
        assertEquals("unknown - unknown", none.toString());

        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY).track(42, "Artist", "Title", "Album", 7);
        // One TrackInfo is built from the store id and one from the same names; whatever equals
        // answers, it must give the same answer in both directions.
        TrackInfo withId = new TrackInfo(new Intent().putExtra("id", 42L), Host.app());
        TrackInfo withoutId = new TrackInfo(new Intent().putExtra("artist", "Artist").putExtra("track", "Title"), Host.app());
        assertEquals(withoutId.equals(withId), withId.equals(withoutId));
    }

    /**
     * Counts start requests, not shown toasts, so it also sees popups that never reach the screen;
     * it reads the "toast" Toaster from every TAToastService request.
     */
    private int popupsAsked(String track) {
        int asked = 0;
        for (Intent intent : host.started) {
            if (intent.getComponent().getClassName().equals(TAToastService.class.getName())
                    && track.equals(((Toaster) intent.getParcelableExtra("toast")).getTrack())) {
                asked++;
            }
        }
        return asked;
    }
}
