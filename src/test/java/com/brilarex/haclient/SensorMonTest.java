package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stubs.Radio;
import stubs.SensorMonModule;
import stubs.Services;

/** The SensorMon's Wi-Fi setup (ScreenSetupSensorMon), opened from the editor of a SensorMon device. */
public class SensorMonTest extends AppTest {

	@Test
	public void joinsTheModuleToTheHomeNetwork() throws Exception {
		SensorMonModule module = Services.start().sensormon;
		int area = store.addArea("Bedroom");
		store.addDevice(area, 10, "Bedroom AC", "");
		connect();
		ui.longTap("Bedroom AC");
		ui.tap("Setup SensorMon");
		// the module's own network, then the home networks once the module answers its ping
		ui.tap(Radio.WIFI[0]);
		ui.tap("HomeNet");
		ui.type(1, "short");
		ui.tap("OK");
		ui.waitFor("Password must be at least 8-digits", 5);
		ui.type(1, "homepass123");
		ui.tap("OK");
		ui.waitFor("Success", 20);
		assertEquals("HomeNet", module.getJoined());
		assertEquals("homepass123", module.getSetting("Spw"));
	}
}
