package com.alvevik.tuneannouncerlib;

import android.app.AlertDialog;
import android.view.View;

class ResetButtonListener implements View.OnClickListener {
    final AbstractTuneAnnouncerApp activity;

    ResetButtonListener(AbstractTuneAnnouncerApp activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Asks before resetting. The negative button has no listener, so it only dismisses the
        // dialog.
        new AlertDialog.Builder(activity).setMessage(
                ResourceIds.string.confirm_reset)
                .setPositiveButton(ResourceIds.string.reset_yes,
                        new ResetConfirmListener(this))
                .setNegativeButton(ResourceIds.string.reset_no, null)
                .setTitle(ResourceIds.string.reset_button).show();
    }
}
