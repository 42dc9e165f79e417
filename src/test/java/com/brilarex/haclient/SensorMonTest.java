package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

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
		// the module's own network (joined by its quoted name), then the home networks once the
		// module answers its ping; a silent module fails the ping and the config, and a search retries
		module.setAnswering(false);
		ui.tap(Radio.WIFI[0]);
		assertEquals("\"" + Radio.WIFI[0] + "\"", ((WifiManager) ui.activity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().get(0).SSID);
		ui.waitFor("Fail to connect", 10);
		module.setAnswering(true);
		ui.tap("\uf002");
		ui.tap("HomeNet");
		ui.type(1, "short");
		ui.tap("OK");
		ui.waitFor("Password must be at least 8-digits", 5);
		ui.type(1, "homepass123");
		module.setAnswering(false);
		ui.tap("OK");
		ui.waitFor("Fail to config", 10);
		module.setAnswering(true);
		ui.tap("\uf00d");
		ui.tap("HomeNet");
		ui.waitFor("Success", 20);
		assertEquals("HomeNet", module.getJoined());
		assertEquals("homepass123", module.getSetting("Spw"));
	}
}
