/*
 * Runs after the reset is confirmed. It resets the stored properties through the activity, then
 * resets the preference fragment's widgets so the screen shows the defaults.
 */
package com.alvevik.tuneannouncerlib;

import android.content.DialogInterface;

class ResetConfirmListener implements DialogInterface.OnClickListener {
    final ResetButtonListener owner;

    ResetConfirmListener(ResetButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The cast assumes the fragment with id fragment_prefs is a TunePreferenceFragment;
        // otherwise ClassCastException is thrown.
        owner.activity.resetPropertiesNoConfirm(true);
        ((TunePreferenceFragment) owner.activity.getFragmentManager().findFragmentById(R.id.fragment_prefs)).resetToDefaults();
    }
}
