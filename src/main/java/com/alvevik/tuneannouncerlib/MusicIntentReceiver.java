package com.alvevik.tuneannouncerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * We first receive the intent here, then pass it on to the TuneAnnouncer service
 */
public class MusicIntentReceiver extends BroadcastReceiver {
	/**
	 * Subclasses override this to forward intents to a different service.
	 */
	protected Class<? extends Object> getServiceClass() {
		return TAService.class;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			Log.i("TuneAnnouncer", "MusicIntentReceiver received null Intent, exiting");
			return;
		}

		// Explicit intent to the service, carrying the received action and all its extras.
		Intent i = new Intent(context, getServiceClass());
		i.setAction(intent.getAction());
		i.putExtras(intent);
		// Start the service
		context.startService(i);
	}
}
