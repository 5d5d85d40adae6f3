/*
 * Receives Bluetooth link, headset plug and notification-cleared broadcasts and turns them into
 * calls on the TAService it was built with. A change of audio route leads to scheduleSpeechCheck.
 * Clearing the notification sets the static notificationsSuppressed flag and shuts the service
 * down.
 */
package com.alvevik.tuneannouncerlib;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class AudioEventReceiver extends BroadcastReceiver {
    final TAService service;

    AudioEventReceiver(TAService service) {
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("TuneAnnouncer", "Got intent action " + action);
        // Connect and disconnect are handled the same way: both only schedule a speech check.
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED: {
                Log.d("TuneAnnouncer", "Bluetooth connected");
                service.scheduleSpeechCheck();
                break;
            }

            case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                Log.d("TuneAnnouncer", "Bluetooth disconnected");
                service.scheduleSpeechCheck();
                break;
            }

            // A custom action string, matched exactly.
            case "Notification Cleared": {
                TAService.notificationsSuppressed = true;
                service.shutdown();
                break;
            }

            case Intent.ACTION_HEADSET_PLUG:{
                // The state extra is 0 for unplugged and 1 for plugged. When the extra is absent,
                // -1 is used, which falls to the default branch and only logs.
                switch (intent.getIntExtra("state", -1)) {
                    case 0: {
                        Log.d("TuneAnnouncer", "Headset is unplugged");
                        service.scheduleSpeechCheck();
                        return;
                    }
                    case 1: {
                        Log.d("TuneAnnouncer", "Headset is plugged");
                        service.scheduleSpeechCheck();
                        return;
                    }
                    default: {
                        Log.d("TuneAnnouncer", "I have no idea what the headset state is: " + intent.getIntExtra("state", -1));
                        return;
                    }
                }
            }
        }
    }
}
