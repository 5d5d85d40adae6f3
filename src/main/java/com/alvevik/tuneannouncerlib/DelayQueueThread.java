/*
 * Takes announcements from the service's speechQueue in a loop and hands them to announce, until
 * the thread is interrupted.
 */
package com.alvevik.tuneannouncerlib;

import android.util.Log;

class DelayQueueThread extends Thread {
    final TAService service;

    DelayQueueThread(TAService service, String name) {
        super(name);
        this.service = service;
    }

    @SuppressWarnings("InfiniteLoopStatement")
    @Override
    public void run() {
        while (true) {
            try {
                QueuedAnnouncement speech = service.speechQueue.take();
                // If more announcements are still queued after this one, this one is dropped, so
                // only the last of a burst is spoken.
                if (service.speechQueue.size() == 0) {
                    service.announce(speech);
                }
            } catch (InterruptedException e) {
                Log.w("TuneAnnouncer", "DelayQ thread interrupted");
                return;
            }
        }
    }
}
