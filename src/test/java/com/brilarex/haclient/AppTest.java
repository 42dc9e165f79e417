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
		// a sweep slowed down by a busy machine may end before the answer: search again
		for (int i = 0; i < 90 && !ui.shows(store.getGatewayName()); i++) {
			if (ui.shows("Not Found"))
				ui.tap("\uf002");
			ui.idle(1000);
		}
		ui.tap(store.getGatewayName());
		ui.tap("Add");
		ui.tap("OK");
		ui.waitFor("Connected", 20);
	}

	/** Picks an item of the floorplan's left menu, opened by the arrow at the top left. */
	protected void menu(String item) {
		ui.tapXY(20, 10, false);
		ui.idle(1000);
		ui.tap(item);
	}
}
