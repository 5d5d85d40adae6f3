/*
 * Takes delayed intents from the service's scrobbleQueue in a loop and passes each intent and its
 * from-user flag to handleTrack, until the thread is interrupted.
 */
package com.alvevik.tuneannouncerlib;

import android.util.Log;

class ScrobbleQueueThread extends Thread {
    final TAService service;

    ScrobbleQueueThread(TAService service, String name) {
        super(name);
        this.service = service;
    }

    @SuppressWarnings("InfiniteLoopStatement")
    @Override
    public void run() {
        while (true) {
            try {
                DelayedIntent scrobbled = service.scrobbleQueue.take();
                // An item with others still queued behind it is skipped, so only the last queued
                // intent is handled.
                if (service.scrobbleQueue.size() == 0) {
                    service.handleTrack(scrobbled.getIntent(), scrobbled.isFromUser());
                }
            } catch (InterruptedException e) {
                Log.w("TuneAnnouncer", "Scrobble DelayQ thread interrupted");
                return;
            }
        }
    }
}
