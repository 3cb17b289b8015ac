package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

public class BrandedApplication extends Application {

	/**
	 * Set in onCreate, so getContext returns null for any code that runs before the application is
	 * created.
	 */
	private static BrandedApplication instance;

	//Set while the live chat screen is shown, so chat pushes are handed to it instead of notified
	private boolean onChatScreen;

	//The podcast the player controls act on, chosen on the podcast screen
	private Podcast selectedPodcast;

	public static BrandedApplication getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Universal Image Loader must be initialised before any load call; the image pushes depend
		// on it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// StreamService posts to this channel id. From API 26, a notification on a channel
			// that was never created is not shown.
			NotificationChannel channel = new NotificationChannel("branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}

	public boolean isOnChatScreen() {
		return onChatScreen;
	}

	public void setOnChatScreen(boolean onChatScreen) {
		this.onChatScreen = onChatScreen;
	}

	public Podcast getSelectedPodcast() {
		return selectedPodcast;
	}

	public void setSelectedPodcast(Podcast selectedPodcast) {
		this.selectedPodcast = selectedPodcast;
	}
}
