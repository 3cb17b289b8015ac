/*
 * Stand-in for Firebase Analytics, which Maven Central does not serve: only the members this app
 * calls. It sends nothing anywhere; it writes each event and its parameters to the Android log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		// Firebase uploads events and does not log them like this; the tests match these exact log
		// lines.
		Log.i("FirebaseAnalytics", name + " " + params);
	}
}
