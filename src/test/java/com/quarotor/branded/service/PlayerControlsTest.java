/*
 * Tests the lock-screen player loop for the stream service and the podcast service. A broadcast to
 * the receiver starts the service, the service plays and shows Stop, and the notification's own
 * action goes back through the receiver to stop it. The tests also check the analytics events
 * logged along the way, read back in order from the log under the FirebaseAnalytics tag. A last
 * test checks that the podcast receiver does nothing when no podcast is selected.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

//Each job starts with the broadcast that the player notification's action sends to its receiver
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

	/**
	 * A loopback address the shadow player never fetches; setUp registers it as known media.
	 */
	private static final String EPISODE_URL = "http://127.0.0.1:8000/episode-1.mp3";

	private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		for (String url : new String[]{app.getString(R.string.stream_url), EPISODE_URL}) {
			// Registers each address with a 60000 ms duration and a 0 ms preparation delay, so the
			// shadow player can prepare it as soon as the main looper idles.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	//Sends the broadcast and returns the service start it leads to, or null
	private Intent tap(Class<?> receiver, String action) {
		// Sends an explicit broadcast to the receiver class; idling the main looper then runs its
		// onReceive.
		app.sendBroadcast(new Intent(app, receiver).setAction(action));
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started no service.
		return shadowOf(app).getNextStartedService();
	}

	private static String actionTitle(StreamService service) {
		// actions[0] is the notification's only action, either Play or Stop.
		return shadowOf(service).getLastForegroundNotification().actions[0].title.toString();
	}

	//Play from the receiver, then Stop through the action of the notification that Play shows
	private <T extends StreamService> void playThenStop(Class<?> receiver, Class<T> serviceClass, String url) throws Exception {
		Intent play = tap(receiver, "com.quarotor.kixfm1057.BROADCAST_PLAYER_PLAY");
		// The receiver turns the notification's broadcast into the service's own play action.
		assertEquals(StreamService.ACTION_PLAYER_PLAY, play.getAction());
		// create() and then startCommand with start id 1 run onStartCommand, which only begins the
		// asynchronous preparation.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, play).create().startCommand(0, 1);
		// Idling delivers the prepared callback, and that callback starts playback.
		shadowOf(Looper.getMainLooper()).idle();
		T service = controller.get();
		assertTrue(service.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(url), shadowOf(service.mediaPlayer).getDataSource());
		assertEquals("Stop", actionTitle(service));

		// Sends the Stop action's PendingIntent, as a tap on the lock screen would.
		shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
		// The same controller reaches the same service instance, so the existing player gets
		// paused rather than replaced.
		controller.withIntent(stop).startCommand(0, 2);
		assertFalse(service.mediaPlayer.isPlaying());
		// The notification was reposted with the opposite action.
		assertEquals("Play", actionTitle(service));
	}

	private static List<String> events() {
		// Messages in logging order, for example streaming_player Bundle[{action=play, source=lock
		// screen}].
		return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void streamPlaysAndStopsFromLockScreen() throws Exception {
		playThenStop(NotificationPlayerBroadcastReceiver.class, StreamService.class, app.getString(R.string.stream_url));
		assertEquals(Arrays.asList(
				"streaming_player Bundle[{action=play, source=lock screen}]",
				"streaming_player Bundle[{action=pause, source=lock screen}]"), events());
	}

	@Test
	public void podcastPlaysAndStopsSelectedPodcastFromLockScreen() throws Exception {
		// PodcastService reads its audio address from this selection through the application.
		app.setSelectedPodcast(new Podcast("Morning Show", EPISODE_URL));
		playThenStop(NotificationPodcastPlayerBroadcastReceiver.class, PodcastService.class, EPISODE_URL);
		// Each podcast tap logs two events: the podcast action, then the player event with its
		// source.
		assertEquals(Arrays.asList(
				"podcast Bundle[{action=play, podcast=Morning Show}]",
				"podcast_player Bundle[{source=lock screen, podcast=Morning Show, event=AUDIO_PLAYBACK}]",
				"podcast Bundle[{action=pause, podcast=Morning Show}]",
				"podcast_player Bundle[{source=lock screen, podcast=Morning Show, event=AUDIO_PAUSE}]"), events());
	}

	@Test
	public void podcastReceiverIgnoresTapsWithoutSelectedPodcast() {
		// With nothing selected, neither Play nor Stop starts the service or logs an event.
		assertNull(tap(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.kixfm1057.BROADCAST_PLAYER_PLAY"));
		assertNull(tap(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.kixfm1057.BROADCAST_PLAYER_STOP"));
		assertTrue(events().isEmpty());
	}
}
