/*
 * Feeds queued toasters to the toast service one at a time, and asks the service to stop when
 * nothing arrives for five seconds.
 */
package com.alvevik.tuneannouncerlib;

import android.util.Log;

import java.util.concurrent.TimeUnit;

class ToastQueueThread extends Thread {
    final TAToastService service;

    ToastQueueThread(TAToastService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.i("TuneAnnouncer", "Toast runnable started");
        boolean running = true;
        while (running) {
            try {
                Toaster toaster = service.toastQueue.poll(5, TimeUnit.SECONDS);
                if (toaster == null) {
                    // The loop keeps polling after stopSelf; only an interrupt ends it.
                    service.stopSelf();
                } else {
                    // waitAndShow runs on this thread, so the next poll waits until it returns.
                    service.waitAndShow(toaster);
                }
            } catch (InterruptedException e) {
                Log.i("TuneAnnouncer", "Toast runnable has been interrupted, exiting");
                running = false;
            }
        }
    }

}
