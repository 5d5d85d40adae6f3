/*
 * Listens for broadcasts and, when an intent carries both the ta.enabled and ta.enabled.pop
 * booleans, passes them to the preference fragment it was built with through setMainSwitches.
 */
package com.alvevik.tuneannouncerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SettingsReceiver extends BroadcastReceiver {
	
	final TunePreferenceFragment settings;
	SettingsReceiver(final TunePreferenceFragment settings) {
		this.settings = settings;
	}
	
	@Override
	public void onReceive(final Context c, final Intent i) {
		if(i.hasExtra("ta.enabled") && i.hasExtra("ta.enabled.pop")) {
			settings.setMainSwitches(i.getBooleanExtra("ta.enabled", false), i.getBooleanExtra("ta.enabled.pop", false));
		}
	}
}
