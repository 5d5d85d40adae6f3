/*
 * Logs the toast_message text of each message with a sequence number, and shows it as a toast only
 * when the debug flag is set.
 */
package com.alvevik.tuneannouncerlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class ToastHandler extends Handler {
    final TAService service;

    ToastHandler(TAService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle extras = msg.getData();

        String text = extras.getString("toast_message");
        // getAndIncrement uses the current count: with the counter at 4 the line reads "4. text"
        // and the counter becomes 5.
        final String line = service.utteranceCounter.getAndIncrement() + ". " + text;
        Log.i("TuneAnnouncer", line);

        if (extras.getBoolean("debug")) {
            Toast.makeText(service, line, Toast.LENGTH_LONG).show();
        }
    }
}
