package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest extends AppTest {

	@Test
	public void registerNeedsTheAgreementAndReturnsToTheFilledLoginPage() {
		ui.tap("Register");
		ui.type(1, "ann@example.com");
		ui.type(2, "secret123");
		ui.tap("Register");
		assertEquals("Please accept the agreement", ui.toast());
		ui.tap("this agreement");
		ui.waitFor("Privacy Policy & Terms of Use", 10);
		ui.tap("Close");
		ui.tap("I accept");
		ui.tap("Register");
		ui.waitFor("Email submitted", 10);
		ui.tap("OK");
		assertTrue(ui.dump().contains("[ann@example.com|"));
		ui.tap("Register");
		ui.tap("I accept");
		ui.type(1, "ann@example.com");
		ui.type(2, "secret123");
		ui.tap("Register");
		ui.waitFor("This e-mail is already registered", 10);
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenConfirmsTheNewDevice() {
		ui.tap("Login");
		assertEquals("Please enter E-mail and Password", ui.toast());
		register("ann@example.com", "secret123");
		ui.type(2, "wrong-password");
		ui.tap("Login");
		ui.waitFor("Invalid account or password", 10);
		ui.type(2, "secret123");
		ui.tap("Login");
		ui.waitFor("You have already login from 0 device(s)", 10);
		ui.tap("OK");
		ui.waitFor("Site List", 10);
	}

	@Test
	public void theNextStartSignsInByItself() {
		register("ann@example.com", "secret123"); // Auto-Login is checked from the start
		ui.type(2, "secret123");
		ui.tap("Login");
		ui.tap("OK");
		ui.waitFor("Site List", 10);
		ui.quit();
		ui = Ui.start();
		ui.waitFor("Site List", 20);
		// back on the login page, a look at Register and its close sign in again
		ui.back();
		ui.tap("Register");
		ui.tap("\uf00d");
		ui.waitFor("Site List", 20);
	}

	@Test
	public void overTheDeviceLimitAndAfterTheTrialLoginIsRefused() {
		register("ann@example.com", "secret123");
		for (String other : new String[] { "phone", "tablet", "laptop" })
			store.bindClient("ann@example.com", other);
		ui.type(2, "secret123");
		ui.tap("Login");
		ui.waitFor("Max. 3 devices per account. \nYou have already login from 3 device(s)", 10);
		ui.tap("OK");
		store.setRegisteredDaysAgo("ann@example.com", 31);
		ui.tap("Login");
		ui.waitFor("Your 30 days trial expired", 10);
	}

	@Test
	public void forgotPasswordNeedsAnEmail() {
		ui.tap("Forgot?");
		ui.waitFor("Reset Password", 10);
		ui.tap("Reset");
		assertEquals("Please enter your email", ui.toast());
		ui.type(1, "nobody@example.com");
		ui.tap("Reset");
		ui.waitFor("Invalid e-mail", 10);
		ui.tap("\uf00d");
		register("ann@example.com", "secret123");
		ui.tap("Forgot?");
		ui.tap("Reset");
		ui.waitFor("Email submitted", 10);
	}
}
