/*
 * Runs audio playback as a foreground service that is driven by start intents: ACTION_PLAYER_PLAY
 * plays, and any other intent pauses or releases the player. Each start command reposts the
 * notification. Its single action broadcasts the opposite command to the receiver class given at
 * construction, and the tests show that receiver turning it back into a start of this service. A
 * subclass changes the audio address and the notification id and receiver, as PodcastService does
 * with id 2.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

//Plays the station's stream; its foreground notification carries the lock-screen Play/Stop action
public class StreamService extends Service {

	public static final String ACTION_PLAYER_PLAY = "com.quarotor.kixfm1057.ACTION_PLAYER_PLAY";
	public static final String ACTION_PLAYER_STOP = "com.quarotor.kixfm1057.ACTION_PLAYER_STOP";

	/**
	 * Also the request code of the action's PendingIntent, so the stream (1) and podcast (2)
	 * notifications keep separate intents.
	 */
	private final int notificationId;
	private final Class<? extends BroadcastReceiver> playerReceiver;
	/**
	 * Null whenever nothing is loaded; release() resets it together with playingUrl.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Address given to the current player, so a Play for the same address resumes instead of
	 * reloading.
	 */
	private String playingUrl;

	public StreamService() {
		this(1, NotificationPlayerBroadcastReceiver.class);
	}

	protected StreamService(int notificationId, Class<? extends BroadcastReceiver> playerReceiver) {
		this.notificationId = notificationId;
		this.playerReceiver = playerReceiver;
	}

	//Address of the audio to play
	protected String getAudioUrl() {
		return getString(R.string.stream_url);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any action other than Play counts as a stop request.
		boolean play = intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction());
		// Runs on every command, so the notification's action flips between Stop and Play to match
		// the branch taken below.
		startForeground(notificationId, buildNotification(play));
		if (play) {
			play();
		} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			//still preparing, or nothing loaded
			release();
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	private void play() {
		String url = getAudioUrl();
		// Example: Play, then a Stop while playing pauses; a second Play with the same URL takes
		// this branch and calls start() on the kept player.
		if (mediaPlayer != null && url.equals(playingUrl)) {
			//paused on the same audio: resume it
			mediaPlayer.start();
			return;
		}
		release();
		mediaPlayer = new MediaPlayer();
		// Playback starts only once the asynchronous preparation finishes.
		mediaPlayer.setOnPreparedListener(MediaPlayer::start);
		try {
			mediaPlayer.setDataSource(url);
			playingUrl = url;
			// Returns at once; onStartCommand does not wait for the audio to load.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// An address that cannot be set leaves no player behind.
			release();
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			playingUrl = null;
		}
	}

	//The player notification: Stop while playing, Play while stopped, sent to the player receiver
	private Notification buildNotification(boolean playing) {
		Intent actionIntent = new Intent(this, playerReceiver);
		actionIntent.setAction(playing ? "com.quarotor.kixfm1057.BROADCAST_PLAYER_STOP" : "com.quarotor.kixfm1057.BROADCAST_PLAYER_PLAY");
		// From API 31 a mutability flag is required; FLAG_UPDATE_CURRENT makes an existing
		// matching PendingIntent take this intent's extras.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.app_name))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.addAction(R.drawable.ic_notification, getString(playing ? R.string.player_stop : R.string.player_play), actionPendingIntent)
				.build();
	}

	@Override
	public void onDestroy() {
		// Frees the native player when the service goes away.
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
