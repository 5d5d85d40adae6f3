/*
 * Handles the reset button by asking for confirmation in a dialog. Only the positive button acts,
 * through a ResetConfirmListener that reaches the activity via this listener's activity field; the
 * negative button simply closes the dialog.
 */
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
        new AlertDialog.Builder(activity).setMessage(
                R.string.confirm_reset)
                .setPositiveButton(R.string.reset_yes,
                        new ResetConfirmListener(this))
                .setNegativeButton(R.string.reset_no, null)
                .setTitle(R.string.reset_button).show();
    }
}
