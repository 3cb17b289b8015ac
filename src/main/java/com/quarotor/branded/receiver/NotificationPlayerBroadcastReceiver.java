/*
 * Relays lock-screen player broadcasts to StreamService: BROADCAST_PLAYER_STOP becomes
 * ACTION_PLAYER_STOP and BROADCAST_PLAYER_PLAY becomes ACTION_PLAYER_PLAY. Each command is
 * followed by a Firebase streaming player event tagged lock screen.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null){
            if(intent.getAction().equals("com.quarotor.kixfm1057.BROADCAST_PLAYER_STOP")){
                Intent pauseIntent = new Intent(context, StreamService.class);
                pauseIntent.setAction("com.quarotor.kixfm1057.ACTION_PLAYER_STOP");
                // startForegroundService lets a background receiver deliver the command; on API 26
                // and above the service must then call startForeground promptly.
                ContextCompat.startForegroundService(context, pauseIntent);
                // A stop broadcast is logged as a pause event.
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if(intent.getAction().equals("com.quarotor.kixfm1057.BROADCAST_PLAYER_PLAY")){
                Intent playIntent = new Intent(context, StreamService.class);
                playIntent.setAction("com.quarotor.kixfm1057.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
