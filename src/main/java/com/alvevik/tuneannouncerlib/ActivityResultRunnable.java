/*
 * Holds a request code and result data and, when run, passes them to the app's onActivityResult
 * with the result code fixed to RESULT_OK.
 */
package com.alvevik.tuneannouncerlib;

import android.app.Activity;
import android.content.Intent;

class ActivityResultRunnable implements Runnable {
    final AbstractTuneAnnouncerApp app;
    final int requestCode;
    final Intent data;

    ActivityResultRunnable(AbstractTuneAnnouncerApp app, int requestCode, Intent data) {
        this.app = app;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public void run() {
        // Only the stored request code and data vary between runs; callers cannot report a
        // cancelled or failed result this way.
        app.onActivityResult(this.requestCode, Activity.RESULT_OK, this.data);
    }
}
