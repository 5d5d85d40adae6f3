package com.alvevik.tuneannouncerlib;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.alvevik.tuneannouncer.ExceptionRule;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This service performs the actual work for the TuneAnnouncer app itself. This is the
 * start point for the processing of player intents and the subsequent speech and toasts.
 */
public abstract class TAService extends Service implements TextToSpeech.OnInitListener {

	/** The BroadcastReceiver that tracks audio routing changes (SCO, headset plug, Bluetooth connections) and cleared notifications. */
	private final BroadcastReceiver stateReceiver = new AudioEventReceiver(this);
	/**
	 * The handler is created while the service is constructed, so it is bound to the main thread's
	 * looper and toasts from the queue threads reach the UI thread.
	 */
	private Handler toastHandler = new ToastHandler(this);
	/** Used to pass utterances through to the TTS engine */
	private final Queue<String> pendingSpeech = new ConcurrentLinkedQueue<String>();
	/** Whether the current TTS is speaking, 0=off,>0=on */
	final AtomicInteger speakingCount = new AtomicInteger(0);
	/** The current track being spoken (may be null) */
	protected static QueuedAnnouncement currentAnnouncement;
	/** The utterance counter */
	final AtomicLong utteranceCounter = new AtomicLong(1);
	/** The speech delay queue */
	final DelayQueue<QueuedAnnouncement> speechQueue = new DelayQueue<QueuedAnnouncement>();
	/** The scrobble queue */
	final DelayQueue<DelayedIntent> scrobbleQueue = new DelayQueue<DelayedIntent>();
	/** The main speech Text To Speech (TTS) engine */
	private TextToSpeech tts;
	/** Used to get any timer-based tasks running */
	private final java.util.Timer timer = new java.util.Timer();
	/** The last retrieved volume for the music stream */
	int musicVolume = -1;
	/** The last retrieved volume for the currently enabled streaming channel (might be the same as picked channel) */
	int speechVolume = -1;
	/** The set of scrobblable events */
	private static final String[] scrobblePreferenceKeys = { "ta.enabled.scrobble.default",
		"ta.enabled.scrobble.droid", "ta.enabled.scrobble.lastfm", "ta.enabled.scrobble.simplelfm", "ta.enabled.scrobble.spotify" };
	/** The set of all default scrobble sources*/
	private static final Set<String> defaultScrobbleSources = new HashSet<String>(Arrays.asList(scrobblePreferenceKeys));
	/** Watch for any volume settings */
	private final ContentObserver settingsObserver = new VolumeObserver(this, new Handler());
	/** Is a notification suppressed? */
	static boolean notificationsSuppressed;
	/** Whether or not we are in testing mode */
	protected boolean testing;
	/** Are we ready to speak */
	private final AtomicBoolean ttsReady = new AtomicBoolean(false);

	/**
	 * Returns the application's specific settings activity, opened from the notification.
	 *
	 * @return the application's settings activity
	 */
	protected abstract Class getSettingsActivity();

	/**
	 * Returns the application's specific control service.  This receives the toggle actions
	 * sent from the service notification.
	 *
	 * @return the application's control service
	 */
	protected abstract Class getControlServiceClass();

	/**
	 * Returns true if the application is in an active state. Used, amongst others, to enable the
	 * toggle buttons in the notification.
	 *
	 * @return true if the application is in an active state, false otherwise
	 */
	protected boolean isActive() {
		return false;
	}

	/**
	 * Set the TTS language, either forcing English or using the default locale.
	 */
	private void applyLocale() {

		// Outside active or testing mode the language is left untouched and no engine is created
		// here.
		if (isActive() || testing) {
			// Get the user preference for force-speaking in English
			boolean forceEnglish = preferences().getBoolean("ta.enabled.force.english", false);
			boolean debug = preferences().getBoolean("ta.enabled.scrobble.debug", false);

			// Set the language for the TTS
			// This may create the engine. onInit applies the locale again once the engine is
			// ready.
			TextToSpeech ttsObj = ensureTts();
			// The preference order is UK, then US, then plain English. Failing all three, a debug
			// toast is shown and the engine keeps its current language.
			if (forceEnglish) {
				if (ttsObj.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
					Log.i("TuneAnnouncer", "Forcing locale to UK ENGLISH");
					ttsObj.setLanguage(Locale.UK);
				}
				else if (ttsObj.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
					Log.i("TuneAnnouncer", "Forcing locale to US ENGLISH");
					ttsObj.setLanguage(Locale.US);
				}
				else if (ttsObj.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
					Log.i("TuneAnnouncer", "Forcing locale to ENGLISH");
					ttsObj.setLanguage(Locale.ENGLISH);
				}
				else {
					Log.i("TuneAnnouncer", "No ENGLISH TTS available...");
					toastMessage(debug, "No English TTS available, status is " + 0);
				}
			}
			else {
				Locale defaultLocale = getDefaultLocale(ttsObj);
				Log.i("TuneAnnouncer", "Using default locale: " + defaultLocale);
				ttsObj.setLanguage(defaultLocale);
			}
		}
	}

	/**
	 * Convenience method to get the stored preference storage.
	 *
	 * @return the preferences that are stored for TuneAnnouncer
	 */
	final SharedPreferences preferences() {
		// This is the same file name the platform uses for default preferences, so values from the
		// settings screen are read here. MODE_MULTI_PROCESS makes the platform reload the file
		// when another process changes it.
		return getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	}

	/**
	 * Speak the most recent entry in the "to be spoken queue", discarding older ones.
	 */
	private synchronized void speakQueued() {
		String text;
		boolean wifiOnly;
		boolean networkTts;

		if (pendingSpeech.size() > 0) {
			String id = "" + System.currentTimeMillis();
			HashMap<String, String> params = new HashMap<String, String>();
			SharedPreferences prefs = preferences();
			networkTts = prefs.getBoolean("ta.speech_network", false) && (isActive() || testing);
			wifiOnly = prefs.getBoolean("ta.speech_network_wifi", true);
			// The stream preference is stored as a string and parsed here, so a non-numeric value
			// throws NumberFormatException. The default "3" is AudioManager.STREAM_MUSIC.
			int stream = Integer.valueOf(prefs.getString("ta.audio_stream", "3"));
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
			// KEY_PARAM_VOLUME exists from API 11 onwards. "1.0" asks for full volume relative to
			// the chosen stream.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				params.put( TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0" );
			}
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			boolean usingNetworkTts = false;
			// With the Wi-Fi-only preference (default true), network synthesis is used only on a
			// Wi-Fi connection. No active network (null) always falls back to embedded synthesis.
			if (wifiOnly) {
				networkTts = networkTts && netInfo != null && ConnectivityManager.TYPE_WIFI == netInfo.getType();
			}
			if (networkTts && netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
				params.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
				usingNetworkTts = true;
			}
			else {
				params.put(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true");
			}

			// Only the newest text is spoken and everything queued before it is logged and
			// dropped. For example, three titles queued while the engine was starting give a
			// single utterance of the third.
			text = pendingSpeech.remove();

			while (!pendingSpeech.isEmpty()) {
				Log.i("TuneAnnouncer", "Ignoring " + text);
				text = pendingSpeech.remove();
			}

			// The listener is replaced on every call so that it carries whether this particular
			// utterance used network synthesis.
			ensureTts().setOnUtteranceProgressListener(new SpeechProgressListener(this, usingNetworkTts));
			// The locale is applied again on every utterance, so a change to the force-English
			// preference takes effect on the next track.
			applyLocale();
			Log.i("TuneAnnouncer", "Speaking : " + text);
			// QUEUE_FLUSH drops whatever the engine is still saying, so a newer track cuts off the
			// previous announcement instead of waiting behind it.
			int status = ensureTts().speak(text, TextToSpeech.QUEUE_FLUSH, params);
			Log.i("TuneAnnouncer", "Speak status is: " + status);
			// A speak call that returns ERROR queues no utterance, so the progress listener never
			// restores the volumes; they are put back here instead.
			if (status == TextToSpeech.ERROR) {
				Log.w("TuneAnnouncer", "Problem with Text to Speech, resetting volume to " + musicVolume);
				AudioManager audman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				Log.d("TuneAnnouncer", "Error, set volume");
				setVolumes(audman, musicVolume, speechVolume, stream);
			}
		}
	}

	/**
	 * Schedule a timer to check to see if there are items in the speech queue that need to be spoken.
	 */
	final void scheduleSpeechCheck() {
		// This is a single check after 500 ms, not a repeating one.
		timer.schedule(new PeriodicTask(this), 500L);
	}

	/**
	 * Save the current TuneAnnouncer stream and Music stream volumes.  This is used to allow the
	 * volume to be reset at the end of any spoken statements.
	 */
	final void saveVolumes() {
		AudioManager audman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int stream = Integer.valueOf(preferences().getString("ta.audio_stream", "3"));
		int tempMusicVolume = audman.getStreamVolume(AudioManager.STREAM_MUSIC);
		int tempSpeechVolume = audman.getStreamVolume(stream);
		// These two fields are the baseline that restoreVolumes and the speak-error path put back.
		// -1 means no baseline has been captured yet.
		this.musicVolume = tempMusicVolume;
		this.speechVolume = tempSpeechVolume;
		Log.i("TuneAnnouncer", "Is bluetooth SCO  on : " + audman.isBluetoothScoOn());
		Log.i("TuneAnnouncer", "Is bluetooth A2DP on : " + audman.isBluetoothA2dpOn());
		Log.i("TuneAnnouncer", "Is speakerphone on : " + audman.isSpeakerphoneOn());
		Log.i("TuneAnnouncer", "Is music active : " + audman.isMusicActive());
		Log.i("TuneAnnouncer", "Is TTS speaking : " + (speakingCount.get() != 0));
		Log.i("TuneAnnouncer", "Music volume is: " + tempMusicVolume);
		Log.i("TuneAnnouncer", "Speech volume is: " + tempSpeechVolume);
	}

	/**
	 * Restore the previous volumes of the streams.
	 */
	final void restoreVolumes() {
		AudioManager audman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int stream = Integer.valueOf(preferences().getString("ta.audio_stream", "3"));
		Log.d("TuneAnnouncer", "Resetting volume");
		setVolumes(audman, musicVolume, speechVolume, stream);
		Log.i("TuneAnnouncer", "Music volume (reset) is: " + musicVolume);
		Log.i("TuneAnnouncer", "Speech volume (reset) is: " + speechVolume);
	}

	/**
	 * Show the notification, if the user's preference allows it.
	 */
	private void showNotification() {
		SharedPreferences sp = preferences();
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The static suppression flag overrides the user's preference.
		boolean displayNotification = sp.getBoolean("ta.enabled.notification", true) && !notificationsSuppressed;

		if (displayNotification && nm != null) {
			int icon = R.drawable.notification_icon;
			Intent delete = new Intent("Notification Cleared");
			// The delete intent's action matches the receiver filter registered in onCreate. The
			// two service intents share request code 99 but differ in action, so they remain
			// distinct PendingIntents.
			PendingIntent pIntentDel = PendingIntent.getBroadcast(this, 99, delete, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, getSettingsActivity()), 0);
			Intent toggleToast = new Intent(this, getControlServiceClass());
			toggleToast.setAction("Toggle_toast");
			PendingIntent tPendent = PendingIntent.getService(this, 99, toggleToast, PendingIntent.FLAG_UPDATE_CURRENT);
			Intent toggleSpeech = new Intent(this, getControlServiceClass());
			toggleSpeech.setAction("Toggle_speech");
			PendingIntent sPendent = PendingIntent.getService(this, 99, toggleSpeech, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			boolean speech = sp.getBoolean("ta.enabled", false);
			boolean toast = sp.getBoolean("ta.enabled.pop", false);
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
			if (toast) {
				// Icons are white below API 21 and black from 21 onwards. Grey marks a feature as
				// off.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					remoteViews.setImageViewResource(R.id.toastView, R.drawable.ic_photo_size_select_large_white_48dp);
				}
				else {
					remoteViews.setImageViewResource(R.id.toastView, R.drawable.ic_photo_size_select_large_black_48dp);
				}
			}
			else {
				remoteViews.setImageViewResource(R.id.toastView, R.drawable.ic_photo_size_select_large_grey_48dp);
			}
			if (speech) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					remoteViews.setImageViewResource(R.id.speechView, R.drawable.ic_announcement_white_48dp);
				}
				else {
					remoteViews.setImageViewResource(R.id.speechView, R.drawable.ic_announcement_black_48dp);
				}
			}
			else {
				remoteViews.setImageViewResource( R.id.speechView, R.drawable.ic_announcement_grey_48dp);
			}
			// Without the active state the icons still show the current settings but do nothing
			// when tapped.
			if (isActive()) {
				remoteViews.setOnClickPendingIntent(R.id.toastView, tPendent);
				remoteViews.setOnClickPendingIntent(R.id.speechView, sPendent);
			}
			builder.setContentIntent(pIntent);
			builder.setContent(remoteViews);
			builder.setSmallIcon(icon);
			builder.setAutoCancel(false);
			builder.setDeleteIntent(pIntentDel);
			builder.setContentText(getString(R.string.notification_text));
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
			}
			// The fixed id means each call replaces the same notification rather than adding
			// another.
			nm.notify(981234, builder.build());
		}
	}

	// --------------------------------------------------------------------------------------------------------------
	// Service life-cycle processing start
	// --------------------------------------------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("TuneAnnouncer", "Service onBind called");

		// Nothing is bound to this service
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("TuneAnnouncer", "Service OnCreate called");
		// Get current device settings for volumes
		Log.i("TuneAnnouncer", "*** Setting INITIAL opening volumes ");
		// The baseline volumes are captured before any speech can change them.
		saveVolumes();
		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
			true, settingsObserver);
		// Create an Intent filter for all the audio broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// This is the action of the delete intent attached to the notification.
		intentFilter.addAction("Notification Cleared");
		// Create the receiver to track broadcasts
		registerReceiver(stateReceiver, intentFilter);

		// Register the Delay Queue
		Thread speechThread = new DelayQueueThread(this, "TA Speech DelayQueue");
		// Daemon threads do not keep the runtime from exiting.
		speechThread.setDaemon(true);
		speechThread.start();

		// Queue up any scrobbling requests
		Thread scrobbleThread = new ScrobbleQueueThread(this, "TA Scrobble DelayQueue");
		scrobbleThread.setDaemon(true);
		scrobbleThread.start();
	}

	/**
	 * Listener called when the Text To Speech is initialised. Any queued speech is spoken once the TTS is up.
	 *
	 * @param result the status of the initialisation
	 */
	@Override
	public void onInit(int result) {
		Log.i("TuneAnnouncer", "Service onInit TTS called, status: " + result);
		if (result == TextToSpeech.SUCCESS) {
			applyLocale();
			// Get the original settings in case the volume is different after the volume changes
			if (musicVolume == -1) {
				saveVolumes();
			}
			// Speak the earlier messages
			ttsReady.set(true);
			speakQueued();
		}
		else {
			// Initialisation failed.
			Log.w("TuneAnnouncer", "The text to speech engine did not initialise correctly");
			// After a failed initialisation ttsReady stays false, so any pending text is never
			// spoken by this engine.
			shutdown();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted sticky service receives a null intent
		Intent realStartIntent = intent == null ? new Intent() : new Intent(intent);

		// A null action skips all processing and reaches the shutdown at the end of the method.
		if (realStartIntent.getAction() != null) {
			Log.i("TuneAnnouncer", "Service OnStart called with intent action " + realStartIntent.getAction());
			String action = realStartIntent.getAction();
			SharedPreferences sp = preferences();
			boolean speechEnabled = isSpeechEnabled();
			boolean toastEnabled = isToastEnabled();

			if ("".equals(action.trim())) {
				Log.w("TuneAnnouncer", "(stopping) Unrecognised action with intent " + realStartIntent);
				shutdown();
				return START_STICKY;
			}

			// Process an actual notification enable/disable request
			if ("Toggle_notification".equals(action)) {
				// The "show" defaults to true
				boolean show = realStartIntent.getBooleanExtra("show", true);
				sp.edit().putBoolean("ta.enabled.notification", show).apply();
				if (show) {
					showNotification();
				}
				else {
					// Hiding the notification also shuts the service down before the notifications
					// are cancelled.
					shutdown();
					cancelNotifications();
				}
				return START_STICKY;
			}

			// A request to enable/disable toasting
			if ("Toggle_toast".equals(action)) {
				// The stored value becomes the inverse of the effective state read at the start of
				// this call.
				sp.edit().putBoolean("ta.enabled.pop", !toastEnabled).apply();
				showNotification();
				sendStateBroadcast(speechEnabled, !toastEnabled);
				return START_STICKY;
			}

			// A request to enable/disable speaking
			if ("Toggle_speech".equals(action)) {
				// If turning off, then stop any TTS immediately
				if (speechEnabled) {
					stopSpeech();
				}
				sp.edit().putBoolean("ta.enabled", !speechEnabled).apply();
				showNotification();
				sendStateBroadcast(!speechEnabled, toastEnabled);
				return START_STICKY;
			}

			// This must be a track change intent, so process it as such!
			logIntent(realStartIntent);
			// The testing flag is reset by every track intent and stays set on the service until
			// the next one arrives.
			testing = realStartIntent.getBooleanExtra("ta.testing", false);
			boolean toastDebug = sp.getBoolean("ta.enabled.scrobble.debug", false);
			// When the set has never been stored, every source is treated as enabled.
			Set<String> scrobbleSources = sp.getStringSet("ta.enabled.scrobble", defaultScrobbleSources);
			boolean defaultScrobbleEnabled = scrobbleSources.contains("ta.enabled.scrobble.default");
			boolean droidScrobbleEnabled = scrobbleSources.contains("ta.enabled.scrobble.droid");
			boolean lastFmEnabled = scrobbleSources.contains("ta.enabled.scrobble.lastfm");
			boolean simpleLfmEnabled = scrobbleSources.contains("ta.enabled.scrobble.simplelfm") || testing;
			boolean spotifyEnabled = scrobbleSources.contains("ta.enabled.scrobble.spotify");
			// -1 means the id extra is absent, null or non-numeric. It only matters for the
			// play-state branch that requires an id.
			long id = -1;

			if (realStartIntent.hasExtra("id")) {
				Object o = realStartIntent.getExtras().get("id");
				if (o != null) {
					try {
						id = Long.valueOf(o.toString());
					}
					catch (NumberFormatException nfe) {
						// If the ID is not numeric, treat it as if the id is not set at all
						Log.d("TuneAnnouncer", "String ID found, ignoring " + o);
					}
				}
			}
			// The shutdown extra is honoured before any notification or scheduled shutdown is
			// touched.
			if (realStartIntent.hasExtra("shutdown")) {
				shutdown();
				stopSelf();
				return START_STICKY;
			}
			// Schedule a shutdown in 900 seconds (15 minutes)
			AlarmScheduler.scheduleShutdown(this, realStartIntent, 60 * 15);
			boolean isPlaying = isPlaying(realStartIntent);
			//This adds the initial notification popup
			if (!testing) {
				// Showing or cancel notifications, according to the user's preference
				if (isPlaying) {
					showNotification();
				}
				else {
					cancelNotifications();
				}
			}

			// If there is nothing positive to do, end now
			if (!toastEnabled && !speechEnabled) {
				Log.i("TuneAnnouncer", "Nothing to do!");
				// If nothing is playing...reset the pause tracking.
				if (!isPlaying) {
					toastMessage(toastDebug, getString(R.string.cb_scrobble_default) + ": Nothing to do");
					scrobbleQueue.add(new DelayedIntent(realStartIntent, false));
				}
			}
			else if ("com.alvevik.tuneannouncer.ALARM_ANNOUNCE".equals(action)) {
				handleTrack(realStartIntent, true);
			}
			// If only a default scrobble is enabled, otherwise, let the default timeout process the change if needed
			else if (defaultScrobbleEnabled && ("com.android.music.playstatechanged".equals(action) || "com.android.music.metachanged".equals(action))) {
				toastMessage(toastDebug, getString(R.string.cb_scrobble_default) + ": Android change. Playing?" + isPlaying);
				// If playing, convert the intent to a Meta intent
				if (isPlaying) {
					// Playing intents are relabelled with the app's own metachanged action, while
					// stopped ones keep the player's action.
					realStartIntent.setAction("com.alvevik.tuneannouncer.metachanged");
				}
				// With pause processing to catch any further data from the player.
				scrobbleQueue.add(new DelayedIntent(realStartIntent, isPlaying));
			}
			// HTC play state changes are only processed when they carry an ID
			else if (defaultScrobbleEnabled &&
				(("com.htc.music.playstatechanged".equals(action) && id != -1) || ("com.htc.music.metachanged".equals(action)))) {
				toastMessage(toastDebug, getString(R.string.cb_scrobble_default) + ": HTC change. Playing? " + isPlaying);
				// If playing, convert the intent to a Meta intent
				if (isPlaying) {
					realStartIntent.setAction("com.alvevik.tuneannouncer.metachanged");
				}
				// With pause processing to catch any further data from the player.
				scrobbleQueue.add(new DelayedIntent(realStartIntent, isPlaying));
			}
			else if (droidScrobbleEnabled && "net.jjc1138.android.scrobbler.action.MUSIC_STATUS".equals(action)) {
				int state = realStartIntent.getIntExtra("state", 0);
				toastMessage(toastDebug, getString(R.string.cb_scrobble_droid) + ": Change.  State " + state + ", Playing? " + isPlaying);
				// If playing, convert the intent to a Meta intent
				if (isPlaying) {
					// If the lookup fails, the intent keeps its original action but is still
					// queued with the playing flag.
					try {
						TrackInfo ti = new TrackInfo(realStartIntent, this);
						realStartIntent.putExtra("artist", ti.getArtist());
						realStartIntent.putExtra("track", ti.getTitle());
						realStartIntent.setAction("com.alvevik.tuneannouncer.metachanged");
					}
					catch (IllegalArgumentException iae) {
						Log.w("TuneAnnouncer", "Problem looking up the track details");
						Log.w("TuneAnnouncer", iae);
					}
				}
				scrobbleQueue.add(new DelayedIntent(realStartIntent, isPlaying));
			}
			// Spotify playback state changes
			else if (spotifyEnabled && ("com.spotify.music.playbackstatechanged".equals(action))) {
				toastMessage(toastDebug, getString(R.string.cb_scrobble_spotify) + ": Spotify is playing? : " + isPlaying);
				// If playing, convert the intent to a Meta intent
				// With pause processing to catch any further data from the player.  Also filter out the adverts
				if (isPlaying) {
					try {
						TrackInfo ti = new TrackInfo(realStartIntent, this);
						if (ti.isIdentified()) {
							realStartIntent.putExtra("artist", ti.getArtist());
							realStartIntent.putExtra("track", ti.getTitle());
							realStartIntent.setAction("com.alvevik.tuneannouncer.metachanged");
						}
						else {
							Log.i("TuneAnnouncer", "Spotify advert, ignoring");
							return START_STICKY;
						}
					}
					catch (IllegalArgumentException iae) {
						Log.w("TuneAnnouncer", "Problem looking up the track details");
						Log.w("TuneAnnouncer", iae);
					}
				}

				// An advert has returned above, so only tracks and pauses are queued
				scrobbleQueue.add(new DelayedIntent(realStartIntent, isPlaying));
			}
			else if (simpleLfmEnabled && "com.adam.aslfms.notify.playstatechanged".equals(action)) {
				// A missing state (-1) is logged as Resuming or Stopping. Only states 0 and 1
				// count as playing in isPlaying.
				final int state = realStartIntent.getIntExtra("state", -1);
				String simpleLfmDirection = (state == 0 ? "Starting" : "Resuming");
				//Simple LFM was paused
				if (!isPlaying) {
					simpleLfmDirection = (state == 2 ? "Pausing" : "Stopping");
				}
				toastMessage(toastDebug, getString(R.string.cb_scrobble_simple_lfm) + ": " + simpleLfmDirection);
				// If playing, convert the intent to a Meta intent
				if (isPlaying) {
					realStartIntent.setAction("com.alvevik.tuneannouncer.metachanged");
				}
				scrobbleQueue.add(new DelayedIntent(realStartIntent, isPlaying));
			}
			else if (lastFmEnabled && "fm.last.android.metachanged".equals(action)) {
				toastMessage(toastDebug, getString(R.string.cb_scrobble_last_fm) + ": Playing");
				// With pause processing to catch any further data from the player.
				scrobbleQueue.add(new DelayedIntent(realStartIntent, isPlaying));
			}
			else if (lastFmEnabled && ("fm.last.android.playbackpaused".equals(action) || "fm.last.android.playbackcomplete".equals(action))) {
				toastMessage(toastDebug, getString(R.string.cb_scrobble_last_fm) + ": Playback complete");
				// With pause processing to catch any further data from the player.
				scrobbleQueue.add(new DelayedIntent(realStartIntent, false));
			}
			else if (lastFmEnabled && "fm.last.android.playstatechanged".equals(action)) {
				toastMessage(toastDebug, getString(R.string.cb_scrobble_last_fm) + ": Playstate changed");
				// With pause processing to catch any further data from the player.
				scrobbleQueue.add(new DelayedIntent(realStartIntent, isPlaying));
			}
			Log.i("TuneAnnouncer", "OnStart finished");
			return START_STICKY;
		}

		Log.w("TuneAnnouncer", "(stopping) Service OnStart called with intent " + realStartIntent + ", StartID: " + startId);
		shutdown();
		return START_STICKY;
	}

	@Override
	public ComponentName startService(Intent intent) {
		// Every service this class starts is logged, including the toast service.
		Log.d("TuneAnnouncer", intent.toString());
		return super.startService(intent);
	}

	/**
	 * Adjust the stream volumes only when the first utterance is being spoken.
	 *
	 * @param usingNetworkTts passed on to the volume adjustment
	 */
	private void maybeAdjustVolumes(boolean usingNetworkTts) {
		// Only the first of overlapping utterances (count 1) changes the volumes, so later ones do
		// not boost an already boosted level.
		if (speakingCount.get() == 1) {
			adjustVolumes(usingNetworkTts);
		}
	}

	/**
	 * Return the text to speech engine, creating it if needed.
	 *
	 * @return the Text To Speech engine
	 */
	private TextToSpeech ensureTts() {
		if (tts == null) {
			tts = new TextToSpeech(this, this);
		}
		return tts;
	}

	/*
	 * Stop any TTS immediately and restore the volumes. This is needed when the speech is toggled manually.
	 */
	private void stopSpeech() {
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
			restoreVolumes();
		}
	}

	/*
	 * Cancel all pending notifications.
	 */
	private void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			Log.i("TuneAnnouncer", "Cancelling notifications");
			notificationManager.cancelAll();
		}
	}

	/**
	 * Is toasting of tracks enabled
	 *
	 * @return true if toasting is enabled
	 */
	private boolean isToastEnabled() {
		SharedPreferences sp = preferences();
		// When the tasker key exists at all it overrides ta.enabled.pop, even when its value is
		// false.
		return sp.contains("ta.enabled.pop.tasker") ? sp.getBoolean("ta.enabled.pop.tasker", false) : sp.getBoolean("ta.enabled.pop", false);
	}

	/**
	 * Is speaking of track titles enabled
	 *
	 * @return true if speech is enabled
	 */
	private boolean isSpeechEnabled() {
		SharedPreferences sp = preferences();
		// The same override rule applies to speech, with ta.enabled.tasker taking precedence over
		// ta.enabled.
		return sp.contains("ta.enabled.tasker") ? sp.getBoolean("ta.enabled.tasker", false) : sp.getBoolean("ta.enabled", false);
	}

	/**
	 * Reset the pause tracking variables and shut down.
	 */
	private void resetPauseTracking() {
		SharedPreferences prefs = preferences();
		if (prefs.getBoolean("ta.speak_after_pause", true)) {
			// When the preference is on, the remembered track is replaced, so the duplicate check
			// compares against a blank entry instead of the paused track.
			lastAnnounced = new QueuedAnnouncement();
		}
		if (prefs.getBoolean("ta.toast_after_pause", true)) {
			lastToasted = new QueuedAnnouncement();
		}
		shutdown();
	}

	// --------------------------------------------------------------------------------------------------------------
	// Toast tracking processing start
	// --------------------------------------------------------------------------------------------------------------

	private static QueuedAnnouncement lastToasted;

	/** The time of the last track that was toasted */
	private static long lastToastedTime;

	private static boolean shouldToast(QueuedAnnouncement toastable) {
		String id = toastable.getTitle() + " " + toastable.getArtist() + " " + toastable.getAlbum();

		boolean result;
		// The special test track is never treated as a duplicate
		if (!"The Prodigy Fire Starter (Extended Mix) The Fat of the Land [Limited Edition]".equals(id)
			&& toastable.matchesArtistAlbumTitle(lastToasted) && (lastToastedTime + (600 * 1000) > System.currentTimeMillis())) {
			Log.w("TuneAnnouncer", "Already toasted this, ignoring: " + id);
			result = false;
		}
		else {
			lastToasted = toastable;
			lastToastedTime = System.currentTimeMillis();
			result = true;
		}
		return result;
	}

	// --------------------------------------------------------------------------------------------------------------
	// Speech tracking processing start
	// --------------------------------------------------------------------------------------------------------------

	/** The track that was last spoken */
	private static QueuedAnnouncement lastAnnounced;
	/** The time of the last track that was spoken */
	private static long lastAnnouncedTime;

	void announce(QueuedAnnouncement qa) {
		SharedPreferences prefs = preferences();
		boolean removeBrackets = prefs.getBoolean("ta.remove_brackets", false);
		String text = formatText(qa, qa.isDone());
		if (!"".equals(text)) {
			String ignoreText = prefs.getString("ta.ignore.text", "");
			if (removeBrackets) {
				text = removeBrackets(text);
			}
			// Preprocess for magic phases
			text = preprocess(text);
			Log.i("TuneAnnouncer", "Before escaping: " + text);
			// With no ignore characters there is nothing to remove (and "[]" is no valid class).
			if ( !"".equals(ignoreText)) {
				// Remove the ignore characters
				String after = text.replaceAll("[\\Q" + ignoreText + "\\E]", "");
				// Removing characters can leave runs of spaces, so they are collapsed to one.
				text = after.replaceAll(" +", " ");
			}
			Log.i("TuneAnnouncer", "After  escaping: " + text);
			Log.i("TuneAnnouncer", "Preparing to speak: " + text);
			if(!text.isEmpty()) {
				pendingSpeech.add(text);
			} else {
				Log.i("TuneAnnouncer", "Nothing to speak after removing text");
			}
			// If the TTS engine is ready, then speak (if the engine isn't ready this call is ignored and the words to speak remain in
			// the pendingSpeech queue
			if (ttsReady.get()) {
				// currentAnnouncement is only updated when the text is spoken straight away.
				currentAnnouncement = qa;
				speakQueued();
			}
		}
		else {
			Log.i("TuneAnnouncer", "Nothing to speak: " + text);
		}
	}

	/*
	 * Dump an intent bundle to the log.
	 */
	private static void logIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			Log.d("TuneAnnouncer", "Log intent extras are null");
			return;
		}
		String artist = intent.getStringExtra("artist");
		if (artist == null) {
			artist = "Unknown";
		}
		String track = intent.getStringExtra("track");
		if (track == null) {
			track = "Unknown";
		}
		String album = intent.getStringExtra("album");
		if (album == null) {
			album = "Unknown";
		}
		Log.d("TuneAnnouncer", "Log intent action : " + intent.getAction());
		Log.d("TuneAnnouncer", "Log intent data : " + artist + "|" + track + "|" + album);
		Bundle b = intent.getExtras();

		for (String key : b.keySet()) {
			Log.d("TuneAnnouncer", "Log intent Key : " + key + " Data: " + b.get(key));
		}
	}

	/*
	 * Remove any parenthesised and square-bracketed text from the string.
	 */
	private static String removeBrackets(String t) {
		String result = t;
		// The patterns match only innermost brackets, and removeMatches repeats them. For example,
		// "a (b (c) d) e" loses "(c)" and then "(b  d)", leaving "a  e". Round brackets are
		// removed before square ones.
		result = removeMatches(result, Pattern.compile("\\([^()]*\\)"));
		result = removeMatches(result, Pattern.compile("\\[[^\\[\\]]*\\]"));
		return result;
	}

	/*
	 * Does the intent say that the player is playing.
	 */
	private boolean isPlaying(Intent intent) {
		boolean speechNeeded = false;
		String action = intent.getAction();
		int state = intent.getIntExtra("state", -1);

		// Playing/isplaying keys are used by PowerAmp and the majority of similar media players
		if (intent.getBooleanExtra("playing", false) || intent.getBooleanExtra("isplaying", false) || "fm.last.android.metachanged".equals(action)) {
			speechNeeded = true;
		}

		//Simple LFM uses "state" to determine if the track is playing or stopped.
		if ("com.adam.aslfms.notify.playstatechanged".equals(action) && (state == 0 || state == 1)) {
			speechNeeded = true;
		}
		Log.d("TuneAnnouncer", "Is playing? " + speechNeeded);
		return speechNeeded;
	}

	/**
	 * Returns true if the QueuedAnnouncement has not already been spoken (and thus it is likely that there is a duplicate intent that needs to be
	 * ignored).
	 *
	 * @param toSpeak the QueuedAnnouncement that is intended to be spoken
	 * @return true if the QueuedAnnouncement has not been seen before
	 */
	private static boolean shouldSpeak(QueuedAnnouncement toSpeak) {
		String id = toSpeak.getTitle() + " " + toSpeak.getArtist() + " " + toSpeak.getAlbum();

		boolean result;
		// The special test track is never treated as a duplicate
		if (!"The Prodigy Fire Starter (Extended Mix) The Fat of the Land [Limited Edition]".equals(id)
			&& toSpeak.matchesArtistAlbumTitle(lastAnnounced) && (lastAnnouncedTime + (600 * 1000) > System.currentTimeMillis())) {
			Log.w("TuneAnnouncer", "Already spoken this, ignoring: " + id);
			result = false;
		}
		else {
			lastAnnounced = toSpeak;
			lastAnnouncedTime = System.currentTimeMillis();
			result = true;
		}
		return result;
	}

	// --------------------------------------------------------------------------------------------------------------
	// Volume processing start
	// --------------------------------------------------------------------------------------------------------------

	/*
	 * Adjust the stream volumes according to the notification preference selections.
	 */
	protected void adjustVolumes(boolean usingNetworkTts) {
		AudioManager audman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		SharedPreferences prefs = preferences();
		// Convert the numeric choices from the Preferences into an extra increase factor for each stream
		float networkBoost = usingNetworkTts ? 0.5f : 0.0f;
		// Slider values are truncated to one decimal place, e.g. 0.87 becomes 0.8. With the
		// default 1.0 and usingNetworkTts=false, speechVol = 0 + 0.5 + 1.0 = 1.5.
		float speechSlider = (int) (prefs.getFloat("ta.enabled.slider.volume.speech", 1f) * 10f) / 10f;
		float speechVol = networkBoost + 0.5f + speechSlider;
		float musicVol = (int) (prefs.getFloat("ta.enabled.slider.volume.music", 10f) * 10f) / 10f;
		// Get the normalised value of the music stream boost
		int stream = Integer.valueOf(prefs.getString("ta.audio_stream", "3"));
		float maxSpeechVolume = audman.getStreamMaxVolume(stream);
		float maxMusicVolume = audman.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The music volume is scaled to the speech stream's range and multiplied by the speech factor
		int speak = (int) ((musicVolume * maxSpeechVolume / maxMusicVolume) * speechVol);
		// The result is clamped to 1..maxSpeechVolume, so speech is never muted and never exceeds the stream
		// maximum.
		if (speak > maxSpeechVolume) {
			speak = (int) maxSpeechVolume;
		}
		else if (speak < 1) {
			speak = 1;
		}
		// Calculate the boosted music stream volume
		int music = (int) (musicVolume * musicVol);

		Log.i("TuneAnnouncer", "Speech stream is " + stream);
		Log.i("TuneAnnouncer", "Max speaking volume is " + maxSpeechVolume);
		Log.d("TuneAnnouncer", "Setting volume");
		setVolumes(audman, music, speak, stream);
	}

	private static void setVolumes(AudioManager audman, int music, int speak, int stream) {
		Log.i("TuneAnnouncer", "*** Setting speech volumes *** ");
		// Volumes are written only when they differ from the current value. Flag 0 sets them
		// without showing the volume UI.
		if (audman.getStreamVolume(AudioManager.STREAM_MUSIC) != music) {
			audman.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0);
			Log.i("TuneAnnouncer", "Setting the music volume to " + music);
		}

		// When the speech stream is the music stream it is left alone, because the music value was
		// already written above.
		if (audman.getStreamVolume(stream) != speak && stream != AudioManager.STREAM_MUSIC) {
			audman.setStreamVolume(stream, speak, 0);
			Log.i("TuneAnnouncer", "Setting the speaking volume to " + speak);
		}
	}

	/**
	 * Given a string and a Pattern, repeatedly remove any instances of the Pattern from the string.
	 *
	 * @param s the string to remove instances from
	 * @param p the Pattern to look for in s
	 * @return the string with all instances of p removed
	 */
	private static String removeMatches(String s, Pattern p) {
		Matcher m = p.matcher(s);

		// Each pass removes at least two characters, so the loop ends once no bracket pair
		// remains.
		while (m.find()) {
			s = m.replaceAll("");
			m = p.matcher(s);
		}
		return s;
	}

	/**
	 * Find the first data exception that matches the current song.
	 *
	 * @param ta The track details
	 * @param prefs The speech preferences to load exceptions from
	 * @return the matching data exception, or null if there is none
	 */
	private ExceptionRule findException(QueuedAnnouncement ta, SharedPreferences prefs) {
		Set<ExceptionRule> exceptions = null;
		ExceptionRule result = null;

		try {
			exceptions = (Set<ExceptionRule>) SerializationUtil.deserialize(prefs.getString("ta.exceptions", null));
		}
		catch (IOException ioe) {
			// A deserialisation failure leaves no rules, so the track is handled as if no
			// exception matched.
			Log.w("TuneAnnouncer", "Cannot deserialise exceptions " + ioe.getMessage());
		}

		if (exceptions != null) {
			for (ExceptionRule exception : exceptions) {
				// Each rule's text is compiled as a case-insensitive regular expression. Iteration
				// stops at the first rule that matches any of its enabled fields.
				Pattern p = Pattern.compile(exception.getText(), Pattern.CASE_INSENSITIVE);
				if ((exception.isInAlbum() && p.matcher(ta.getAlbum()).find()) || (exception.isInArtist() && p.matcher(ta.getArtist()).find())
					|| (exception.isInTrack() && p.matcher(ta.getTitle()).find())) {
					// Found one!
					result = exception;
					break;
				}
			}
		}
		return result;
	}

	// --------------------------------------------------------------------------------------------------------------
	// Service life-cycle handling start
	// --------------------------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		Log.i("TuneAnnouncer", "About to shutdown the TTS");
		if (tts != null) {
			try {
				// Stop first
				tts.stop();
				tts.shutdown();
			}
			catch (Exception e) {
				Log.e("TuneAnnouncer", "Exception when shutting down the TTS: " + e.getMessage());
			}
			tts = null;
		}
		// These undo the two registrations made in onCreate.
		getContentResolver().unregisterContentObserver(settingsObserver);
		unregisterReceiver(stateReceiver);
		timer.cancel();
		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------------------------------
	// Track data parsing start
	// --------------------------------------------------------------------------------------------------------------

	/**
	 * Stop any speech, clear the queues and stop the service.
	 */
	public void shutdown() {
		Log.d("TuneAnnouncer", "Shutting down TA");
		// Speech is stopped, and the volumes restored, before the queues are cleared, so nothing
		// pending can start speaking again before stopSelf.
		stopForeground(true);
		stopSpeech();
		speechQueue.clear();
		scrobbleQueue.clear();
		stopSelf();
	}

	/**
	 * Process the track data extracted from an intent.
	 *
	 * @param intent the Intent to process for the track details
	 * @param isPlaying whether the track is playing; if not, the pause tracking is reset
	 */
	public void handleTrack(Intent intent, boolean isPlaying) {
		if (!isPlaying) {
			// Reset the track pause tracking as the track has stopped (whether paused or permanently)
			resetPauseTracking();
			return;
		}

		String artist = intent.getStringExtra("artist");
		String title = intent.getStringExtra("track");
		String album = intent.getStringExtra("album");

		QueuedAnnouncement track = new QueuedAnnouncement(title, artist, album);

		SharedPreferences prefs = preferences();
		boolean speakAtEnd = prefs.getBoolean("ta.speak_at_end", false);
		boolean speakAtStart = preferences().getBoolean("ta.speak_at_start", false);
		int duration = 0;
		int delay = 0;

		// Length extras are read in the order secs, then duration, then length, and the first one
		// present wins.
		if (intent.hasExtra("secs")) {
			duration = intent.getIntExtra("secs", 0);
			delay = duration;
			Log.d("TuneAnnouncer", "Secs : " + duration);
		}
		else if (intent.hasExtra("duration")) {
			Object o = intent.getExtras().get("duration");
			if (o instanceof Integer) {
				duration = (Integer) o;
			}
			else if (o instanceof String) {
				// A non-numeric string gives a duration of 0.
				try {
					duration = Integer.valueOf((String) o);
				}
				catch (NumberFormatException nfe) {
					Log.w("TuneAnnouncer", "Error parsing duration: " + o);
				}
			}
			else {
				try {
					// Any other type is tried as a Long. A different type falls into the catch and
					// gives a duration of 0.
					duration = (int) ((Long) o).longValue();
				}
				catch (ClassCastException cce) {
					duration = 0;
					Log.w("TuneAnnouncer", "Error parsing duration: " + o);
				}
			}
			// Values above 2000 are taken as milliseconds, e.g. 215000 becomes 215 s.
			if (duration > 2000) {
				// Assume the value is in millis...
				duration = duration / 1000;
			}
			Log.d("TuneAnnouncer", "Duration : " + duration);
			delay = duration;
		}
		else if (intent.hasExtra("length")) {
			// The length is read as a long and truncated to int. Its units are not converted.
			duration = (int) intent.getLongExtra("length", 0);
			Log.d("TuneAnnouncer", "Length : " + duration);
			delay = duration;
		}
		else {
			if (speakAtEnd) {
				Log.w("TuneAnnouncer", "Can't speak at end as there is no track length data in the intent!");
			}
			delay = 0;
			duration = 0;
		}

		// Both duplicate checks run before the exception rules, so a track is recorded as seen
		// even when a rule suppresses it.
		boolean speak = shouldSpeak(track);
		boolean toast = shouldToast(track);
		boolean noToast = false;
		boolean noAnnouncement = false;
		ExceptionRule exceptionRule = findException(track, preferences());
		if (exceptionRule != null) {
			noToast = exceptionRule.isNoToast();
			noAnnouncement = exceptionRule.isNoAnnouncement();
		}
		Log.d("TuneAnnouncer", "Matching exception phrase?  " + (exceptionRule == null ? "" : exceptionRule.getText()));
		Log.d("TuneAnnouncer", "No Toast   ?  " + noToast);
		Log.d("TuneAnnouncer", "No Announce?  " + noAnnouncement);

		// In testing mode the toast is shown regardless of duplicates and exception rules.
		if (testing || (toast && (duration != -1) && !noToast)) {
			toast(new Toaster(track, null, testing, isActive()), duration);
		}
		// End-of-track scheduling needs a known duration above 5 s and is skipped in testing.
		if (speakAtEnd && !testing && (duration > 5) && !noAnnouncement) {
			int leewayInSeconds;
			if (!testing) {
				Bundle b = intent.getExtras();
				Object o = null;
				if (intent.hasExtra("position")) {
					o = b.get("position");
				}
				else if (intent.hasExtra("playbackPosition")) {
					o = b.get("playbackPosition");
				}
				if (o != null) {
					if (o instanceof Long) {
						// The leeway is the time left in the track. For example, a 240 s duration
						// at position 60000 ms gives 240 − 60 = 180 s.
						leewayInSeconds = (int) (duration - ((Long) o).longValue() / 1000L);
					}
					else {
						// Otherwise the position is an Integer, a Double or a numeric String; any
						// other value counts as no position.
						try {
							leewayInSeconds = duration - (int) (Double.parseDouble(o.toString()) / 1000);
						}
						catch (NumberFormatException nfe) {
							leewayInSeconds = delay;
						}
					}
				}
				else {
					// Without a position the full duration is used, which assumes the track has
					// just started.
					leewayInSeconds = delay;
				}
			}
			else {
				leewayInSeconds = delay;
			}
			// Schedule the announcement for the end of the track
			track.setDone(true);
			AlarmScheduler.scheduleAnnounce(this, intent, leewayInSeconds, formatText(track, true));
		}
		// A duration of -1 forces an immediate announcement, which is marked done.
		if (((speakAtStart && speak && !noAnnouncement) || testing) || (duration == -1)) {
			if (ensureTts().isSpeaking()) {
				Log.e("TuneAnnouncer", "Whoa, we're speaking, dude");
			}
			Log.d("TuneAnnouncer", "Playing immediately for: ");
			track.setDone(duration == -1);
			queueAnnouncement(track, duration);
		}
	}

	// --------------------------------------------------------------------------------------------------------------
	// Track information toasting start
	// --------------------------------------------------------------------------------------------------------------

	/**
	 * Return the locale of the default TTS voice, or the configured locale if there is none.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Locale getDefaultLocale(TextToSpeech tts) {
		// getDefaultVoice exists only from API 21. Earlier versions, a null engine or no default
		// voice fall back to the configuration locale.
		if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Voice voice = tts.getDefaultVoice();
			if (voice != null) {
				return voice.getLocale();
			}
		}
		return getResources().getConfiguration().locale;
	}

	/**
	 * Display the current track details.
	 *
	 * @param toastDetails the track to toast
	 *@param duration the length of the track in seconds
	 */
	protected void toast(Toaster toastDetails, int duration) {
		Log.i("TuneAnnouncer", "Toasting!");
		if (isToastEnabled()) {
			// A duration of -1 suppresses the toast unless in testing mode.
			if ((duration != -1) || testing) {
				startToastService(toastDetails);
			}
		}
	}

	/**
	 * Queue the track.
	 *
	 * @param toSpeak the track details
	 * @param duration the duration of the track in seconds
	 */
	private void queueAnnouncement(QueuedAnnouncement toSpeak, int duration) {
		Log.i("TuneAnnouncer", "Announcing!");
		SharedPreferences prefs = preferences();
		if (isSpeechEnabled()) {
			// Creating the engine here lets its asynchronous initialisation start before the delay
			// queue releases the announcement.
			ensureTts();
			boolean endOfSong = prefs.getBoolean("ta.speak_pause", false);
			// Without a pause, process this speech as quickly as possible
			long delayInMillis = (duration == -1 || testing || !endOfSong) ? 250 : System.currentTimeMillis() + 2000 /* 2 seconds */;
			toSpeak.setExpiryTime(delayInMillis);
			speechQueue.put(toSpeak);
		}
		else {
			Log.i("TuneAnnouncer", "Neither track nor artist speech is enabled");
		}
	}

	/**
	 * Taking the users preference, convert this track into a string according to the users notification preference.
	 *
	 * @param ta the track details
	 * @param speaking unused
	 * @return a string of the track details in ready for toast of speech
	 */
	protected String formatText(QueuedAnnouncement ta, boolean speaking) {
		String result = preferences().getString("ta.pro.text", "");
		// Only %r (artist) and %t (title) are substituted, and a null value becomes a single
		// space. For example, "%t by %r" gives "Song by Band".
		result = result.replace("%r", ta.getArtist() == null ? " " : ta.getArtist()).replace("%t", ta.getTitle() == null ? " " : ta.getTitle());
		return result;
	}

	/**
	 * Send a toast message to the UI thread handler.
	 *
	 * @param debugScrobble whether this is a scrobble debug message
	 * @param text the text to toast
	 */
	protected void toastMessage(boolean debugScrobble, String text) {
		Message m = new Message();
		Bundle b = new Bundle();
		b.putBoolean("debug", debugScrobble);
		b.putString("toast_message", text);
		m.setData(b);
		// Send the message to the UI thread
		toastHandler.sendMessage(m);
	}

	/**
	 * Start up the toast service.
	 *
	 * @param td the track details to toast
	 */
	private void startToastService(Toaster td) {
		Intent intent = new Intent(this, TAToastService.class);
		intent.putExtra("toast", td);
		startService(intent);
	}

	/**
	 * Broadcast the current state of the the speech and toast features.
	 *
	 * @param speech enabled flag to send
	 * @param toast toast enabled flag to send
	 */
	private void sendStateBroadcast( boolean speech, boolean toast ) {
		// The state broadcast is only sent when the application is active.
		if (isActive()) {
			Intent broadcast = new Intent("TuneAnnouncer");
			broadcast.putExtra("ta.enabled", speech);
			broadcast.putExtra("ta.enabled.pop", toast);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Hook to transform the text before it is spoken; returns it unchanged by default.
	 */
	protected String preprocess(String text) {
		return text;
	}
}
