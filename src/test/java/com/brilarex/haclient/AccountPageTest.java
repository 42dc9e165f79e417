package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;

import org.junit.Test;

public class AccountPageTest extends AppTest {

	@Test
	public void passwordChangeRulesAndLogout() {
		connect();
		menu("Account");
		ui.waitFor("Device ID", 10);
		ui.tap("Auto-Login"); // the flag alone is saved without a password
		ui.tap("Save");
		ui.tap("OK");
		ui.waitFor("Saved", 10);
		menu("Account");
		ui.waitFor("Device ID", 10);
		assertFalse(view(CheckBox.class).isChecked());
		ui.type(1, "secret123");
		ui.type(2, "short");
		ui.tap("Save");
		assertEquals("Password length at least 8-digits", ui.toast());
		ui.type(1, "not-the-old-one");
		ui.type(2, "newsecret9");
		ui.tap("Save");
		ui.tap("OK");
		ui.waitFor("Wrong old password", 10);
		ui.type(1, "secret123");
		ui.tap("Save");
		ui.tap("OK");
		ui.waitFor("Saved", 10);
		menu("Account");
		ui.tap("Logout");
		ui.tap("OK");
		ui.waitFor("Forgot?", 10);
		ui.type(2, "secret123");
		ui.tap("Login");
		ui.waitFor("Invalid account or password", 10);
		ui.type(2, "newsecret9");
		ui.tap("Login");
		ui.waitFor("Connected", 20);
	}
}
