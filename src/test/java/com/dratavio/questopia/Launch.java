package com.dratavio.questopia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Starts the program here: the stand-in game server, then the app from its launcher activity,
 * following each screen it opens for launch.seconds (default 30). Prints each screen reached and
 * writes target/last-screen.png. Run with the command in README.md; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws IOException {
		Host host = new Host();
		Activity screen = host.launch();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		long end = System.currentTimeMillis()
				+ Long.getLong("launch.seconds", 30) * 1000;
		while (System.currentTimeMillis() < end) {
			Activity next = host.next(end - System.currentTimeMillis());
			if (next != null) {
				screen = next;
				System.out.println("screen: " + screen.getClass().getSimpleName());
			}
		}
		host.screenshot("target/last-screen.png");
		System.out.println("last screen written to target/last-screen.png");
	}
}
