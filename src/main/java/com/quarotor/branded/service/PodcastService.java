package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

//Plays the selected podcast with the stream's player; its notification's action goes to the podcast receiver
public class PodcastService extends StreamService {

	public PodcastService() {
		// Id 2 keeps this notification apart from the stream's id 1.
		super(2, NotificationPodcastPlayerBroadcastReceiver.class);
	}

	@Override
	protected String getAudioUrl() {
		// Throws NullPointerException when no podcast is selected.
		return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
	}
}
