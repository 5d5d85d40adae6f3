/*
 * Brackets each spoken utterance with volume changes on the service, using the shared
 * speakingCount to tell when speech begins and ends.
 */
package com.alvevik.tuneannouncerlib;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

class SpeechProgressListener extends UtteranceProgressListener {
    final TAService service;
    /**
     * Whether this utterance uses network synthesis. It is passed to adjustVolumes on each start.
     */
    final boolean usingNetworkTts;

    SpeechProgressListener(TAService service, boolean usingNetworkTts) {
        this.service = service;
        this.usingNetworkTts = usingNetworkTts;
    }

    @Override
    public void onStart(String utteranceId) {
        // The count is raised before volumes are adjusted, so VolumeObserver sees a nonzero count
        // and ignores the change.
        Log.d("TuneAnnouncer", "Progress. Start. " + service.speakingCount.incrementAndGet());
        service.adjustVolumes(usingNetworkTts);
    }

    @Override
    public void onError(String utteranceId) {
        // Volumes are restored only for the last utterance still speaking. With two started, the
        // first to finish sees 2 and only decrements; the second sees 1 and restores.
        if (service.speakingCount.get() == 1) {
            service.restoreVolumes();
        }
        Log.d("TuneAnnouncer", "Progress. Error. " + service.speakingCount.decrementAndGet());
    }

    @Override
    public void onDone(String utteranceId) {
        if (service.speakingCount.get() == 1) {
            service.restoreVolumes();
        }
        Log.d("TuneAnnouncer", "Progress. Done. " + service.speakingCount.decrementAndGet());
    }
}
