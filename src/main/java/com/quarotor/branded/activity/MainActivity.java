package com.quarotor.branded.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//From API 33 notifications are shown only once the user allows them
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The request code 0 is not read anywhere in this class.
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
		}
	}
}
