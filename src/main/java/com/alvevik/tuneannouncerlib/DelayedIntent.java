/*
 * Wraps an Intent and a user-origin flag with an expiry 250 ms after construction, and exposes the
 * remaining time through the Delayed interface.
 */
package com.alvevik.tuneannouncerlib;

import android.content.Intent;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedIntent implements Delayed {

    private long expiryTime;
    private Intent intent;
    private boolean fromUser;
    private static int DELAY_MILLIS = 250;

    public DelayedIntent(Intent intent, boolean fromUser) {
        this.intent = intent;
        this.fromUser = fromUser;
        this.expiryTime = System.currentTimeMillis() + DELAY_MILLIS;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Negative once the expiry has passed, e.g. -50 ms when read 300 ms after creation.
        return unit.convert(this.expiryTime - System.currentTimeMillis(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed another) {
        // Orders by remaining milliseconds, so the entry expiring soonest sorts first.
        return (int) (getDelay(TimeUnit.MILLISECONDS) - another.getDelay(TimeUnit.MILLISECONDS));
    }
}
