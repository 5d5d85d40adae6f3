/*
 * Binds the library broadcast receiver to this app by naming TAService as the service class it
 * reports.
 */
package com.alvevik.tuneannouncer;

public class MusicIntentReceiver extends com.alvevik.tuneannouncerlib.MusicIntentReceiver {

    @Override
    protected Class<? extends Object> getServiceClass() {
        return TAService.class;
    }

}
