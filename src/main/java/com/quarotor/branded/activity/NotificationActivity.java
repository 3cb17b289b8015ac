package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;

//Content intent of the push notifications: hands the tap to ParseReceiver.onPushOpen, as the Parse SDK does
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent openIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
		// Copies the push extras, such as com.parse.Data, so the receiver sees the same payload
		// that was tapped.
		openIntent.putExtras(getIntent());
		// Limits delivery to this app's own receivers.
		openIntent.setPackage(getPackageName());
		sendBroadcast(openIntent);
		finish();
	}
}
