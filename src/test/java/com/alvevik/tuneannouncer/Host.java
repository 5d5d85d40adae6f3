package com.alvevik.tuneannouncer;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host's part for the tests: it starts the services that the app asks for,
 * one instance of each while it runs, and waits for the app's own threads. Its static helpers
 * give the settings and the tracks that the tests share.
 */
public final class Host {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ShadowTextToSpeech> engines = new ArrayList<>();
    private int startId;
    /** Every start request delivered, in order. */
    public final List<Intent> started = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences preferences() {
        return app().getSharedPreferences(app().getPackageName() + "_preferences", 0);
    }

    /** The settings screen's defaults, with speech and popups as given. */
    public static void settings(boolean speech, boolean popups) {
        PreferenceManager.setDefaultValues(app(), R.xml.preference, true);
        preferences().edit().putBoolean("ta.enabled", speech).putBoolean("ta.enabled.pop", popups).commit();
    }

    public static TuneAnnouncerApp startScreen() {
        TuneAnnouncerApp app = Robolectric.setupActivity(TuneAnnouncerApp.class);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** A track that Android's music player has started, sent to the service. */
    public static Intent track(String title, String artist) {
        return new Intent(app(), TAService.class).setAction("com.android.music.metachanged")
                .putExtra("playing", true).putExtra("track", title).putExtra("artist", artist).putExtra("album", "Album");
    }

    /** The view of this app's popup for the track, or null while none has shown. */
    public static View popup(String track) {
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            View view = toast.getView();
            if (view.getContext() == app() && track.contentEquals(((TextView) view.findViewById(R.id.pop_track)).getText())) {
                return view;
            }
        }
        return null;
    }

    /** The views a notification's layout shows, as the status bar would show them. */
    public static View shown(RemoteViews layout) {
        return layout.apply(app(), new FrameLayout(app()));
    }

    /** This app's speech engine, or null while none has been made. */
    public static TextToSpeech engine() {
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return last != null && shadowOf(last).getContext().getApplicationContext() == app() ? last : null;
    }

    /** How often the text was spoken; each new engine is started as the speech service would. */
    public int count(String text) {
        TextToSpeech last = engine();
        if (last != null && !engines.contains(shadowOf(last))) {
            engines.add(shadowOf(last));
            shadowOf(last).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        int times = 0;
        for (ShadowTextToSpeech engine : engines) {
            times += Collections.frequency(engine.getSpokenTextList(), text);
        }
        return times;
    }

    public void awaitSpoken(String text, int times) {
        await("\"" + text + "\" spoken " + times + " times", () -> count(text) == times);
    }

    /** Starts, in order, every service that the app has asked for since the last call. */
    public void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T start(Intent intent) {
        started.add(intent);
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /** Runs the main looper and delivers service starts until the condition holds, or fails. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarts();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets the app's threads run for the given time while the main looper keeps going. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarts();
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
