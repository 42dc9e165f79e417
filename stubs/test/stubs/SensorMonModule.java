// Stand-in for the SensorMon's Wi-Fi module (an HLK serial-to-Wi-Fi module) on UDP 127.0.0.1:988,
// where ScreenSetupSensorMon reaches it once joined to the module's own network (its address is the
// "sensormon_address" setting). Each datagram is one "hlkATat+<key>=<value>\r" command: "<key>=?"
// reads a setting ("mac=?" → "mac=<mac>,ok"), "<key>=<value>" stores it ("ok"; the ssid and password
// lengths must match the stored texts, else "ERR"), "Rb=1" reboots the module onto the stored home
// network (getJoined). Settings are kept for tests, which can also make it stop answering.
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SensorMonModule {
	public static final String ADDRESS = "127.0.0.1", MAC = "AC:CF:23:5E:01:9B";
	public static final int PORT = 988;

	private final Map<String, String> settings = new HashMap<String, String>();
	private String joined = "";
	private volatile boolean answering = true;

	public SensorMonModule() {
		reset();
	}

	public synchronized void reset() {
		settings.clear();
		settings.put("mac", MAC);
		settings.put("WM", "1");
		joined = "";
		answering = true;
	}

	public void setAnswering(boolean is) {
		answering = is;
	}

	public synchronized String getSetting(String key) {
		return settings.containsKey(key) ? settings.get(key) : "";
	}

	// the home network the module joined at its last reboot, "" before one
	public synchronized String getJoined() {
		return joined;
	}

	public void start() throws Exception {
		final DatagramSocket socket = new DatagramSocket(PORT, InetAddress.getByName(ADDRESS));
		Relay.thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[512];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						if (!answering) continue;
						String reply = command(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim());
						byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
						socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	synchronized String command(String cmd) {
		if (!cmd.startsWith("hlkATat+") || cmd.indexOf('=') < 0) return "ERR";
		String key = cmd.substring(8, cmd.indexOf('=')), value = cmd.substring(cmd.indexOf('=') + 1);
		if (value.equals("?")) return settings.containsKey(key) ? key + "=" + settings.get(key) + ",ok" : "ERR";
		if ((key.equals("Sssidl") && Store.toInt(value) != getSetting("Sssid").length())
				|| (key.equals("Spwl") && Store.toInt(value) != getSetting("Spw").length())) return "ERR";
		if (key.equals("Rb")) {
			joined = getSetting("WM").equals("2") ? getSetting("Sssid") : "";
			return "ok";
		}
		settings.put(key, value);
		return "ok";
	}
}
