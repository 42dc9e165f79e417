package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilarex.haclient.abstracts.ExLabel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.HueBridge;
import stubs.Radio;
import stubs.Relay;
import stubs.Services;
import stubs.UPnPRenderer;

/** The device editor on the floorplan: the catalogue, adding, editing, deleting, learning and finding devices. */
public class DeviceEditorTest extends AppTest {

	// an empty spot of the floorplan, below the rows of seeded icons
	static final float X = 700, Y = 620;

	private void openAddDevice() {
		ui.tapXY(X, Y, true);
		ui.tap("Add Device");
		ui.waitFor("Category", 10);
	}

	// picks the items of the category, brand, model … lists in turn (lists of one item pick themselves);
	// the chosen driver has loaded once the Advanced tab is no longer greyed out ("Loading..." hides it meanwhile)
	private void pick(String... items) {
		for (int i = 0; i < items.length; i++) {
			ui.tapSpinner(i + 1);
			ui.tap(items[i]);
		}
		for (int i = 0; i < 200 && !(ui.find("Advanced") instanceof ExLabel advanced && advanced.isEnable()); i++)
			ui.idle(100);
	}

	private void closeEditor() {
		ui.tap("\uf00d");
		ui.tap("Yes");
		ui.idle(500);
	}

	private void waitGone(String text) {
		for (int i = 0; i < 200 && ui.shows(text); i++)
			ui.idle(100);
		assertFalse(text + " still shown", ui.shows(text));
	}

	// waits for one of the texts shown exactly (not only inside a longer one, as a search result holds the address)
	private void waitExactly(int seconds, String... texts) {
		for (int i = 0; i < seconds * 10; i++) {
			for (View v : ui.texts(ui.roots().get(ui.roots().size() - 1)))
				if (java.util.Arrays.asList(texts).contains(((TextView) v).getText().toString()))
					return;
			ui.idle(100);
		}
		throw new AssertionError("not shown: " + java.util.Arrays.asList(texts) + "\n" + ui.dump());
	}

	// the button with glyph on the row of the name/value table that shows name
	private View rowButton(String name, String glyph) {
		for (View v : ui.texts(ui.roots().get(0)))
			if (((TextView) v).getText().toString().equals(name)) {
				ViewGroup row = (ViewGroup) v.getParent();
				for (int i = 0; i < row.getChildCount(); i++)
					if (row.getChildAt(i) instanceof TextView && ((TextView) row.getChildAt(i)).getText().toString().equals(glyph))
						return row.getChildAt(i);
			}
		throw new AssertionError("no " + glyph + " on row " + name + "\n" + ui.dump());
	}

	private JSONObject control(JSONObject device, String name) throws Exception {
		JSONArray arr = new JSONArray(device.getString("control"));
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).getString("name").equals(name))
				return arr.getJSONObject(i);
		return null;
	}

	private void save(String button) {
		ui.tap(button);
		ui.waitFor("Are you sure?", 5);
		ui.tap("OK");
		waitGone("Basic");
	}

	@Test
	public void addDeviceFromTheGlobalCacheCatalogue() throws Exception {
		store.addArea("Living");
		connect();
		openAddDevice();
		ui.tap("Add");
		ui.waitFor("No device selected", 5);
		ui.tap("Use Global Caché");
		ui.idle(1000); // the categories reload from the global cache catalogue
		pick("TV");
		// the driver's port is swept on the LAN: the IP device answers on 192.168.50.1
		waitExactly(30, "192.168.50.1");
		ui.tap("Add");
		ui.waitFor("Please input device name", 5);
		ui.type(1, "Living TV");
		save("Add");
		ui.waitFor("Living TV", 10);
		JSONObject d = store.getDevices().get(0);
		assertEquals("Living TV", d.getString("name"));
		assertEquals("192.168.50.1:4998", d.getString("address"));
		assertEquals("11", d.getString("driver_id"));
		assertEquals("global_cache", d.getString("protocol"));
		assertEquals("simple_tv", d.getString("layout_code"));
	}

	@Test
	public void editCodesThenDeleteTheDevice() throws Exception {
		int area = store.addArea("Living");
		store.addDevice(area, 2, "Hall Light", "");
		connect();
		ui.longTap("Hall Light");
		ui.tap("Unlock to edit");
		ui.type(1, "Hall Lamp");
		ui.tap("Advanced");
		ui.tap("I'm sure");
		ui.waitFor("Hex", 10);
		for (String name : new String[] { "Dim", "Spare" }) {
			ui.tap("\uf067");
			ui.type(1, name);
			ui.tap("Add");
			ui.waitFor(name, 5);
		}
		ui.type(4, "/dim");
		ui.tap(rowButton("Spare", "\uf00d"));
		ui.waitFor("Delete code", 5);
		ui.tap("OK");
		waitGone("Spare");
		// a declined save keeps the editor, and what is edited after it is saved
		ui.tap("Save");
		ui.waitFor("Are you sure?", 5);
		ui.tap("Cancel");
		ui.tap("Hex");
		save("Save");
		JSONObject d = store.getDevices().get(0);
		assertEquals("Hall Lamp", d.getString("name"));
		assertEquals("hex", d.getString("format"));
		assertEquals("/dim", control(d, "Dim").getString("code"));
		assertEquals(null, control(d, "Spare"));
		// the driver's HTML page (control 3) was downloaded and unzipped
		File page = new File(ui.activity().getFilesDir(), "hzip/3/index.html");
		for (int i = 0; i < 100 && !page.exists(); i++)
			ui.idle(100);
		assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("Light panel"));

		ui.waitFor("Hall Lamp", 10);
		ui.longTap("Hall Lamp");
		save("Delete");
		assertTrue(store.getDevices().isEmpty());
		waitGone("Hall Lamp");
	}

	@Test
	public void learnAnIrCodeIntoTheField() throws Exception {
		int area = store.addArea("Bedroom");
		store.addDevice(area, 10, "Bedroom AC", "");
		connect();
		ui.longTap("Bedroom AC");
		ui.tap("Advanced");
		ui.tap("I'm sure");
		ui.tap("Learn");
		ui.waitFor("Learning...", 5);
		ui.waitFor(Relay.LEARNED_CODE, 15);
		save("Save");
		assertEquals(Relay.LEARNED_CODE, control(store.getDevices().get(0), "On").getString("code"));
	}

	@Test
	public void openingTheEditorSweepsTheDriversPortOnTheTypedHost() {
		// GAPS fault 6: the port was cut from the driver's address at the typed address's index
		int area = store.addArea("Living");
		store.addDevice(area, 1, "Demo Box", "192.168.50.1:5000");
		connect();
		ui.longTap("Demo Box");
		// opening the editor applies the driver's port to the typed host and sweeps it
		waitExactly(20, "192.168.50.1:4998");
		waitExactly(30, "192.168.50.1");
	}

	@Test
	public void searchesOnTheLanFindTheAddress() throws Exception {
		HueBridge hue = Services.start().hue;
		store.addArea("Living");
		connect();
		// BLE: the LE scan lists the advertising peripherals; the first one is taken
		openAddDevice();
		pick("Light", "Generic", "BLE Bulb");
		ui.tap("Search");
		// either peripheral may be listed first; the first listed is taken
		waitExactly(20, Radio.BLE[0][0], Radio.BLE[1][0]);
		assertTrue(ui.shows(Radio.BLE[0][1]) && ui.shows(Radio.BLE[1][1]));
		closeEditor();
		// UPnP: the renderer answers the SSDP search; its UDN is the address
		openAddDevice();
		pick("Media Player");
		// SSDP answers come over UDP: on a busy machine a search may end before one arrives, and a
		// person would search again
		for (int i = 0; ; i++) {
			ui.tap("Search");
			try {
				waitExactly(20, UPnPRenderer.UDN);
				break;
			} catch (AssertionError e) {
				if (i == 2)
					throw e;
			}
		}
		assertTrue(ui.shows(UPnPRenderer.NAME));
		closeEditor();
		// Hue: the bridge refuses to pair until its link button is pressed, then lists its lights
		openAddDevice();
		pick("Light", "Philips");
		ui.tap("Search");
		ui.waitFor("Hue access denied", 40);
		ui.tap("OK");
		hue.pressLinkButton();
		ui.tap("Search");
		ui.waitFor("Hue Go", 40);
		waitExactly(10, "192.168.50.1:80");
	}

	@Test
	public void searchesThroughTheGatewayFindTheAddress() {
		store.addArea("Living");
		connect();
		// WeMo: the gateway lists the WeMo devices it sees
		openAddDevice();
		pick("Switch");
		ui.tap("Search");
		waitExactly(20, "192.168.50.30:49153");
		assertTrue(ui.shows("WeMo Insight"));
		closeEditor();
		// ONVIF: the first camera wants a login; a wrong one is asked again, the right one opens the stream
		openAddDevice();
		pick("Camera");
		ui.tap("Search");
		ui.waitFor("Login to 192.168.50.20", 20);
		ui.idle(1500);
		ui.type(1, "admin");
		ui.type(2, "guess");
		ui.tap("OK");
		ui.waitFor("OK", 10);
		ui.type(1, "admin");
		ui.type(2, "admin");
		ui.tap("OK");
		waitGone("Login to 192.168.50.20");
		closeEditor();
		// Z-Wave: the dongle's nodes; inclusion adds one, exclusion removes it, reset leaves the controller
		openAddDevice();
		pick("Dimmer");
		ui.tap("Search");
		ui.waitFor("Z-Wave Switch", 20);
		ui.tap("Inclusion");
		ui.tap("Inclusion Started...");
		ui.waitFor("Z-Wave Node 4", 10);
		ui.tap("Exclusion");
		ui.tap("Exclusion Started...");
		waitGone("Z-Wave Node 4");
		ui.tap("Reset");
		ui.waitFor("Reset Started... please re-mount the dongle", 10);
		ui.waitFor("Z-Wave Controller", 10);
	}
}
