/*
 * Timer task that asks the service to save its volumes each time the timer runs it.
 */
package com.alvevik.tuneannouncerlib;

import java.util.TimerTask;

class PeriodicTask extends TimerTask {
    final TAService service;

    PeriodicTask(TAService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.saveVolumes();
    }
}
