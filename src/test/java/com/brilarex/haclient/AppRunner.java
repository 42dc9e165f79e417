package com.brilarex.haclient;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.Services;
import stubs.Store;

/**
 * The app's start: runs the stand-ins, launches Main as the launcher would and keeps the main
 * looper running in real time, driven by the command file named by -Dcommands (one command a line,
 * see Ui.run; lines appended later are read too, until "quit"; "area NAME" and "device AREA_ID
 * DRIVER_ID NAME" put an area or a device on the seeded gateway). -Dorientation=portrait selects a
 * portrait screen; with -Dqr=TEXT its camera sees a QR code of TEXT. Not named *Test, so plain
 * test runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	/**
	 * What the device brings: -Dfiles=DIR copies DIR's files to its storage (pictures to pick a
	 * floorplan from), -Dlocation=LAT,LON is where it is (25.03,121.56 unless given), and its mic
	 * hears a voice: a tone rising and falling in loudness.
	 */
	static void device() throws Exception {
		String files = System.getProperty("files");
		if (files != null) {
			Environment.getExternalStorageDirectory().mkdirs();
			for (File f : new File(files).listFiles())
				Files.copy(f.toPath(), new File(Environment.getExternalStorageDirectory(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String[] ll = System.getProperty("location", "25.03,121.56").split(",");
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(Double.parseDouble(ll[0]));
		loc.setLongitude(Double.parseDouble(ll[1]));
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
		final long[] t = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++, t[0]++)
					buf[off + i] = (short) (8000 * Math.sin(t[0] * Math.PI / 16000) * Math.sin(t[0] * 2 * Math.PI * 220 / 16000));
				return size;
			}
		});
	}

	@Test
	public void run() throws Exception {
		Store store = Services.start().store;
		if ("portrait".equals(System.getProperty("orientation")))
			RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
		device();
		Ui ui = Ui.start();
		ui.qr = System.getProperty("qr");
		int devices = 0; // the runner's devices take the map's cells in turn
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
						System.out.println("device " + store.addDevice(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3], "127.0.0.1", devices % 7, devices++ / 7));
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
