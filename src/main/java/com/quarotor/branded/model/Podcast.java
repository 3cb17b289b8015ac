/*
 * An immutable pair: the title that analytics events report, and the audio address that
 * PodcastService plays.
 */
package com.quarotor.branded.model;

public class Podcast {

	private final String title;
	private final String audioUrl;

	public Podcast(String title, String audioUrl) {
		this.title = title;
		this.audioUrl = audioUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getAudioUrl() {
		return audioUrl;
	}
}
