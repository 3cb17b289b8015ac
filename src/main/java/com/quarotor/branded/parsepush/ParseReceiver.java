/*
 * Turns Parse push payloads, carried as a JSON string in the com.parse.Data extra, into either an
 * in-app broadcast or status bar notifications, and handles taps on them. onPushReceive parses the
 * payload. A chat deep link that arrives while the app reports the chat screen open is rebroadcast
 * under ACTION_RESP_MESSAGE. Any other payload has its title, alert, sound and optional media-url
 * image read and passed to generateNotification. That method posts one notification per message
 * plus a shared group summary, both opening NotificationActivity with the original extras.
 * onPushOpen logs the tap to Firebase Analytics and starts MainActivity with those same extras.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

	//ID of the group summary notification
	public static final int NOTIFICATION_ID = 888888;

	//Notification broadcasting constants
	public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

	// Group Key to signify a group notification (API level 24 and higher).
	public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.kixfm1057.NOTIFICATION_GROUP";

	/**
	 * Does nothing unless the intent carries the com.parse.Data string. The activity launch sits
	 * inside the same try block, so malformed JSON only prints a stack trace and MainActivity is
	 * not started.
	 */
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		if (intent != null) {
			if(intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
				JSONObject data = null;
				try {
					data = new JSONObject(intent.getStringExtra("com.parse.Data"));
					// optString returns an empty string, not null, for a missing key, so an absent
					// url, alert or pushStatusId arrives here as an empty string.
					String url = data.optString("url");
					String message = data.optString("alert");
					String parseCloudNotificationId = data.optString("pushStatusId");
					if(url != null && message != null) {
						//Send analytics event
						Bundle bundle = new Bundle();
						bundle.putString("message", Utility.truncate(message, 97));
						bundle.putString("url",  Utility.truncate(url, 97));
						bundle.putString("source", "push_notification");
						// alert_id is added only when the push carried a non-empty pushStatusId.
						if(parseCloudNotificationId != null && !parseCloudNotificationId.isEmpty()) {
							bundle.putString("alert_id", parseCloudNotificationId);
						}
						FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);

						//Send analytics event when they deep link to live chat
						if(url.startsWith("app://chat")){
							// A fresh bundle keeps the live_chat event to just action and origin,
							// without the tap fields logged above.
							bundle = new Bundle();
							bundle.putString("action", "entry");
							bundle.putString("origin", "message push");
							FirebaseAnalytics.getInstance(context).logEvent("live_chat", bundle);
						}
					}

					System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
					Intent openIntent = new Intent(context, MainActivity.class);
					if(intent.getExtras() != null) {
						// Copying every extra, including com.parse.Data, hands the full push
						// payload on to MainActivity.
						openIntent.putExtras(intent.getExtras());
					}
					// NEW_TASK is required because the start comes from a receiver context rather
					// than an activity. CLEAR_TOP clears anything above an existing MainActivity
					// instead of stacking another copy.
					openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(openIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The superclass method is not called, so only the handling below runs. Nothing is shown when
	 * the payload is missing or is not JSON, or when there is no alert, which is how a silent push
	 * passes through.
	 */
	@Override
	protected void onPushReceive(final Context context, final Intent intent) {
		if (intent != null) {

			if(intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
				try {
					final JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
					System.out.println("PUSH RECEIVED");

					//Check if the live chat message was received and if the user was on live chat screen open in app as a broadcast
					boolean isChatScreen = BrandedApplication.getContext().isOnChatScreen();

					String url = data.optString("url");
					// Only a chat deep link received while isOnChatScreen() is true takes the
					// broadcast route. Every other payload, including a chat link received
					// elsewhere in the app, becomes a notification.
					if(url != null && url.startsWith("app://chat") && isChatScreen) {
						final String deepLink = url.split("app://")[1];
						Intent liveChatIntent = new Intent();
						// Receivers registered for ACTION_RESP_MESSAGE get this instead of a
						// status bar notification.
						liveChatIntent.setAction(ACTION_RESP_MESSAGE);
						liveChatIntent.addCategory(Intent.CATEGORY_DEFAULT);

						String[] parts = deepLink.split("/");
						if(parts != null && parts.length > 1 && !parts[1].isEmpty()) {
							try {
								liveChatIntent.putExtra("deepLinkShowName", URLDecoder.decode(parts[1], "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						context.sendBroadcast(liveChatIntent);
					} else {
						//Vars to hold contents of parse push notification
						String title = null;
						// getString is called only after has, so a missing title or alert leaves
						// null instead of throwing. A null title later falls back to the app name.
						if(data.has("title")){
							title = data.getString("title");
						}

						String message = null;
						if(data.has("alert")){
							//alert will not be generated for silent push
							message = data.getString("alert");
						}

						//customSound: the push specifies a sound
						//defaultSound: the device default sound should be used instead of the bundled one
						boolean customSound = false;
						boolean defaultSound = true;
						// There are three cases. No sound key gives vibrate only, a sound of
						// push-sound.wav gives the bundled raw sound, and any other sound value
						// gives the device defaults.
						if(data.has("sound")){
							customSound = true;
							if(data.getString("sound").equals("push-sound.wav")){
								//push specifies the bundled sound file
								defaultSound = false;
							}
						}

						if(data.has("media-url")){
							//parse push contains an image to load into status bar notification
							DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisk(true).build();
							final String mediaUrl = data.getString("media-url");
							// These final copies exist because the anonymous listener captures
							// them. Loading is asynchronous, so the notification is posted later
							// from the callback, after onPushReceive has returned.
							final String finalMessage = message;
							final String finalTitle = title;
							final boolean finalCustomSound = customSound;
							final boolean finalDefaultSound = defaultSound;
							ImageLoader.getInstance().loadImage(mediaUrl, displayImageOptions, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									// A null bitmap, whether it comes from here or is forwarded by
									// onLoadingFailed, falls back to the text-only style. Either
									// way nothing is posted without an alert.
									if(loadedImage != null){
										//successfully loaded image
										if(finalMessage != null){
											//send the notification
											generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalCustomSound, finalDefaultSound);
										}
									} else {
										//show basic notification
										if(finalMessage != null){
											//send the notification
											generateNotification(context, intent, finalTitle, finalMessage, null, finalCustomSound, finalDefaultSound);
										}
									}
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									// Reusing onLoadingComplete with a null image means a failed
									// download still produces the plain notification.
									onLoadingComplete(imageUri, view, null);
								}
							});
						} else {
							//parse push is text only notification
							if(message != null){
								//send the notification
								generateNotification(context, intent, title, message, null, customSound, defaultSound);
							}
						}
					}
				} catch (JSONException e) {
					// Malformed JSON, or a title, alert or sound value that getString cannot
					// return as a string, drops the push with only this stack trace.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds both notifications with the same title, text, image, sound settings and tap
	 * PendingIntent. title may be null and falls back to the app name; both callers check that
	 * alert is non-null first.
	 */
	private void generateNotification(Context context, Intent intent, String title, String alert, Bitmap image, boolean customSound, boolean defaultSound){
		Random random = new Random();
		// Request codes fall in 999 to 9997. A different code per message keeps each PendingIntent
		// separate, so FLAG_UPDATE_CURRENT replaces the extras of an earlier notification only
		// when two codes happen to match.
		int contentIntentRequestCode = 999 + random.nextInt(8999);
		Intent notifyIntent = new Intent(context, NotificationActivity.class);
		if(intent.getExtras() != null) {
			notifyIntent.putExtras(intent.getExtras());
		}
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifyIntent.setPackage(context.getPackageName());

		PendingIntent notifyPendingIntent;
		// FLAG_IMMUTABLE exists only from API 23, hence the version split. Below that the
		// PendingIntent uses FLAG_UPDATE_CURRENT alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			notifyPendingIntent = PendingIntent.getActivity(
					context,
					contentIntentRequestCode,
					notifyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);
		} else {
			notifyPendingIntent = PendingIntent.getActivity(context, contentIntentRequestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
			);
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(title == null) {
			title = context.getResources().getString(R.string.app_name);
		}

		//Group summary notification, updated with the latest text on every message.
		NotificationCompat.Builder groupNotificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(title)
				.setContentText(alert)
				.setGroupSummary(true)
				.setGroup(NOTIFICATION_GROUP_KEY)
				.setContentIntent(notifyPendingIntent)
				.setAutoCancel(true);

		// Same content as the summary but without setGroupSummary, so on API 24 and above it
		// appears inside the group under NOTIFICATION_GROUP_KEY.
		NotificationCompat.Builder individualNotificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(title)
				.setContentText(alert)
				.setContentIntent(notifyPendingIntent)
				.setAutoCancel(true)
				.setGroup(NOTIFICATION_GROUP_KEY);

		if(image != null){
			groupNotificationBuilder.setLargeIcon(image);
			NotificationCompat.BigPictureStyle groupStyle = new NotificationCompat.BigPictureStyle();
			groupStyle.bigPicture(image);
			// bigLargeIcon(null) hides the large icon in the expanded view, so the image is not
			// shown twice.
			groupStyle.bigLargeIcon(null);
			groupNotificationBuilder.setStyle(groupStyle);

			individualNotificationBuilder.setLargeIcon(image);
			NotificationCompat.BigPictureStyle individualStyle = new NotificationCompat.BigPictureStyle();
			individualStyle.bigPicture(image);
			individualStyle.bigLargeIcon(null);
			individualNotificationBuilder.setStyle(individualStyle);
		} else {
			// Without an image, BigTextStyle lets a long alert expand beyond the single collapsed
			// line.
			groupNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
			individualNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
		}

		SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
		boolean soundsEnabled;
		// A missing PushSounds key counts as enabled, so sound stays on until the preference is
		// first written; after that, the stored value decides.
		if(prefs.contains("PushSounds")){
			soundsEnabled = prefs.getBoolean("PushSounds", false);
		} else {
			soundsEnabled = true;
		}

		//If sounds are enabled handle how they should behave
		if(soundsEnabled) {
			if (customSound && !defaultSound) {
				//parse push contains the custom sound file
				groupNotificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
				individualNotificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
			}else if(customSound && defaultSound){
				//this uses the default device sound for the push notification regardless of what custom sound was passed
				groupNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
				individualNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			} else {
				//parse push contains no sound params, vibrate only
				groupNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
				individualNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
		} else {
			// With sounds switched off in the preference, all three sound cases fall back to
			// vibrate only.
			groupNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			individualNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
		}

		//Use a random number for individual message IDs otherwise all messages will be replaced in the notification area.
		int notifyID = 1000 + random.nextInt(8999);
		// The summary always uses ID 888888, so each new message replaces it with the latest text.
		// That ID lies above every individual ID (1000 to 9998), so no message overwrites the
		// summary. It is posted only on API 24 (N) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mNotificationManager.notify(NOTIFICATION_ID, groupNotificationBuilder.build());
		}
		// Two messages that draw the same random ID replace one another in the notification area.
		mNotificationManager.notify(notifyID, individualNotificationBuilder.build());
	}
}
