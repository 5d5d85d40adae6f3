/*
 * Checks where the popup's album art comes from. The device's media store is tried first, and
 * otherwise the art is fetched from a local album-info server that the app finds through the
 * tuneannouncer.lastfm.url system property. Each test starts TAService with a track intent through
 * Host, waits for the popup toast and reads the bitmap from its icon. Downloaded art should land
 * as a PNG under the public Downloads directory and be recorded in AlbumArtDatabase under the hash
 * of album plus artist, so later tracks from that album reuse it without a new lookup. device()
 * runs before each test and stopLastFm() after it.
 */
package com.alvevik.tuneannouncer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevik.tuneannouncerlib.AlbumArtDatabase;
import com.alvevik.tuneannouncerlib.AlbumArtRecord;

import fm.last.AlbumInfoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static com.alvevik.tuneannouncer.Host.app;
import static com.alvevik.tuneannouncer.Host.popup;
import static com.alvevik.tuneannouncer.Host.preferences;
import static com.alvevik.tuneannouncer.Host.settings;
import static com.alvevik.tuneannouncer.Host.shown;
import static com.alvevik.tuneannouncer.Host.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtTest {
    /**
     * A solid colour painted over a whole cover, so one pixel is enough to tell which image
     * reached a view.
     */
    private static final int RED = Color.rgb(200, 30, 30);

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Host and its
     * own record of started services.
     */
    private final Host host = new Host();
    private AlbumInfoServer lastFm;
    private FakeMediaStore mediaStore;

    @Before
    public void device() throws IOException {
        // Speech off and popups on, so only the popup and art paths run.
        settings(false, true);
        // Saving downloaded art under the public Downloads directory needs this permission and
        // mounted storage.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An active Wi-Fi connection satisfies the network download settings unless a test
        // switches to mobile.
        network(ConnectivityManager.TYPE_WIFI);
        // Registers FakeMediaStore under MediaStore's authority, so the app's media-store queries
        // read the in-memory tables the tests fill.
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        lastFm = new AlbumInfoServer(0);
        // The app reads the server address from this property, and the tests count how many
        // lookups the server answers.
        System.setProperty("tuneannouncer.lastfm.url", lastFm.url());
    }

    @After
    public void stopLastFm() {
        lastFm.stop();
        // Cleared so a later test in the same JVM never sees the address of a stopped server.
        System.clearProperty("tuneannouncer.lastfm.url");
    }

    @Test
    public void mediaStoreArtIsShown() throws IOException {
        // Track id 1 points at album id 5, and the album row points at a red PNG, so a red pixel
        // proves the art came from the store.
        mediaStore.track(1, "Band", "Stored", "Stored Album", 5);
        mediaStore.album(5, picture(RED).getPath());
        assertEquals(RED, art(show(track("Stored", "Band").putExtra("album", "Stored Album"))).getPixel(0, 0));
        // No lookup was made, so the server was never asked for art the store already had.
        assertEquals(0, lastFm.lookups());
    }

    @Test
    public void lastFmArtIsFetchedSavedRecordedShownAndReused() {
        // Turns network download on; without it no lookup happens, as
        // noLookupWithoutDownloadAllowed shows.
        preferences().edit().putBoolean("ta.download.network", true).commit();
        Bitmap shown = art(show(track("Fetched", "Band").putExtra("album", "Far Album")));
        assertEquals(1, lastFm.lookups());
        File saved = savedArt("Far Album", "Band");
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        assertEquals("the largest of Last.fm's sizes", 600, file.getWidth());
        assertEquals(file.getPixel(0, 0), shown.getPixel(0, 0));
        // The database record must point at the very file that was saved.
        assertEquals(saved.getPath(), record("Far Album", "Band").getFileUri());

        // Same album and artist but a new title: the key is album plus artist, so the saved file
        // is shown again and the lookup count stays at 1.
        assertEquals(file.getPixel(0, 0), art(show(track("Fetched Again", "Band").putExtra("album", "Far Album"))).getPixel(0, 0));
        assertEquals(1, lastFm.lookups());
    }

    @Test
    public void missingArtFileDropsItsRecordSoArtIsLookedUpAgain() {
        preferences().edit().putBoolean("ta.download.network", true).commit();
        show(track("Lost One", "Band").putExtra("album", "Lost Album"));
        // Deletes the saved file while its database record still points at it.
        assertTrue(savedArt("Lost Album", "Band").delete());

        // On the next track with that album no art is shown, the record is dropped and nothing is
        // fetched yet.
        assertNull(art(show(track("Lost Two", "Band").putExtra("album", "Lost Album"))));
        assertNull(record("Lost Album", "Band"));
        assertEquals(1, lastFm.lookups());

        // With no record left, the third track fetches the art again, which makes a second lookup.
        assertTrue(art(show(track("Lost Three", "Band").putExtra("album", "Lost Album"))) != null);
        assertEquals(2, lastFm.lookups());
    }

    @Test
    public void noLookupWithoutDownloadAllowed() {
        // With the settings screen's defaults, no art is expected for an album the store doesn't
        // know.
        assertNull(art(show(track("Offline", "Band").putExtra("album", "Off Album"))));

        // Wi-Fi-only download while the active network is mobile: still no art, and the server is
        // never asked across both shows.
        preferences().edit().putBoolean("ta.download.network", true).putBoolean("ta.download.network.wifi", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        assertNull(art(show(track("Mobile", "Band").putExtra("album", "Mobile Album"))));
        assertEquals(0, lastFm.lookups());
    }

    @Test
    public void peekShowsTrackAsHeadsUpNotificationColouredFromArt() throws IOException {
        // Asks for the heads-up notification instead of the popup.
        preferences().edit().putBoolean("ta.enabled.pop.prefer.peek", true).commit();
        File cover = picture(RED);
        mediaStore.track(2, "Band", "Peeked", "Peek Album", 6);
        mediaStore.album(6, cover.getPath());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        host.start(track("Peeked", "Band").putExtra("album", "Peek Album"));
        // Waits until a notification is posted under the id the test then reads back.
        host.await("the heads-up notification", () -> shadowOf(notifications).getNotification(971234) != null);
        Notification peek = shadowOf(notifications).getNotification(971234);
        // Inflates the notification's RemoteViews into real views so the text, image and colours
        // can be read.
        View parent = shown(peek.contentView);
        assertEquals("Peeked", ((TextView) parent.findViewById(R.id.snTrack)).getText());
        assertEquals("Band", ((TextView) parent.findViewById(R.id.snArtist)).getText());
        assertEquals("Peek Album", ((TextView) parent.findViewById(R.id.snAlbum)).getText());
        assertEquals(RED, ((BitmapDrawable) ((ImageView) parent.findViewById(R.id.albumView)).getDrawable()).getBitmap().getPixel(0, 0));
        // Works out the expected colours separately with Palette from the same file: the vibrant
        // swatch should fill the background, and its body text colour should be used for the track
        // text.
        Palette.Swatch swatch = Palette.from(BitmapFactory.decodeFile(cover.getPath())).generate().getVibrantSwatch();
        assertEquals(swatch.getRgb(), ((ColorDrawable) parent.findViewById(R.id.layout).getBackground()).getColor());
        assertEquals(swatch.getBodyTextColor(), ((TextView) parent.findViewById(R.id.snTrack)).getCurrentTextColor());
        // With peek chosen, no popup toast appears for the track.
        assertNull(popup("Peeked"));
    }

    @Test
    public void unknownArtistSkipsLookup() {
        preferences().edit().putBoolean("ta.download.network", true).commit();
        // An artist of "unknown" makes no lookup even with download on.
        show(track("Nameless", "unknown").putExtra("album", "Some Album"));
        assertEquals(0, lastFm.lookups());
    }

    @Test
    public void unreachableLastFmLeavesNoArtAndIsNotAskedAgainSoon() throws IOException {
        preferences().edit().putBoolean("ta.download.network", true).commit();
        // The server is stopped before the first show, so the fetch fails.
        lastFm.stop();
        assertNull(art(show(track("Unreached", "Band").putExtra("album", "Dark Album"))));
        // The failure still leaves a record, just one without a file; record() must be non-null
        // here.
        assertNull(record("Dark Album", "Band").getFileUri());

        // A fresh server is reachable, yet the same album gets no art and no lookup, because the
        // failed record is kept.
        lastFm = new AlbumInfoServer(0);
        System.setProperty("tuneannouncer.lastfm.url", lastFm.url());
        assertNull(art(show(track("Unreached Again", "Band").putExtra("album", "Dark Album"))));
        assertEquals(0, lastFm.lookups());
    }

    /** Plays the track and returns its popup once it shows. */
    private View show(Intent track) {
        // Takes the title from the intent's "track" extra to pick out its popup among the toasts.
        String title = track.getStringExtra("track");
        host.start(track);
        // Fails if no popup appears within Host's timeout.
        host.await("the popup for " + title, () -> popup(title) != null);
        return popup(title);
    }

    /** The art the popup shows (under the ad badge or not), or null. */
    private static Bitmap art(View popup) {
        Drawable drawable = ((ImageView) popup.findViewById(R.id.pop_icon)).getDrawable();
        // With the ad badge drawn over the art, the art is layer 0 of a LayerDrawable.
        if (drawable instanceof LayerDrawable) {
            drawable = ((LayerDrawable) drawable).getDrawable(0);
        }
        // Null when the popup shows no icon; any other drawable is taken to be a BitmapDrawable.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * The file name is String.hashCode of the album joined directly to the artist, e.g. "Far
     * Album" and "Band" give the hash of "Far AlbumBand", under the tuneannoucerart folder.
     */
    private static File savedArt(String album, String artist) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "tuneannoucerart/" + (album + artist).hashCode() + ".png");
    }

    private static AlbumArtRecord record(String album, String artist) {
        // Opens its own connection for each read and closes it in finally, even when getRecord
        // throws.
        AlbumArtDatabase database = new AlbumArtDatabase(app());
        database.openDatabase(false);
        try {
            // Uses the same album-plus-artist hash as the file name.
            return database.getRecord((album + artist).hashCode());
        } finally {
            database.close();
        }
    }

    private static void network(int type) {
        // Reports a connected network of the given ConnectivityManager type as the active one.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static File picture(int colour) throws IOException {
        // A 64 by 64 bitmap filled with one colour, so any pixel gives that colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // Always the same cache file, so each call overwrites the previous picture.
        File file = new File(app().getCacheDir(), "cover.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
