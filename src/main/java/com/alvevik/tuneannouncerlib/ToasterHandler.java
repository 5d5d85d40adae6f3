/*
 * Takes the Toaster parcelable stored under "toaster" in each message's data and passes it to the
 * service's showPopup, on the thread of the handler's looper.
 */
package com.alvevik.tuneannouncerlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ToasterHandler extends Handler {
    final TAToastService service;

    ToasterHandler(TAToastService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle extras = msg.getData();

        Toaster toaster = extras.getParcelable("toaster");
        service.showPopup(toaster);
    }
}
