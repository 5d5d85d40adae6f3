/*
 * Tests an announcement by starting the app's service with an intent shaped like a
 * play-state-changed broadcast for a fixed sample track, marked with ta.testing. It then points
 * the volume keys at the audio stream chosen in preferences.
 */
package com.alvevik.tuneannouncerlib;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class TestPlaybackClickListener implements View.OnClickListener {
    final AbstractTuneAnnouncerApp app;

    TestPlaybackClickListener(AbstractTuneAnnouncerApp app) {
        this.app = app;
    }

    @Override
    public void onClick(View view) {
        Context applicationContext = app.getApplicationContext();
        // Simulate a play state change
        Intent streamTrackingIntent = new Intent(applicationContext,
                app.getServiceClass());
        streamTrackingIntent
                .setAction("com.adam.aslfms.notify.playstatechanged");
        streamTrackingIntent.putExtra("state", 0);
        // ta.testing lets the service tell this simulated event apart from a real one.
        streamTrackingIntent.putExtra("ta.testing", true);
        // Test track 1
        streamTrackingIntent.putExtra("track", "Sun of a Gun (Extended Mix)");
        streamTrackingIntent.putExtra("artist", "Oh Land");
        streamTrackingIntent.putExtra("album", "Oh Land [Limited Edition]");
        applicationContext.startService(streamTrackingIntent);

        // The stream is stored as a string and read with default "3" when unset. A non-numeric
        // stored value makes Integer.valueOf throw NumberFormatException.
        int stream = Integer.valueOf(app.getPreferences().getString("ta.audio_stream", "3"));
        // While this activity is in front, the hardware volume keys then adjust that stream.
        app.setVolumeControlStream(stream);
    }
}
