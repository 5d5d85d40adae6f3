package com.alvevik.tuneannouncer;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host's part for the tests: it starts the services that the app asks for,
 * one instance of each while it runs, and waits for the app's own threads.
 */
final class Host {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Every start request delivered, in order. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts, in order, every service that the app has asked for since the last call. */
    void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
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
    void await(String what, BooleanSupplier condition) {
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
    void settle(long millis) {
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
