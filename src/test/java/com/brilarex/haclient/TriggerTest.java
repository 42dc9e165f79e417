/*
 * Creates, edits and deletes scene triggers through the trigger form and compares the rows the
 * store keeps. row() formats a stored trigger, newTrigger() opens the form on a type, and save()
 * confirms the form.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

/** J25: timer, feedback, sunrise and sunset triggers of a scene, on the gateway's list. */
public class TriggerTest extends GatewayDataTest {

	String row(int i) throws Exception {
		JSONObject t = store.getRows("trigger").get(i);
		// Joins type, parameter and is_disable with spaces; an empty parameter leaves two spaces,
		// as in "sunset  0".
		return t.getString("type") + " " + t.getString("parameter") + " " + t.getString("is_disable");
	}

	/**
	 * The form opens on Timer; another type is chosen through the Timer selector.
	 */
	void newTrigger(String type) {
		ui.tap("\uf067");
		ui.waitFor("New Trigger", 10);
		if (!type.equals("Timer")) {
			ui.tap("Timer");
			ui.tap(type);
		}
	}

	void save() {
		tapShown("Save");
		ui.tap("OK");
	}

	@Test
	public void timerMadeDisabledEditedIntoSunsetAndDeleted() throws Exception {
		connectWithDevices("Evening", "[]");
		menu("Trigger");
		ui.waitFor("Trigger List (0/5)", 20);
		newTrigger("Timer");
		// Tapping Enable on a new trigger stores it disabled, so is_disable is 1.
		ui.tap("Enable");
		save();
		ui.waitFor("00:00 > Evening", 20);
		// A local 00:00 is stored in UTC minutes; at UTC+8 the offset is 480, and floorMod(−480,
		// 1440) = 960 gives h=16,m=0.
		int utc = Math.floorMod(-TimeZone.getDefault().getRawOffset() / 60000, 1440);
		assertEquals("timer h=" + utc / 60 + ",m=" + utc % 60 + " 1", row(0));

		ui.tap("\uf013");
		ui.waitFor("Edit Trigger", 10);
		ui.tap("Timer");
		ui.tap("Sunset");
		// Tapping Enable again re-enables the trigger, so the row ends with 0.
		ui.tap("Enable");
		save();
		ui.waitFor("Sunset > Evening", 20);
		assertEquals("sunset  0", row(0));

		ui.tap("\uf014");
		ui.tap("\uf1f8");
		ui.waitFor("Trigger List (0/5)", 20);
		assertTrue(ui.shows("Nothing") && store.getRows("trigger").isEmpty());
	}

	@Test
	public void feedbackNeedsACommandThenSunrise() throws Exception {
		connectWithDevices("Evening", "[]");
		menu("Trigger");
		ui.waitFor("Trigger List (0/5)", 20);
		newTrigger("Feedback");
		tapShown("Save");
		// A feedback trigger cannot be saved until a device and command are chosen.
		ui.waitFor("Please select command", 5);
		pick(3, "Bulb");
		pick(4, "Brightness");
		save();
		ui.waitFor("Bulb - Brightness > Evening", 20);
		// A feedback row stores the device, the control 3 that Brightness maps to, the value 0.0
		// and the comparison gt.
		assertEquals("feedback d=" + bulb + ",c=3,v=0.0,cp=gt 0", row(0));

		newTrigger("Sunrise");
		save();
		ui.waitFor("Trigger List (2/5)", 20);
		assertTrue(ui.shows("Sunrise > Evening"));
		assertEquals("sunrise  0", row(1));
	}
}
