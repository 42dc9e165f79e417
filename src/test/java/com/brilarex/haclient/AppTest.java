package com.brilarex.haclient;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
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

	/** Ends the app, so its gateway connection does not live on into the next test. */
	@After
	public void quitApp() {
		ui.quit();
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
		addSiteAndGateway();
	}

	/** From the site list: adds a site and the seeded gateway found by Auto Search; the floorplan opens. */
	protected void addSiteAndGateway() {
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

	/** Opens the floorplan's left menu (the arrow at the top left) and picks an item. */
	protected void menu(String item) {
		ui.tapXY(26, 10, false);
		ui.idle(1000);
		ui.tap(item);
	}

	/** A floorplan picture as PNG bytes: two rooms and a wall on a w x h plan. */
	protected static byte[] floorplan(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(0xfff4efe6);
		Paint p = new Paint();
		p.setColor(0xffcfe3f5);
		c.drawRect(w / 2, 0, w, h, p);
		p.setColor(0xff333333);
		c.drawRect(w / 2 - 6, 0, w / 2 + 6, h, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The first view of class c in the shown windows, or null. */
	protected <T> T view(Class<T> c) {
		for (View root : ui.roots()) {
			T v = view(root, c);
			if (v != null)
				return v;
		}
		return null;
	}

	private static <T> T view(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = view(((ViewGroup) v).getChildAt(i), c);
			if (found != null)
				return found;
		}
		return null;
	}
}
