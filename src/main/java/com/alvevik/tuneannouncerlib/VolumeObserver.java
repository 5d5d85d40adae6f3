/*
 * Watches for volume changes. When no utterance is speaking, it records on the service the current
 * music volume and the volume of the configured speech stream as the stored values.
 */
package com.alvevik.tuneannouncerlib;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

class VolumeObserver extends ContentObserver {
	final TAService service;

    VolumeObserver(TAService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d("TuneAnnouncer", "*** CHANGE *** amSpeaking " + service.speakingCount.get());

        // While speakingCount is nonzero, the change is taken to come from the service's own
        // adjustVolumes, and the stored volumes are kept.
        if (service.speakingCount.get() > 0) {
            Log.d("TuneAnnouncer", "*** Assuming our change");
            return;
        }
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        final int newMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // ta.audio_stream holds a stream constant as a string and defaults to STREAM_MUSIC; a
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        final int newSpeechVolume = audioManager.getStreamVolume(Integer.valueOf(service.preferences().getString("ta.audio_stream", String.valueOf(AudioManager.STREAM_MUSIC))));

        Log.d("TuneAnnouncer", "*** USER VOLUME CHANGE ***");
        Log.d("TuneAnnouncer", "*** Current music volume " + newMusicVolume);
        Log.d("TuneAnnouncer", "*** Stored  music volume " + service.musicVolume);
        Log.d("TuneAnnouncer", "*** Current speech volume " + newSpeechVolume);
        Log.d("TuneAnnouncer", "*** Stored  speech volume " + service.speechVolume);

        service.musicVolume = newMusicVolume;
        service.speechVolume = newSpeechVolume;
    }
}
