/*
 * Robolectric tests of TAService started through Host with track or control intents. They check
 * the notification and its icons, the preferences the toggles write, stream volumes around speech,
 * the alarms a track schedules, speech queue order, and AlarmScheduler's minimum delay. Volume
 * handling is tested both through the TextToSpeech progress listener and by calling
 * SpeechProgressListener directly on a service that is only created. The static
 * notificationsSuppressed flag is cleared after each test.
 */
package com.alvevik.tuneannouncerlib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.ImageView;

import com.alvevik.tuneannouncer.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.DelayQueue;

import static com.alvevik.tuneannouncer.Host.app;
import static com.alvevik.tuneannouncer.Host.engine;
import static com.alvevik.tuneannouncer.Host.preferences;
import static com.alvevik.tuneannouncer.Host.settings;
import static com.alvevik.tuneannouncer.Host.shown;
import static com.alvevik.tuneannouncer.Host.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Host host = new Host();
    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Inspects the alarms the service schedules.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    @After
    public void endSuppression() {
        // The flag is static, so suppression set by one test would otherwise carry into the next.
        TAService.notificationsSuppressed = false;
    }

    @Test
    public void playingTrackShowsNotificationThatStopAndToggleHide() {
        settings(true, false);
        host.start(track("Noted", "Band"));
        // The toggle test shows that grey marks a feature that is off and black one that is on:
        // popups off, speech on.
        assertIcons(R.drawable.ic_photo_size_select_large_grey_48dp, R.drawable.ic_announcement_black_48dp);

        // A play-state broadcast with playing false removes the notification.
        host.start(control("com.android.music.playstatechanged").putExtra("playing", false));
        assertNull(notification());

        // Showing brings the notification back. Hiding removes it, stops the service and stores
        // the notification preference as off.
        TAService service = host.start(control("Toggle_notification").putExtra("show", true));
        assertNotNull(notification());
        host.start(control("Toggle_notification").putExtra("show", false));
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(preferences().getBoolean("ta.enabled.notification", true));
    }

    @Test
    public void togglesFlipPopupsAndSpeechAndRefreshNotification() {
        settings(true, false);
        host.start(track("Toggled", "Band"));

        host.start(control("Toggle_toast"));
        assertTrue(preferences().getBoolean("ta.enabled.pop", false));
        assertIcons(R.drawable.ic_photo_size_select_large_black_48dp, R.drawable.ic_announcement_black_48dp);

        host.start(control("Toggle_speech"));
        assertFalse(preferences().getBoolean("ta.enabled", true));
        assertIcons(R.drawable.ic_photo_size_select_large_black_48dp, R.drawable.ic_announcement_grey_48dp);
    }

    @Test
    public void clearingNotificationSuppressesItAndShutsDown() throws Exception {
        settings(true, false);
        TAService service = host.start(track("Cleared", "Band"));

        // The delete intent is taken before cancelling and then sent, as when the user clears the
        // notification; a later track still shows none.
        PendingIntent deleteIntent = notification().deleteIntent;
        notifications().cancel(981234);
        deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        host.start(track("After Clearing", "Band"));
        assertNull(notification());
    }

    @Test
    public void speechRaisesAndRestoresVolumesAndUserChangesBecomeBaseline() {
        settings(true, false);
        // Speech uses the notification stream, so that stream is the one raised.
        preferences().edit().putString("ta.audio_stream", String.valueOf(AudioManager.STREAM_NOTIFICATION)).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        TAService service = host.start(track("Loud", "Band"));
        host.awaitSpoken("Loud by Band", 1);
        // Robolectric's engine reports that utterance's start and end at once; the next is told here.
        host.settle(100);
        UtteranceProgressListener progress = shadowOf(engine()).getUtteranceProgressListener();

        // By the factors below, 10/15 of 7 steps is about 4.67, and the stream is set to 4.
        progress.onStart("1");
        // Music volume 10 of 15 on a stream of 7 steps, times 0.5 + the speech slider's 0.5.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // When the only utterance ends, the notification stream returns to the 3 saved before
        // speech.
        progress.onDone("1");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        // Outside speech, a volume-setting change makes the current volumes the new baseline: 6
        // and 2.
        userChangedVolume(service);
        assertEquals(6, service.musicVolume);
        assertEquals(2, service.speechVolume);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // Headset plug and Bluetooth connect broadcasts also save the volumes again; await waits
        // for their delivery.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.await("the volumes saved after the headset", () -> service.musicVolume == 8);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        host.await("the volumes saved after Bluetooth", () -> service.musicVolume == 9);
    }

    @Test
    public void trackSchedulesShutdownAndEndAnnouncementAlarms() throws Exception {
        settings(true, false);
        TAService service = host.start(track("Short", "Band"));
        host.awaitSpoken("Short by Band", 1);
        // The first track schedules a shutdown alarm about 15 minutes ahead (5 s tolerance), and
        // sending it stops the service.
        assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 5000);
        alarms.peekNextScheduledAlarm().operation.send();
        host.await("the shutdown", () -> shadowOf(service).isStoppedBySelf());

        // With speak-at-end on, a 200 s track brings the next alarm before now plus 201 s.
        preferences().edit().putBoolean("ta.speak_at_end", true).commit();
        host.start(track("Ending", "Band").putExtra("secs", 200));
        host.awaitSpoken("Ending by Band", 1);
        host.await("the alarm at the end", () -> alarms.peekNextScheduledAlarm().getTriggerAtMs() < System.currentTimeMillis() + 201000);
        // Android replaces the alarm PendingIntent's extras on FLAG_UPDATE_CURRENT, where Robolectric
        // merges them: the shutdown extra of the alarm it replaced is dropped, as on a device.
        Intent end = new Intent(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        end.removeExtra("shutdown");
        // Starting the alarm's intent announces the track a second time.
        host.start(end);
        host.awaitSpoken("Ending by Band", 2);
    }

    @Test
    public void speechVolumeStaysBetweenOneAndStreamMaximum() {
        preferences().edit().putString("ta.audio_stream", String.valueOf(AudioManager.STREAM_NOTIFICATION))
                .putFloat("ta.enabled.slider.volume.speech", 1f).commit();
        // Only created, so no track is announced and the fields can be set directly.
        TAService service = createdService();
        service.musicVolume = 0;
        // With the slider at 1, music volume 0 still raises the stream to 1, and music 15 raises
        // it to the stream maximum.
        new SpeechProgressListener(service, false).onStart("1");
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        service.musicVolume = 15;
        new SpeechProgressListener(service, true).onStart("2");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void volumesReturnOnlyWhenLastUtteranceEndsAndUserChangesDuringSpeechAreIgnored() {
        preferences().edit().putString("ta.audio_stream", String.valueOf(AudioManager.STREAM_NOTIFICATION)).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        TAService service = createdService();
        SpeechProgressListener progress = new SpeechProgressListener(service, false);
        // Two utterances start before either ends.
        progress.onStart("1");
        progress.onStart("2");
        int raised = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A user change while speech runs is ignored, so the music baseline stays 15.
        userChangedVolume(service);
        assertEquals(15, service.musicVolume);

        // The stream stays raised until the last utterance ends; onError counts as an end and
        // restores 2.
        progress.onDone("1");
        assertEquals(raised, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        progress.onError("2");
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void speechQueueHandsOutDueAnnouncementBeforeLaterOnes() {
        long now = System.currentTimeMillis();
        // The announcement with no expiry is handed out first against offsets of 0 to 59 days,
        // including expiry at now. The 1000L keeps the product long, since 59 days is about 5.1
        // billion ms.
        for (int day = 0; day < 60; day++) {
            QueuedAnnouncement due = new QueuedAnnouncement("Due", "Band", "Album");
            QueuedAnnouncement later = new QueuedAnnouncement("Later", "Band", "Album");
            later.setExpiryTime(now + day * 24 * 3600 * 1000L);
            DelayQueue<QueuedAnnouncement> queue = new DelayQueue<>();
            // The later one is put first, so insertion order cannot decide.
            queue.put(later);
            queue.put(due);
            assertSame("day " + day, due, queue.poll());
        }
    }

    @Test
    public void announceAlarmNeedsTenSecondsOrMore() {
        Intent track = track("Brief", "Band");
        // A 9 s delay schedules nothing and 10 s schedules an alarm.
        AlarmScheduler.scheduleAnnounce(app(), track, 9, "Brief by Band");
        assertNull(alarms.peekNextScheduledAlarm());
        AlarmScheduler.scheduleAnnounce(app(), track, 10, "Brief by Band");
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    private static Intent control(String action) {
        // An explicit intent to the app's service class, carrying the control action.
        return new Intent(app(), com.alvevik.tuneannouncer.TAService.class).setAction(action);
    }

    private static TAService createdService() {
        return Robolectric.buildService(com.alvevik.tuneannouncer.TAService.class).create().get();
    }

    /** What the system does when the user moves a volume: it tells the service a setting changed. */
    private static void userChangedVolume(Context service) {
        // A change is reported on the volume_music setting URI, then the looper is idled so that
        // the observer runs.
        service.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // Notification id 981234 is also the id the clearing test cancels.
        return shadowOf(notifications()).getNotification(981234);
    }

    private static void assertIcons(int toastIcon, int speechIcon) {
        View parent = shown(notification().contentView);
        // Drawables are compared by the resource id they were created from.
        assertEquals(toastIcon, shadowOf(((ImageView) parent.findViewById(R.id.toastView)).getDrawable()).getCreatedFromResId());
        assertEquals(speechIcon, shadowOf(((ImageView) parent.findViewById(R.id.speechView)).getDrawable()).getCreatedFromResId());
    }
}
