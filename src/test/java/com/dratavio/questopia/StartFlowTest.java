/*
 * Launches the app at the splash screen through Host and checks that the splash wrote the screen
 * measurements to the "settings" preferences. It then waits for the login screen and checks the
 * server address stored on the application.
 */
package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dratavio.questopia.utils.QuestopiaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launch from SplashStartActivity to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	@Test
	public void launchReachesLoginThroughTheServer() throws Exception {
		Host host = new Host();
		Activity splash = host.launch();
		assertTrue(splash instanceof SplashStartActivity);
		SharedPreferences prefs = splash.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		// The 0 defaults apply only when a key is missing, so these checks fail if the splash
		// never wrote the values.
		assertEquals(1080, prefs.getInt("screenWidth", 0));
		assertEquals(1.0f, prefs.getFloat("heightRate", 0), 0.01f);

		// well before the splash's own 20 s fall-back
		Activity login = host.next(10000);
		assertTrue(login instanceof LoginActivity);
		assertEquals("http://127.0.0.1:18080/", ((QuestopiaApplication) login
				.getApplication()).getUrlMessage());
	}
}
