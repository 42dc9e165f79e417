package com.brilarex.haclient;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Services;
import stubs.Store;

/**
 * The app's start: runs the stand-ins, launches Main as the launcher would and keeps the main
 * looper running in real time, driven by the command file named by -Dcommands (one command a line,
 * see Ui.run; lines appended later are read too, until "quit"; "area NAME" and "device AREA_ID
 * DRIVER_ID NAME" put an area or a device on the seeded gateway). -Dorientation=portrait selects a
 * portrait screen. Not named *Test, so plain test runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() throws Exception {
		Store store = Services.start().store;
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
					// what the gateway already holds: "area NAME", "device AREA_ID DRIVER_ID NAME"
					String[] w = line.trim().split(" ", 4);
					if (w[0].equals("area"))
						System.out.println("area " + store.addArea(line.trim().substring(5)));
					else if (w[0].equals("device") && w.length == 4)
						System.out.println("device " + store.addDevice(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3], "127.0.0.1", 1, 1));
					else
						System.out.print(ui.run(line));
				} catch (Throwable e) {
					System.out.println("failed: " + e.getMessage());
				}
				System.out.flush();
			}
		}
	}
}
