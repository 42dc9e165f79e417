/*
 * Starts the app without the shared setup and checks that the launcher opens the home activity
 * with the login page's texts and version line.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brilarex.haclient.screen.ScreenHome;

/**
 * Runs directly under Robolectric rather than through AppTest, so nothing is seeded or signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheLoginPage() {
		Ui ui = Ui.start();
		ui.waitFor("Forgot?", 10);
		assertTrue(ui.activity() instanceof ScreenHome);
		String page = ui.dump();
		for (String s : new String[] { "Login", "Register", "E-mail", "Password", "ver. " })
			assertTrue(s + " in\n" + page, page.contains(s));
	}
}
