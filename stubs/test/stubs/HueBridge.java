// Stand-in for a Philips Hue bridge on port 80 of 192.168.50.1 (found by HueScanner's port-80 sweep):
// GET /api answers the unauthorized-user error, POST /api {"devicetype"} pairs a new username only
// within 30 s of its link button being pressed (error 101 before), and a paired user reads
// /groups/0 and /lights/<id> and sets /lights/<id>/state. The button is pressed by test code
// (pressLinkButton) or, with -Dhue.link=auto, by itself after the first refused pairing, as a
// person would on reading the app's "push the Hue link button".
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class HueBridge {
	public static final String ADDRESS = "192.168.50.1";
	public static final int PORT = 80;
	static final long LINK_WINDOW_MS = 30000;

	private final Map<String, JSONObject> lights = new LinkedHashMap<String, JSONObject>();
	private final List<String> users = new ArrayList<String>();
	private long link_pressed = 0;
	private int next_user = 1;

	public HueBridge() {
		reset();
	}

	public synchronized void reset() {
		lights.clear();
		users.clear();
		link_pressed = 0;
		try {
			lights.put("1", light("Hue Lamp 1", "Extended color light"));
			lights.put("2", light("Hue Go", "Color light"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static JSONObject light(String name, String type) throws Exception {
		JSONObject state = new JSONObject().put("on", false).put("bri", 254).put("hue", 8418).put("sat", 140).put("ct", 366)
				.put("effect", "none").put("reachable", true);
		return new JSONObject().put("state", state).put("type", type).put("name", name).put("modelid", "LCT001");
	}

	public synchronized void pressLinkButton() {
		link_pressed = System.currentTimeMillis();
	}

	public void start() throws Exception {
		CloudService.serve(ADDRESS, PORT, "/", this::handle);
	}

	static JSONArray error(int type, String address, String description) throws Exception {
		return new JSONArray().put(new JSONObject().put("error",
				new JSONObject().put("type", type).put("address", address).put("description", description)));
	}

	private void handle(HttpExchange ex) {
		String out;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			out = api(ex.getRequestMethod(), ex.getRequestURI().getPath(), body);
		} catch (Exception e) {
			e.printStackTrace();
			out = "[]";
		}
		CloudService.reply(ex, 200, "application/json", out.getBytes(StandardCharsets.UTF_8));
	}

	synchronized String api(String method, String path, String body) throws Exception {
		String[] p = path.replaceAll("/+$", "").split("/"); // "", "api", user, resource, id, "state"
		if (p.length < 2 || !p[1].equals("api")) return error(4, path, "method, " + method + ", not available for resource, " + path).toString();
		if (p.length == 2 && method.equals("POST")) {
			JSONObject req = new JSONObject(body);
			if (req.optString("devicetype").isEmpty()) return error(5, "/devicetype", "invalid/missing parameters in body").toString();
			if (System.currentTimeMillis() - link_pressed > LINK_WINDOW_MS) {
				if ("auto".equals(System.getProperty("hue.link"))) link_pressed = System.currentTimeMillis();
				return error(101, "", "link button not pressed").toString();
			}
			String user = String.format("stub%04dhue%s", next_user++, Integer.toHexString(req.getString("devicetype").hashCode()));
			users.add(user);
			return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", user))).toString();
		}
		if (p.length == 2 || !users.contains(p[2])) return error(1, "/", "unauthorized user").toString();
		if (p.length == 5 && p[3].equals("groups") && p[4].equals("0")) {
			JSONArray ids = new JSONArray();
			for (String id : lights.keySet())
				ids.put(id);
			return new JSONObject().put("name", "Lightset 0").put("lights", ids).toString();
		}
		// A GET of /api/<user>/lights with no id gets error 3 in this stub, unlike a real Hue
		// bridge, which answers that path with every light.
		JSONObject l = p.length >= 5 && p[3].equals("lights") ? lights.get(p[4]) : null;
		if (l == null) return error(3, path.substring(4 + p[2].length()), "resource, " + path + ", not available").toString();
		if (p.length == 5 && method.equals("GET")) return l.toString();
		if (p.length == 6 && p[5].equals("state") && method.equals("PUT")) {
			JSONObject req = new JSONObject(body);
			JSONArray res = new JSONArray();
			for (Iterator<String> it = req.keys(); it.hasNext();) {
				String k = it.next();
				// This stub writes each key of the body into the state, whatever its name, unlike
				// a real Hue bridge, which answers a parameter it does not know with an error of
				// type 6 and does not store it.
				l.getJSONObject("state").put(k, req.get(k));
				res.put(new JSONObject().put("success", new JSONObject().put("/lights/" + p[4] + "/state/" + k, req.get(k))));
			}
			return res.toString();
		}
		return error(4, path, "method, " + method + ", not available for resource, " + path).toString();
	}
}
