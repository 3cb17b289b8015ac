/*
 * Relays lock-screen play and stop broadcasts to PodcastService as ACTION_PLAYER_PLAY and
 * ACTION_PLAYER_STOP commands, but only while the application holds a selected podcast. Otherwise
 * the broadcast is ignored. Each relayed command logs two analytics events tied to the selected
 * podcast: a podcast event and a podcast player event.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null){
            if(intent.getAction().equals("com.quarotor.kixfm1057.BROADCAST_PLAYER_STOP")){
                // With no selected podcast a stop broadcast does nothing at all: no service
                // command and no analytics.
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent pauseIntent = new Intent(context, PodcastService.class);
                    pauseIntent.setAction("com.quarotor.kixfm1057.ACTION_PLAYER_STOP");
                    // startForegroundService lets the command reach the service from a background
                    // receiver; on API 26 and above the service must then call startForeground
                    // promptly.
                    ContextCompat.startForegroundService(context, pauseIntent);
                    // Stop is recorded as pause in both events, and the player event gets source
                    // lock screen. getSelectedPodcast is read afresh for each call.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if(intent.getAction().equals("com.quarotor.kixfm1057.BROADCAST_PLAYER_PLAY")){
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playIntent = new Intent(context, PodcastService.class);
                    playIntent.setAction("com.quarotor.kixfm1057.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, playIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // Play maps to AUDIO_PLAYBACK in the player event, paired with a play podcast
                    // event.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
