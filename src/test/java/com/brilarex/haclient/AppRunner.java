package com.brilarex.haclient;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Services;

/**
 * The app's start: runs the stand-ins, launches Main as the launcher would and keeps the main
 * looper running in real time, driven by the command file named by -Dcommands (one command a line,
 * see Ui.run; lines appended later are read too, until "quit"). -Dorientation=portrait selects a
 * portrait screen. -Ddevices=10,11,1 gives the gateway an area holding a device of each of those
 * catalogue drivers (stubs/drivers.json), at 127.0.0.1. Not named *Test, so plain test runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() throws Exception {
		Services.start();
		String devices = System.getProperty("devices", "");
		if (!devices.isEmpty()) {
			int area = Services.start().store.addArea("Living Room"), x = 1;
			for (String id : devices.split(","))
				Services.start().store.addDevice(area, Integer.parseInt(id.trim()), null, "127.0.0.1", x++ % 8, 1 + x / 8);
		}
		if ("portrait".equals(System.getProperty("orientation")))
			RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
		Ui ui = Ui.start();
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("commands")))) {
			while (true) {
				String line = in.readLine();
				if (line == null) {
					ui.idle(100);
					continue;
				}
				if (line.trim().equals("quit"))
					break;
				System.out.println("> " + line);
				try {
					System.out.print(ui.run(line));
				} catch (Throwable e) {
					System.out.println("failed: " + e.getMessage());
				}
				System.out.flush();
			}
		}
	}
}
