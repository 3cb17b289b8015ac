/*
 * Drives push handling through the receiver that the manifest registers for Parse's RECEIVE
 * broadcast. It checks the results: posted notifications, sent broadcasts and analytics log lines.
 * push() delivers one payload and collects what it posted. The tests cover a text push, an image
 * push that loads and one that fails, a chat push with the chat screen open and closed, a silent
 * push, and a tap on a posted notification.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

//Each push arrives as the Parse SDK sends it: a broadcast to the receiver that the manifest registers
@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

	private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

	private List<Notification> push(String json) throws InterruptedException {
		// Clears earlier posts so the returned list holds only this payload's notifications.
		notificationManager.cancelAll();
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
		List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
		//an image push posts from Universal Image Loader's callback, which a loader thread hands to the main looper
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			posted = shadowOf(notificationManager).getAllNotifications();
			// A payload without media-url stops after one idle. An image payload waits until
			// something is posted: at most 100 tries of 50 ms, about five seconds. It then returns
			// whatever is there, possibly an empty list.
			if (!posted.isEmpty() || !json.contains("media-url")) {
				break;
			}
			Thread.sleep(50);
		}
		return posted;
	}

	private static String text(Notification notification, String key) {
		// String.valueOf turns a missing extra into the text null, so the assertion reports a
		// mismatch instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(key));
	}

	@Test
	public void textPushPostsSummaryAndMessageUnderAppName() throws Exception {
		List<Notification> posted = push("{\"alert\":\"Tonight at eight\"}");

		// A text push posts the message plus its group summary, and both carry the same channel,
		// icon, colour, title and text.
		assertEquals(2, posted.size());
		int summaries = 0;
		for (Notification notification : posted) {
			assertEquals("branded_notification_channel", notification.getChannelId());
			assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
			assertEquals(app.getColor(R.color.link_color), notification.color);
			assertEquals("Branded Radio", text(notification, Notification.EXTRA_TITLE));
			assertEquals("Tonight at eight", text(notification, Notification.EXTRA_TEXT));
			// Counts the notifications flagged as group summary; exactly one must be.
			summaries += (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? 1 : 0;
		}
		assertEquals(1, summaries);
	}

	@Test
	public void imagePushShowsPictureAndFallsBackToTextWhenImageFails() throws Exception {
		Notification picture = push("{\"alert\":\"Look\",\"title\":\"Gig\",\"media-url\":\"drawable://" + R.drawable.ic_notification + "\"}").get(0);
		assertEquals("android.app.Notification$BigPictureStyle", picture.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Gig", text(picture, Notification.EXTRA_TITLE));

		// A file that does not exist makes the image load fail; the push is then posted as text,
		// again as message plus summary.
		List<Notification> fallback = push("{\"alert\":\"Look\",\"media-url\":\"file:///no/such/image.png\"}");
		assertEquals(2, fallback.size());
		// The first posted notification uses the expanded text style, with the alert as its big
		// text.
		assertEquals("android.app.Notification$BigTextStyle", fallback.get(0).extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Look", text(fallback.get(0), Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void chatPushGoesToOpenChatScreenInsteadOfNotification() throws Exception {
		// The %20 in the chat link must arrive decoded, as Morning Show.
		String chatPush = "{\"alert\":\"New message\",\"url\":\"app://chat/Morning%20Show\"}";
		app.setOnChatScreen(true);
		// With the chat screen open nothing is posted; the message goes out as an
		// ACTION_RESP_MESSAGE broadcast instead.
		assertTrue(push(chatPush).isEmpty());
		Intent message = shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> ParseReceiver.ACTION_RESP_MESSAGE.equals(intent.getAction())).findFirst().get();
		assertEquals("Morning Show", message.getStringExtra("deepLinkShowName"));

		app.setOnChatScreen(false);
		// The same push with the screen closed posts the usual two notifications.
		assertEquals(2, push(chatPush).size());
	}

	@Test
	public void silentPushPostsNothing() throws Exception {
		// A payload with content-available and no alert posts nothing.
		assertTrue(push("{\"title\":\"Silent\",\"content-available\":1}").isEmpty());
	}

	@Test
	public void tapLogsAnalyticsAndOpensMainActivityWithPushExtras() throws Exception {
		String data = "{\"alert\":\"Join the chat\",\"url\":\"app://chat/Morning\",\"pushStatusId\":\"p42\"}";
		// Sending the content intent records a start of NotificationActivity;
		// getNextStartedActivity pops it from the queue of started activities.
		push(data).get(0).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

		// Creating the activity broadcasts the push-open action; idling the main looper delivers
		// it so the open handler can start MainActivity.
		Robolectric.buildActivity(NotificationActivity.class, tap).create();
		shadowOf(Looper.getMainLooper()).idle();

		Intent open = shadowOf(app).getNextStartedActivity();
		assertNotNull(open);
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The payload passes unchanged through the tap, NotificationActivity and the open handler.
		assertEquals(data, open.getStringExtra("com.parse.Data"));
		String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
		assertTrue(events, events.contains("push_notification_tap") && events.contains("alert_id=p42"));
		assertTrue(events, events.contains("live_chat") && events.contains("origin=message push"));
	}
}
