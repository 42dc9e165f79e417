/*
 * Tests the scene editor and scene runs against the store's scene rows. control() builds the JSON
 * action list that the store is seeded with, and actions() reduces a stored list to a compact
 * string for comparison. waitState() polls a device's power state after a scene or preview runs.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J24: scenes made in the editor, run through the relay, refused and deleted. */
public class SceneTest extends GatewayDataTest {

	/** The actions as "d<device>c<control>" and "wait<seconds>", comma-separated. */
	static String actions(String control) throws Exception {
		// A "delay" entry becomes "wait" plus its time read as a double, so 1 becomes 1.0; any
		// other type is written as device and control ids.
		JSONArray a = new JSONArray(control);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			sb.append(i > 0 ? "," : "").append(o.getString("type").equals("delay") ? "wait" + o.getDouble("time")
					: "d" + o.getInt("device_id") + "c" + o.getInt("control_id"));
		}
		return sb.toString();
	}

	/**
	 * Steps come in pairs of device id and control id, or "wait" and seconds; for example (demo,
	 * 2, "wait", 1, bulb, 2) gives three entries, which actions() renders as
	 * d<demo>c2,wait1.0,d<bulb>c2. Delay entries carry the demo device id.
	 */
	String control(Object... steps) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < steps.length; i += 2)
			sb.append(i > 0 ? "," : "").append(steps[i].equals("wait") ? "{\"type\":\"delay\",\"time\":" + steps[i + 1] + ",\"device_id\":" + demo + "}"
					: "{\"type\":\"control\",\"device_id\":" + steps[i] + ",\"control_id\":" + steps[i + 1] + "}");
		return sb.append("]").toString();
	}

	void waitState(int dev, String state) {
		// Polls up to 200 × 50 ms, about 10 s; "1|-1" is the power value the tests expect after an
		// On control.
		for (int i = 0; i < 200 && !state.equals(store.getState(dev, "power")); i++)
			ui.idle(50);
		assertEquals(state, store.getState(dev, "power"));
	}

	@Test
	public void editorMakesASceneOfTwoDevicesWithADelayAndPreviewsAnAction() throws Exception {
		connectWithDevices();
		menu("Scene");
		ui.waitFor("Scene List (0/5)", 20);
		ui.tap("\uf067");
		ui.waitFor("No Action", 10);
		ui.tap("\uf067");
		// The second shown drop-down picks the device and the third picks its control.
		pick(2, "Demo");
		pick(3, "On");
		// Previewing the action runs it at once, which shows up as the demo device's state in the
		// store.
		ui.tap("\uf04b");
		waitState(demo, "1|-1");
		ui.tap("\uf017");
		ui.type(1, "1");
		ui.tap("\uf067");
		pick(2, "Bulb");
		pick(3, "Off");
		for (String s : new String[] { "Living - Demo", "On", "Delay: 1.0 s", "Living - Bulb", "Off" })
			assertTrue(s + "\n" + ui.dump(), ui.shows(s));
		ui.tap("\uf00d");
		ui.type(1, "Evening");
		tapShown("Add Scene");
		ui.tap("OK");
		ui.waitFor("Scene List (1/5)", 20);
		JSONObject s = store.getRows("scene").get(0);
		// Scenes saved from the default editor store mode 0, and "Manual" ones store mode 1.
		assertEquals("Evening 0", s.getString("name") + " " + s.getString("mode"));
		assertEquals("d" + demo + "c1,wait1.0,d" + bulb + "c2", actions(s.getString("control")));
	}

	@Test
	public void presetCopyAndManualMode() throws Exception {
		connectWithDevices();
		store.addScene(EMAIL, "Evening", control(demo, 2, "wait", 1, bulb, 2));
		menu("Scene");
		ui.waitFor("Scene List (1/5)", 20);
		ui.tap("\uf067");
		ui.tap("\uf1b3");
		ui.waitFor("Select Preset", 10);
		ui.tap("Select Preset"); // a tap on the picker's title keeps it open
		ui.tap("OK");
		ui.tap("Manual");
		assertTrue(ui.shows("Living - Demo\nOn") && ui.shows("Living - Bulb\nOn"));
		// a colour control picked after a slider leaves no slider
		ui.tap("Living - Demo\nOn");
		pick(3, "Level");
		// A Level control adds a percent slider; switching to Colour must remove it again.
		assertTrue(ui.dump(), ui.shows(" %"));
		pick(3, "Colour");
		assertFalse(ui.dump(), ui.shows(" %"));
		ui.tap("\uf0c5");
		ui.waitFor("Copy Actions from", 10);
		ui.tap("OK");
		// the copied list replaces the selection and its editor
		assertFalse(ui.shows("Select Action"));
		assertTrue(ui.shows("Living - Demo\nOff") && ui.shows("Delay: 1.0 s") && ui.shows("Living - Bulb\nOff"));
		ui.type(1, "Night");
		tapShown("Add Scene");
		ui.tap("OK");
		ui.waitFor("Scene List (2/5)", 20);
		JSONObject s = store.getRows("scene").get(1);
		assertEquals("Night 1", s.getString("name") + " " + s.getString("mode"));
		assertEquals("d" + demo + "c2,wait1.0,d" + bulb + "c2", actions(s.getString("control")));
	}

	@Test
	public void allOffPresetKeepsTheDevicesAfterADeviceWithOneControl() throws Exception {
		area = store.addArea("Living");
		// The single-control Chime is placed before Demo, so All OFF has to continue past it.
		store.addDevice(area, 9, "Chime", "192.168.50.42", 0, 0);
		demo = store.addDevice(area, 1, "Demo", "192.168.50.40", 1, 0);
		connectWith();
		menu("Scene");
		ui.waitFor("Scene List (0/5)", 20);
		ui.tap("\uf067");
		ui.tap("\uf1b3");
		ui.waitFor("Select Preset", 10);
		pick(1, "All OFF");
		ui.tap("OK");
		ui.tap("Manual");
		assertTrue(ui.dump(), ui.shows("Living - Demo\nOff"));
	}

	// GAPS fault 9: smart mode groups by device, so a delay's place in the list is not its place
	// in the scene; it used to stop the list before the next device.
	@Test
	public void smartModeListsEveryDeviceOfASceneWithADelay() throws Exception {
		connectWithDevices();
		// The delay comes last while bulb's two controls sit between demo's, so grouping by device
		// reorders the list; every device must still appear.
		store.addScene(EMAIL, "Party", control(demo, 1, bulb, 1, bulb, 3, demo, 2, "wait", 2));
		menu("Scene");
		ui.waitFor("Party", 20);
		ui.tap("\uf013");
		ui.waitFor("Edit Scene", 10);
		for (String s : new String[] { "Living - Demo", "Delay: 2.0 s", "Living - Bulb", "Brightness" })
			assertTrue(s + "\n" + ui.dump(), ui.shows(s));
	}

	@Test
	public void emptyAndRepeatedNamesAreRefused() throws Exception {
		connectWithDevices();
		store.addScene(EMAIL, "Evening", "[]");
		menu("Scene");
		ui.waitFor("Scene List (1/5)", 20);
		ui.tap("\uf067");
		tapShown("Add Scene");
		ui.waitFor("Please enter scene name", 5);
		ui.type(1, "Evening");
		tapShown("Add Scene");
		ui.tap("OK");
		ui.waitFor("This name is already used by someone", 10);
		// The repeated name is refused by the service, leaving only the seeded scene.
		assertEquals(1, store.getRows("scene").size());
	}

	@Test
	public void sceneRunsFromTheListAndTheMapThenIsDeleted() throws Exception {
		connectWithDevices();
		store.addScene(EMAIL, "Evening", control(demo, 1, "wait", 1, bulb, 1));
		menu("Scene");
		ui.waitFor("Evening", 20);
		ui.tap("Evening");
		ui.waitFor("Loading Scene...", 10);
		waitState(demo, "1|-1");
		// The one-second delay sits between the two controls, so the bulb has no power state yet.
		assertNull(store.getState(bulb, "power"));
		for (int i = 0; i < 100 && count("Evening") < 2; i++)
			ui.idle(50);
		// Both the end-of-run banner and the list entry show the name, which gives a count of 2
		// once the run ends.
		assertEquals("the end banner and the list", 2, count("Evening"));
		waitState(bulb, "1|-1");

		ui.tap("\uf00d");
		ui.waitFor("Connected", 10);
		ShadowToast.reset();
		// A tap at the map's centre opens the scene grid, from which the same scene runs again.
		ui.tapXY(640, 400, false);
		ui.idle(1000); // the scene grid slides in
		ui.tap("Evening");
		ui.waitFor("Loading Scene...", 10);
		for (int i = 0; i < 100 && count("Evening") < 2; i++)
			ui.idle(50);
		assertEquals("the end banner and the grid", 2, count("Evening"));

		menu("Scene");
		ui.waitFor("Scene List (1/5)", 20);
		ui.tap("\uf014");
		ui.tap("\uf1f8");
		ui.waitFor("Scene List (0/5)", 20);
		// An empty list shows "Nothing", and the store must hold no scene rows.
		assertTrue(ui.shows("Nothing") && store.getRows("scene").isEmpty());
	}
}
