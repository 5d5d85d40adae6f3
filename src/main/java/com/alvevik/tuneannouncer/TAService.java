/*
 * Supplies the library service with this app's settings activity and with its own class as the
 * control service class.
 */
package com.alvevik.tuneannouncer;

public class TAService extends com.alvevik.tuneannouncerlib.TAService {

    @Override
    protected Class getSettingsActivity() {
        return TuneAnnouncerApp.class;
    }

    @Override
    protected Class getControlServiceClass() {
        return TAService.class;
    }
}
