/*
 * Checks start-up end to end. The launch intent comes from the package manager, so the test
 * follows whichever activity the manifest declares. Robolectric then takes that activity through
 * create, start and resume, and the assertions cover what BrandedApplication.onCreate sets up.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//Starts the app as a launcher does: the manifest's launcher activity, in the application it sets up
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherActivityOpensWithApplicationSetUp() throws Exception {
		BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Resolves the component into a class Robolectric can build; throws if the class is
		// missing or is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals("com.quarotor.branded.activity.MainActivity", activity.getClass().getName());
		assertSame(app, BrandedApplication.getContext());
		assertTrue(ImageLoader.getInstance().isInited());
		// Holds only when Robolectric runs at API 26 or above, the only case in which onCreate
		// creates the channel.
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("branded_notification_channel"));
	}
}
