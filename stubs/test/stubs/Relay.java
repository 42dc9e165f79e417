// Stand-in for the gateway relay (Fun.server_address:Fun.server_port = 127.0.0.1:18081), the TCP
// link CommandSender keeps: KE<key> in clear, then every line AES-encrypted with utils.AES both ways.
// It plays the gateway too: keeps the device states it sees (answers CT…, reports it to the other
// clients as FB… and device feedback to all), runs scenes from the Store, pushes location updates
// to the gateway's other clients, plays the media players and directories of skb/dir controls and
// answers IF… requests from a few simulated devices (Z-Wave dongle, WeMo, ONVIF cameras, SensorMon
// IR learning).
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.brilarex.haclient.utils.AES;

public class Relay {
	public static final int PORT = 18081;
	// the simulated devices found through the gateway
	static final String WEMO = "192.168.50.30:49153:WeMo Switch,192.168.50.31:49153:WeMo Insight";
	static final String ONVIF = "192.168.50.20:ONVIF Camera,192.168.50.21:Lobby Camera";
	static final String ONVIF_LOCKED = "192.168.50.20", ONVIF_LOGIN = "admin:admin";
	public static final String LEARNED_CODE = "sendir,1:1,1,38000,1,1,343,171,21,21,21,64,21,64,21,1587";
	// media library of skb/dir controls: path, then child path and type pairs
	static final String[][] LIBRARY = {{"", "/Music", "dir", "/Video", "dir"},
			{"/Music", "/Music/song1.mp3", "file", "/Music/song2.mp3", "file"}, {"/Video", "/Video/clip1.mp4", "file"}};
	static final String SEP = "&#124;";
	static final int TRACK_LENGTH = 180; // seconds

	class Conn {
		Socket socket;
		Writer w;
		String key, gw = "", client = "";
	}

	private final Store st;
	private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	final Map<String, Player> players = new HashMap<String, Player>(); // by "gw|dev"
	private final Random random = new Random();

	public Relay(Store store) {
		st = store;
		st.relay = this;
	}

	public void start() throws Exception {
		final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		accept(server, s -> serve(s));
	}

	// accepts connections for ever, each served on a thread of its own
	static void accept(final ServerSocket server, final java.util.function.Consumer<Socket> serve) {
		thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					thread(() -> serve.accept(s));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		Conn c = new Conn();
		c.socket = s;
		try {
			c.w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < 16; i++)
				key.append(chars.charAt(random.nextInt(chars.length())));
			c.w.write("KE" + key + "\n");
			c.w.flush();
			c.key = key.toString();
			conns.add(c);
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				String msg = AES.decrypt(line, c.key);
				if (msg.indexOf(0) >= 0) msg = msg.substring(0, msg.indexOf(0));
				handle(c, msg);
			}
		} catch (Exception e) {
			// client gone
		}
		close(c);
	}

	private void close(Conn c) {
		conns.remove(c);
		try {
			c.socket.close();
		} catch (Exception e) {
		}
	}

	void send(Conn c, String line) {
		synchronized (c) {
			try {
				c.w.write(AES.encrypt(line, c.key) + "\n");
				c.w.flush();
			} catch (Exception e) {
				close(c);
			}
		}
	}

	// to every client of the gateway but except_client (a client id, or null for all)
	void push(String gw, String except_client, String line) {
		for (Conn c : conns)
			if (c.gw.equals(gw) && (except_client == null || !c.client.equals(except_client))) send(c, line);
	}

	static String unhex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return new String(b, StandardCharsets.UTF_8);
	}

	private void handle(final Conn c, String msg) throws Exception {
		if (msg.startsWith("CR")) {
			String[] f = msg.substring(2).split("\\|");
			String gw = f.length > 1 ? unhex(f[1]) : "";
			if (!st.hasGateway(gw)) {
				send(c, "KEER");
				close(c);
				return;
			}
			c.client = unhex(f[0]);
			c.gw = gw;
			send(c, st.isOnline(gw) ? "CR" : "ERNOGW");
		} else if (c.gw.isEmpty() || msg.startsWith("SCOK")) {
			// not signed in yet, scene acknowledgement
		} else if (msg.startsWith("HB")) {
			// the heartbeat comes back: a client that hears nothing for 30 s shows Connecting
			send(c, msg);
		} else if (!st.isOnline(c.gw)) {
			send(c, "ERNOGW");
		} else if (msg.startsWith("NL")) {
			String states = st.states(c.gw);
			if (!states.isEmpty()) send(c, "NL" + states);
			send(c, "NLOK");
		} else if (msg.startsWith("CT")) {
			// CTdevice|<dev>|<gp>|<ctl>|<value>|<delay>
			String[] f = msg.substring(2).split("\\|", -1);
			if (f.length < 5 || !st.hasDevice(c.gw, f[1])) {
				send(c, "ERGWER");
				return;
			}
			st.command(msg);
			String line = f[1] + "|" + f[2] + "|" + f[3] + "|" + media(c.gw + "|" + f[1], f[4]);
			String[] v = line.split("\\|", -1);
			st.setState(c.gw, v[0], v[1], v[2], v[3]);
			send(c, "CTdevice|" + line);
			push(c.gw, c.client, "FBdevice|" + line);
			feedback(c.gw, f[1], f[3]);
		} else if (msg.startsWith("SC")) {
			final int id = Store.toInt(msg.substring(2));
			thread(new Runnable() {
				public void run() {
					scene(c.gw, id);
				}
			});
		} else if (msg.startsWith("IF")) {
			final String[] f = msg.substring(2).split("\\|");
			thread(new Runnable() {
				public void run() {
					device(c, f);
				}
			});
		}
	}

	// a scene: SC<id>, each control as CT… in order (delays kept, at most 10 s), SCend|<id>
	private void scene(String gw, int id) {
		try {
			JSONObject s = st.scene(gw, id);
			if (s == null) return;
			push(gw, null, "SC" + id);
			JSONArray arr = new JSONArray(s.getString("control"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				if (o.optString("type").equals("delay")) {
					Thread.sleep((long) (Math.min(10, o.optDouble("time", 0)) * 1000));
				} else if (o.optString("type").equals("control")) {
					String dev = o.optString("device_id"), ctl = o.optString("control_id"), gp = st.controlGp(dev, ctl);
					String value = o.optString("value", "");
					value = value.isEmpty() ? "-1" : value;
					st.setState(gw, dev, gp, ctl, value);
					push(gw, null, "CTdevice|" + dev + "|" + gp + "|" + ctl + "|" + value);
					Thread.sleep(150);
				}
			}
			push(gw, null, "SCend|" + id);
			st.sceneRun(gw, s.getString("name"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the device answers a command with the code it got; the gateway reports to every client the
	// device's controls whose feedback is that code (FBdevice|<dev>|<gp>|<ctl>|-1)
	private void feedback(String gw, String dev, String ctl) {
		JSONObject sent = st.control(dev, ctl);
		if (sent == null || sent.optString("code").isEmpty()) return;
		for (JSONObject o : st.controls(dev))
			if (o.optString("feedback").equals(sent.optString("code"))) {
				String gp = st.controlGp(dev, o.optString("id"));
				st.setState(gw, dev, gp, o.optString("id"), "-1");
				push(gw, null, "FBdevice|" + dev + "|" + gp + "|" + o.optString("id") + "|-1");
			}
	}

	// a device's media player (skb, dir): its queue, the track (from 1), play state and position
	static class Player {
		List<String> queue = new ArrayList<String>(Arrays.asList(LIBRARY[1][1], LIBRARY[1][3]));
		int track = 1;
		boolean playing = false;
		long start, offset; // seconds: when it last began to play, the position then

		long position(long now) {
			return Math.min(TRACK_LENGTH, offset + (playing ? now - start : 0));
		}
	}

	// the answer of a player or directory control (skb, dir) to what the app asks; other values stay
	private String media(String key, String value) {
		String[] f = value.split(SEP, -1);
		if (f[0].equals("source_dir") && f.length > 1) {
			StringBuilder sb = new StringBuilder("source_dir" + SEP + f[1]);
			for (String[] dir : LIBRARY)
				if (dir[0].equals(f[1]))
					for (int i = 1; i < dir.length; i++)
						sb.append(SEP).append(dir[i]);
			return sb.toString();
		}
		synchronized (players) {
			Player p = players.get(key);
			if (p == null) players.put(key, p = new Player());
			long now = System.currentTimeMillis() / 1000;
			if (value.equals("getqueue")) return "getqueue" + SEP + p.track + SEP + String.join(SEP, p.queue);
			if (value.equals("position")) return "position" + SEP + p.track + SEP + p.position(now) + SEP + TRACK_LENGTH + SEP + now;
			if (value.equals("state")) return p.playing ? "play" : "pause";
			if (f[0].equals("select") && f.length > 1) {
				// a queue entry (from 1) picked in the player, or a file of the directory list
				int n = Store.toInt(f[1]);
				if (n < 1) {
					if (!p.queue.contains(f[1])) p.queue.add(f[1]);
					n = p.queue.indexOf(f[1]) + 1;
				}
				p.track = Math.min(n, p.queue.size());
				p.offset = 0;
				p.start = now;
				p.playing = true;
				return "play";
			}
			if (value.equals("play") && !p.playing) {
				p.start = now;
				p.playing = true;
			} else if ((value.equals("pause") || value.equals("stop")) && p.playing) {
				p.offset = value.equals("stop") ? 0 : p.position(now);
				p.playing = false;
			}
		}
		return value;
	}

	// IF<module>|<action>|… answered in the forms DeviceEditorBasicLayout and DeviceEditorView parse
	private void device(Conn c, String[] f) {
		try {
			String action = f.length > 1 ? f[1] : "";
			if (f[0].equals("ZWaveDongle")) {
				List<String> nodes = st.zwave_nodes;
				synchronized (st) {
					if (action.equals("stop_inclusion")) {
						int max = 1;
						for (String n : nodes)
							max = Math.max(max, Store.toInt(n.split(":")[0]));
						nodes.add((max + 1) + ":Z-Wave Node " + (max + 1));
					} else if (action.equals("stop_exclusion") && nodes.size() > 0) {
						nodes.remove(nodes.size() - 1);
					} else if (action.equals("reset")) {
						nodes.clear();
						nodes.add("1:Z-Wave Controller");
					}
				}
				if (!action.equals("search")) send(c, "IFZWaveDongle|" + action);
				if (action.equals("reset")) Thread.sleep(2000);
				if (action.equals("search") || action.startsWith("stop_") || action.equals("reset"))
					synchronized (st) {
						if (nodes.size() > 0) send(c, "IFZWaveDongle|search|" + String.join(",", nodes));
					}
			} else if (f[0].equals("Wemo") && action.equals("search")) {
				Thread.sleep(500);
				send(c, "IFWemo|search|" + WEMO);
			} else if (f[0].equals("Onvif") && action.equals("search")) {
				Thread.sleep(500);
				send(c, "IFOnvif|search|" + ONVIF);
			} else if (f[0].equals("Onvif") && action.equals("stream") && f.length > 2) {
				// [user:pwd@]ip; the first camera asks for its login
				int at = f[2].lastIndexOf('@');
				String ip = f[2].substring(at + 1), login = at > 0 ? f[2].substring(0, at) : "";
				boolean ok = !ip.equals(ONVIF_LOCKED) || login.equals(ONVIF_LOGIN);
				send(c, "IFOnvif|stream|" + f[2] + "|" + (ok ? "rtsp://" + ip + ":554/live.sdp" : "unauthorized") + "|0");
			} else if (f[0].equals("SensorMon") && action.equals("IL") && f.length > 2) {
				// learning: the code GZIP+Base64 (CompressHandler), or TIMEOUT for a non-SensorMon id
				Thread.sleep(1000);
				String payload = "TIMEOUT";
				if (st.isSensorMon(f[2])) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					GZIPOutputStream zip = new GZIPOutputStream(bos);
					zip.write(LEARNED_CODE.getBytes(StandardCharsets.UTF_8));
					zip.close();
					payload = Base64.getEncoder().encodeToString(bos.toByteArray());
				}
				send(c, "IFSensorMon|IL|" + f[2] + "|" + payload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
