/*
 * Builds analytics events: each method packs its parameters into a Bundle and logs it under one
 * event name through FirebaseAnalytics. A single shared instance serves every caller, and the
 * Context is passed on only to reach FirebaseAnalytics. Both podcast methods read the podcast's
 * title, so they need a podcast.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

public class Analytics {

	public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

	private static final Analytics instance = new Analytics();

	public static Analytics getInstance(Context context) {
		return instance;
	}

	public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("source", source);
		FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
	}

	/**
	 * The label key is added only when a label is given. Example: action play, a podcast titled
	 * Morning Show and a null label log event podcast with action=play and podcast=Morning Show.
	 */
	public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("podcast", podcast.getTitle());
		if (label != null) {
			bundle.putString("label", label);
		}
		FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
	}

	public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
		Bundle bundle = new Bundle();
		// Stored by constant name, AUDIO_PLAYBACK or AUDIO_PAUSE.
		bundle.putString("event", event.name());
		bundle.putString("source", source);
		bundle.putString("podcast", podcast.getTitle());
		FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
	}
}
