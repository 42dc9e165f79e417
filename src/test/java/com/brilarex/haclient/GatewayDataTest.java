package com.brilarex.haclient;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

/** The seeded gateway holding an area with two devices, and the steps its scene and trigger pages take. */
public abstract class GatewayDataTest extends AppTest {

	protected static final String EMAIL = "ann@example.com";
	protected int area, demo, bulb;

	/** The gateway holds "Living" with "Demo" (driver 1: On, Off, …) and "Bulb" (driver 3: On, Off, Brightness). */
	protected void addDevices() throws Exception {
		area = store.addArea("Living");
		demo = store.addDevice(area, 1, "Demo", "192.168.50.40", 0, 0);
		bulb = store.addDevice(area, 3, "Bulb", "192.168.50.41", 1, 0);
	}

	/** As connect(), with scenes (name, control pairs) the account had already made on the gateway. */
	protected void connectWith(String... scenes) throws Exception {
		signIn(EMAIL, "secret123");
		for (int i = 0; i < scenes.length; i += 2)
			store.addScene(EMAIL, scenes[i], scenes[i + 1]);
		addSiteAndGateway();
	}

	protected void connectWithDevices(String... scenes) throws Exception {
		addDevices();
		connectWith(scenes);
	}

	/** Opens a page from the floorplan's left menu. */
	protected void menu(String item) {
		ui.waitFor("Connected", 20);
		ui.tapXY(25, 10, false);
		ui.waitFor(item, 10);
		ui.idle(1000); // it slides in
		ui.tap(item);
	}

	/** Scrolls text into view, as a finger would, then taps it. */
	protected void tapShown(String text) {
		View v = ui.waitFor(text, 20);
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		ui.idle(200);
		ui.tap(text);
	}

	private void spinners(View v, List<View> out) {
		if (!v.isShown())
			return;
		if (v instanceof Spinner)
			out.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				spinners(((ViewGroup) v).getChildAt(i), out);
	}

	/** Opens the n-th shown drop-down list (1 = the first) and picks item. */
	protected void pick(int n, String item) {
		List<View> list = new ArrayList<View>();
		List<View> roots = ui.roots();
		spinners(roots.get(roots.size() - 1), list);
		View s = list.get(n - 1);
		s.requestRectangleOnScreen(new Rect(0, 0, s.getWidth(), s.getHeight()), true);
		ui.idle(200);
		int[] p = new int[2];
		s.getLocationInWindow(p);
		ui.tapXY(p[0] + s.getWidth() / 2f, p[1] + s.getHeight() / 2f, false);
		ui.tap(item);
		ui.idle(800);
	}

	/** How many shown texts of the topmost window equal text. */
	protected int count(String text) {
		int n = 0;
		List<View> roots = ui.roots();
		for (View v : ui.texts(roots.get(roots.size() - 1)))
			if (((android.widget.TextView) v).getText().toString().trim().equals(text))
				n++;
		return n;
	}
}
