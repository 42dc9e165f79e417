package com.brilarex.haclient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Services;
import stubs.Store;

/** The app started from Main on a fresh stand-in store, and the steps that many jobs begin with. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Store store;
	protected Ui ui;

	@Before
	public void startApp() throws Exception {
		store = Services.start().store;
		store.reset();
		ui = Ui.start();
		ui.waitFor("Forgot?", 20);
	}

	protected void register(String email, String password) {
		ui.tap("Register");
		ui.tap("I accept");
		ui.type(1, email);
		ui.type(2, password);
		ui.tap("Register");
		ui.waitFor("Email submitted", 10);
		ui.tap("OK");
	}

	/** Registers, signs in on this new device and reaches the site list. */
	protected void signIn(String email, String password) {
		register(email, password);
		ui.type(2, password);
		ui.tap("Login");
		ui.waitFor("Login from new device", 10);
		ui.tap("OK");
		ui.waitFor("Site List", 10);
	}

	protected void addSite(String name) {
		ui.tap("\uf067");
		ui.type(1, name);
		ui.tap("Add");
		ui.tap("OK");
		ui.waitFor(name, 10);
	}

	/** Signs in, adds a site and the seeded gateway found by Auto Search; the floorplan opens. */
	protected void connect() {
		signIn("ann@example.com", "secret123");
		addSite("Home");
		ui.tap("Home");
		ui.waitFor(store.getGatewayName(), 20);
		ui.tap(store.getGatewayName());
		ui.tap("Add");
		ui.tap("OK");
		ui.waitFor("Connected", 20);
	}
}
