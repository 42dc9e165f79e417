// Stand-in for the data of the cloud service and the gateway relay: accounts, sites, gateways and
// what each gateway holds (areas, labels, devices, scenes, triggers, device states, scenes run), and
// the driver catalogue read from stubs/drivers.json. One in-memory store shared by CloudService,
// Relay and GatewayResponder; tests reach it through Services.start().store.
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	public static final String GW_ID = "GW00000000000001", GW_NAME = "Home Server", GW_LOCAL_IP = "192.168.50.1";
	public static final int TRIAL_DAYS = 30, CLIENT_LIMIT = 3;
	// the gateway's external address (get_gateway_ip), where the camera stand-in also answers
	public static final String EXT_IP = "192.168.50.1";
	static final String[] DRIVER_KEYS = {"category", "cat_code", "brand", "model", "version", "interface", "protocol",
			"address", "layout_code", "learn_address", "sub_address", "format"};

	static class Account {
		int id;
		String email, password, role = "3";
		long reg;
		List<String> clients = new ArrayList<String>();
		JSONArray sites = new JSONArray();
		long sites_date;
	}

	static class Gateway {
		String id, name, local_ip, ext_ip = EXT_IP;
		long date;
		boolean online = true, at_relay = true;
		Map<String, String[]> states = new LinkedHashMap<String, String[]>(); // "dev|gp" -> {ctl, value}
		List<String> runs = new ArrayList<String>();
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // by email
	final Map<String, String[]> tokens = new HashMap<String, String[]>(); // token -> {acc id, client id}
	final Map<String, Gateway> gateways = new LinkedHashMap<String, Gateway>();
	// rows as the app reads them, each with "gw"; ids come from one counter
	final Map<Integer, JSONObject> areas = new TreeMap<Integer, JSONObject>(), devices = new TreeMap<Integer, JSONObject>(),
			scenes = new TreeMap<Integer, JSONObject>(), triggers = new TreeMap<Integer, JSONObject>(),
			labels = new TreeMap<Integer, JSONObject>(); // area id -> {area_id, gw, label_list (array), last_update_date}
	final Map<String, byte[]> files = new HashMap<String, byte[]>(); // uploaded images by path
	final List<JSONObject> drivers = new ArrayList<JSONObject>();
	final Map<String, String> hzip = new HashMap<String, String>(); // path -> index.html
	final List<String> zwave_nodes = new ArrayList<String>();
	final List<String> commands = new ArrayList<String>(); // CT lines the relay received, in order
	final List<String> camera_silent = new ArrayList<String>(); // addresses where the camera does not answer
	final Random random = new Random();
	int next_id;
	long last_stamp;
	Relay relay;

	public Store() {
		reset();
	}

	public synchronized void reset() {
		accounts.clear();
		tokens.clear();
		gateways.clear();
		areas.clear();
		devices.clear();
		scenes.clear();
		triggers.clear();
		labels.clear();
		files.clear();
		zwave_nodes.clear();
		commands.clear();
		camera_silent.clear();
		if (relay != null)
			synchronized (relay.players) {
				relay.players.clear();
			}
		zwave_nodes.add("2:Z-Wave Dimmer");
		zwave_nodes.add("3:Z-Wave Switch");
		next_id = 100;
		Gateway g = new Gateway();
		g.id = GW_ID;
		g.name = GW_NAME;
		g.local_ip = GW_LOCAL_IP;
		g.date = stamp();
		gateways.put(g.id, g);
		loadDrivers();
	}

	void loadDrivers() {
		drivers.clear();
		hzip.clear();
		try {
			String path = System.getProperty("stubs.drivers", "stubs/drivers.json");
			JSONObject obj = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			JSONArray arr = obj.getJSONArray("drivers");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject d = arr.getJSONObject(i);
				for (String k : DRIVER_KEYS)
					if (!d.has(k)) d.put(k, "");
				JSONArray c = d.getJSONArray("control");
				for (int j = 0; j < c.length(); j++) {
					JSONObject o = c.getJSONObject(j);
					for (String k : new String[]{"code", "parameter", "feedback", "hzip"})
						if (!o.has(k)) o.put(k, "");
					if (!o.has("delay")) o.put("delay", 0);
				}
				drivers.add(d);
			}
			JSONObject h = obj.getJSONObject("hzip");
			for (java.util.Iterator<String> it = h.keys(); it.hasNext();) {
				String k = it.next();
				hzip.put(k, h.getString(k));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- test hooks

	public String getGatewayId() {
		return GW_ID;
	}

	public synchronized String getGatewayName() {
		return gateways.get(GW_ID).name;
	}

	public synchronized void setRegisteredDaysAgo(String email, int days) {
		Account a = accounts.get(email);
		if (a != null) a.reg = System.currentTimeMillis() / 1000 - days * 86400L;
	}

	// a gateway re-registered elsewhere: the service still lists it, the relay no longer knows it
	public synchronized void forgetGateway(String id) {
		gateways.get(id).at_relay = false;
	}

	// another device the account signed in from
	public synchronized void bindClient(String email, String client_id) {
		accounts.get(email).clients.add(client_id);
	}

	// a scene or trigger the account already made on the gateway (control: the JSON text the editor posts)
	public synchronized int addScene(String email, String name, String control) throws Exception {
		int id = nextId();
		scenes.put(id, new JSONObject().put("id", id).put("gw", GW_ID).put("member_id", accounts.get(email).id + "").put("name", name)
				.put("mode", "0").put("control", control).put("last_update_date", stamp()));
		return id;
	}

	public synchronized int addTrigger(String email, String type, String parameter, int scene_id) throws Exception {
		int id = nextId();
		triggers.put(id, new JSONObject().put("trigger_id", id).put("gw", GW_ID).put("member_id", accounts.get(email).id + "").put("type", type)
				.put("parameter", parameter).put("scene_id", scene_id + "").put("ordering", "0").put("is_disable", "0").put("last_update_date", stamp()));
		return id;
	}

	// copies of the gateway's scenes or triggers as stored
	public synchronized List<JSONObject> getRows(String kind) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject r : rows(kind.equals("scene") ? scenes : triggers, GW_ID))
			list.add(new JSONObject(r.toString()));
		return list;
	}

	// an area of the gateway with a floorplan image (a plan of four rooms drawn here)
	public synchronized int addArea(String name) {
		int id = nextId();
		try {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(960, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = img.createGraphics();
			g.setColor(new java.awt.Color(0xf2efe6));
			g.fillRect(0, 0, 960, 600);
			g.setColor(new java.awt.Color(0x6b6b6b));
			g.setStroke(new java.awt.BasicStroke(8));
			g.drawRect(40, 40, 880, 520);
			g.drawLine(520, 40, 520, 560);
			g.drawLine(40, 320, 920, 320);
			g.dispose();
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", png);
			long date = stamp();
			files.put("img/area_" + id + "_" + date + ".png", png.toByteArray());
			areas.put(id, new JSONObject().put("area_id", id).put("gw", GW_ID).put("name", name).put("has_prompt_img", "1")
					.put("ordering", rows(areas, GW_ID).size() + "").put("img", "img/area_" + id + "_" + date + ".png")
					.put("file_last_update_date", date).put("last_update_date", date));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	// a device the gateway already holds, made from a catalogue driver as the device editor posts it
	// (named after the model when name is null)
	public synchronized int addDevice(int area_id, int driver_id, String name, String address, int x, int y) {
		int id = nextId();
		try {
			JSONObject d = driver(driver_id + "");
			if (name == null) name = d.getString("model");
			JSONObject r = new JSONObject().put("id", id).put("gw", GW_ID).put("type", "0").put("area_id", area_id + "").put("name", name)
					.put("address", address).put("x", x + "").put("y", y + "").put("driver_id", driver_id + "")
					.put("control", d.getJSONArray("control").toString()).put("last_update_date", stamp());
			for (String k : new String[]{"cat_code", "model", "sub_address", "protocol", "format", "brand", "category", "interface", "version", "layout_code"})
				r.put(k, d.getString(k));
			devices.put(id, r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	// the device's grid cell as stored (the app posts "4" or "4.0"): "x,y"
	public synchronized String getDeviceLocation(int id) {
		JSONObject r = devices.get(id);
		return r == null ? "" : (int) r.optDouble("x") + "," + (int) r.optDouble("y");
	}

	// "ctl|value" the gateway keeps for a device's group, or null
	public synchronized String getState(int dev, String gp) {
		String[] s = gateways.get(GW_ID).states.get(dev + "|" + gp);
		return s == null ? null : s[0] + "|" + s[1];
	}

	// the camera stand-in answers on that address (127.0.0.1 or EXT_IP), or stays silent there
	public synchronized void setCameraAnswering(String address, boolean on) {
		camera_silent.remove(address);
		if (!on) camera_silent.add(address);
	}

	synchronized boolean cameraAnswers(String address) {
		return !camera_silent.contains(address);
	}

	public synchronized List<String> getCommands() {
		return new ArrayList<String>(commands);
	}

	// an area of the seeded gateway, with a floorplan image (PNG bytes) or none (null); its id
	public synchronized int addArea(String name, byte[] img) throws Exception {
		int id = nextId();
		long date = stamp();
		JSONObject r = new JSONObject().put("area_id", id).put("gw", GW_ID).put("name", name).put("has_prompt_img", "0")
				.put("ordering", rows(areas, GW_ID).size() + "").put("img", "").put("file_last_update_date", 0).put("last_update_date", date);
		if (img != null) {
			files.put("img/area_" + id + "_" + date + ".png", img);
			r.put("img", "img/area_" + id + "_" + date + ".png").put("file_last_update_date", date);
		}
		areas.put(id, r);
		return id;
	}

	// the seeded gateway's areas by name, each {area_id, name, img, …}
	public synchronized Map<String, JSONObject> getAreas() throws Exception {
		Map<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();
		for (JSONObject r : rows(areas, GW_ID))
			map.put(r.getString("name"), new JSONObject(r.toString()));
		return map;
	}

	// the labels of an area, each {id, name, x, y} (x, y: fractions of the map)
	public synchronized JSONArray getLabels(int area_id) throws Exception {
		return labels.containsKey(area_id) ? new JSONArray(labels.get(area_id).getJSONArray("label_list").toString()) : new JSONArray();
	}

	public synchronized byte[] getFile(String path) {
		return files.get(path);
	}

	// a device of the seeded gateway in the area, from catalogue driver driver_id, on the next free icon slot
	public synchronized int addDevice(int area_id, int driver_id, String name, String address) {
		int n = 0;
		for (JSONObject r : rows(devices, GW_ID))
			if (r.optString("area_id").equals(area_id + "")) n++;
		return addDevice(area_id, driver_id, name, address.isEmpty() ? driver(driver_id + "").optString("address") : address, n % 7, n / 7);
	}

	// the gateway's devices as the service keeps them (copies)
	public synchronized List<JSONObject> getDevices() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (JSONObject r : rows(devices, GW_ID))
				list.add(new JSONObject(r.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// ---- helpers

	synchronized long stamp() {
		last_stamp = Math.max(System.currentTimeMillis() / 1000, last_stamp + 1);
		return last_stamp;
	}

	synchronized int nextId() {
		return ++next_id;
	}

	synchronized String newToken() {
		return String.format("%016x%016x", random.nextLong(), random.nextLong());
	}

	synchronized Account account(String id) {
		for (Account a : accounts.values())
			if ((a.id + "").equals(id)) return a;
		return null;
	}

	static List<JSONObject> rows(Map<Integer, JSONObject> map, String gw) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject r : map.values())
			if (r.optString("gw").equals(gw)) list.add(r);
		return list;
	}

	static JSONObject driverRow(JSONObject d, boolean control_as_text) throws Exception {
		JSONObject r = new JSONObject(d.toString());
		if (control_as_text) r.put("control", d.getJSONArray("control").toString());
		return r;
	}

	synchronized JSONObject driver(String id) {
		for (JSONObject d : drivers)
			if (d.optString("id").equals(id)) return d;
		return null;
	}

	// ---- for the relay

	synchronized boolean hasGateway(String gw) {
		return gateways.containsKey(gw) && gateways.get(gw).at_relay;
	}

	synchronized boolean isOnline(String gw) {
		return gateways.containsKey(gw) && gateways.get(gw).online;
	}

	synchronized boolean hasDevice(String gw, String dev) {
		JSONObject r = devices.get(toInt(dev));
		return r != null && r.optString("gw").equals(gw);
	}

	// "dev|gp|ctl|value|…" of every state the relay kept for the gateway
	synchronized String states(String gw) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> e : gateways.get(gw).states.entrySet())
			sb.append(sb.length() > 0 ? "|" : "").append(e.getKey()).append("|").append(e.getValue()[0]).append("|").append(e.getValue()[1]);
		return sb.toString();
	}

	synchronized void setState(String gw, String dev, String gp, String ctl, String value) {
		gateways.get(gw).states.put(dev + "|" + gp, new String[]{ctl, value});
	}

	synchronized JSONObject scene(String gw, int id) {
		JSONObject r = scenes.get(id);
		return r != null && r.optString("gw").equals(gw) ? r : null;
	}

	synchronized void sceneRun(String gw, String name) {
		gateways.get(gw).runs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "  " + name);
	}

	// the control of a device as stored ("control" is the JSON text the app posted), or null
	synchronized JSONObject control(String dev, String ctl) {
		for (JSONObject o : controls(dev))
			if (o.optString("id").equals(ctl)) return o;
		return null;
	}

	synchronized List<JSONObject> controls(String dev) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray arr = new JSONArray(devices.get(toInt(dev)).getString("control"));
			for (int i = 0; i < arr.length(); i++)
				list.add(arr.getJSONObject(i));
		} catch (Exception e) {
		}
		return list;
	}

	synchronized void command(String line) {
		commands.add(line);
	}

	synchronized String controlGp(String dev, String ctl) {
		JSONObject c = control(dev, ctl);
		if (c != null)
			for (String pair : c.optString("parameter").split(","))
				if (pair.startsWith("gp=")) return pair.substring(3);
		return "";
	}

	// a SensorMon driver id, or a device of a SensorMon model
	synchronized boolean isSensorMon(String id) {
		JSONObject d = driver(id);
		if (d == null) d = devices.get(toInt(id));
		return d != null && d.optString("model").toLowerCase(Locale.ENGLISH).replace(" ", "").startsWith("sensormon");
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
