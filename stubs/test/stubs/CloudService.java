// Stand-in for the cloud service (Fun.server_url = http://127.0.0.1:18080/): POST api.php answers
// every action of shared/API.md from the Store (form fields; multipart for update_area_img), and GET
// serves uploaded floorplans, hzip control pages, report.php (what the relay saw for a gateway),
// test_ipn.php (no licence can be bought here) and a small page at "/".
package stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the app's HTTP calls from one shared Store. handle() routes each request by path; api()
 * takes the Store's lock, checks the token and hands the action to a handler chosen by its name.
 * Each handler reads or changes rows keyed by id and tagged with their gateway in "gw", and
 * updates such as update_area or update_device stamp the row with st.stamp(). The ck_…_list
 * actions use sync() to send back only rows whose stamp differs from the client's, plus -1 for
 * rows gone. Uploaded floorplans are stored in the Store's files, which GET then serves, and form
 * posts to api.php get JSON with result "1" or "0" and, on failure, msg.
 */
public class CloudService {
	public static final int PORT = 18080;
	/**
	 * The form fields update_device copies into a device row, each as text; a field that is not
	 * posted is stored as "" because s() reads it that way.
	 */
	static final String[] DEVICE_KEYS = {"cat_code", "model", "address", "sub_address", "area_id", "name", "x", "y", "driver_id",
			"control", "protocol", "format", "brand", "category", "interface", "version", "layout_code"};
	/**
	 * The form fields update_trigger copies into a trigger row, with the same rule that a field
	 * not posted becomes "".
	 */
	static final String[] TRIGGER_KEYS = {"type", "parameter", "scene_id", "ordering", "is_disable", "lat", "lon"};

	/**
	 * Shared with the other servers; every read and write of it in this class happens while
	 * holding its monitor.
	 */
	private final Store st;
	private HttpServer server;

	public CloudService(Store store) {
		st = store;
	}

	/**
	 * Binds only the loopback address; HttpServer.create throws if the port is already taken, so
	 * start fails rather than sharing it.
	 */
	public void start() throws Exception {
		server = serve("127.0.0.1", PORT, "/", this::handle);
	}

	// an HTTP server on address:port handling path, on daemon threads (the stand-ins' servers)
	static HttpServer serve(String address, int port, String path, com.sun.net.httpserver.HttpHandler h) throws Exception {
		// A backlog of 0 lets the system choose the length of the connection queue.
		HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext(path, h);
		// Daemon threads let the JVM exit while the server still runs; the cached pool serves
		// several requests at once, which is why handlers lock the Store.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	/**
	 * Sends the whole body with its exact length; any exception, such as a client that has gone,
	 * is printed and dropped, so a handler never throws from here.
	 */
	static void reply(HttpExchange ex, int code, String type, byte[] out) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			// A length of 0 (upload's empty answer) makes the server send a chunked body that ends
			// empty; -1 would mean no body at all.
			ex.sendResponseHeaders(code, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handle(HttpExchange ex) {
		String type = "text/html; charset=utf-8";
		byte[] out;
		int code = 200;
		try {
			String path = ex.getRequestURI().getPath();
			// Query fields come first, so that a multipart upload, whose action and area_id travel
			// in the query string, still has them.
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (path.equals("/api.php") && ct != null && ct.startsWith("multipart/")) {
				out = upload(p, ct, body).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/api.php")) {
				// Form fields are added after the query fields and replace any query field of the
				// same name.
				p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
				out = api(p).toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			} else if (path.equals("/report.php")) {
				out = report(p).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/test_ipn.php")) {
				out = page("Licence", "<p>No licence can be bought here: this service only offers the free licence.</p>"
						+ "<p>Account: " + esc(p.getOrDefault("email", "")) + "</p>").getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/")) {
				out = page("Device page", "<p>Served by the cloud stand-in.</p>").getBytes(StandardCharsets.UTF_8);
			} else {
				// The path without its leading slash is the key in files or hzip; for example,
				// /img/area_7_123.png looks up img/area_7_123.png.
				out = file(path.substring(1));
				if (out == null) {
					code = 404;
					out = page("Not found", "").getBytes(StandardCharsets.UTF_8);
				} else {
					// Anything that does not end in .zip or .png is labelled JPEG, which covers
					// the .jpg floorplans that upload stores.
					type = path.endsWith(".zip") ? "application/zip" : path.endsWith(".png") ? "image/png" : "image/jpeg";
				}
			}
		} catch (Exception e) {
			// Any failure answers with a JSON failure, keeping the status 200 and the type chosen
			// so far, which is the HTML one unless a branch had already changed it.
			e.printStackTrace();
			out = fail("unexpected").toString().getBytes(StandardCharsets.UTF_8);
		}
		reply(ex, code, type, out);
	}

	/**
	 * Splits on & and URL-decodes both halves of each pair; a pair with no = or with an empty name
	 * is skipped, and a later duplicate name replaces the earlier one. For example, "a=1&=2&b&a=3"
	 * gives {a=3}, and a null query gives an empty map.
	 */
	static Map<String, String> parse(String query) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("result", "1");
	}

	/**
	 * The catch covers org.json's JSONException from put; if it is ever raised, an empty object
	 * goes back.
	 */
	static JSONObject fail(String msg) {
		try {
			return new JSONObject().put("result", "0").put("msg", msg);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * A missing field reads as "", never null, so handlers can compare and split the result
	 * without null checks.
	 */
	static String s(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	static int i(Map<String, String> p, String key) {
		return Store.toInt(s(p, key));
	}

	/**
	 * & is replaced first, so the & inside the entities added afterwards is not escaped a second
	 * time.
	 */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The title is inserted as given; report escapes the gateway name before passing it here.
	 */
	static String page(String title, String body) {
		return "<html><head><meta name='viewport' content='width=device-width'><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	/**
	 * The whole action runs under the Store's lock. register, login, forgot, get_weather and
	 * ck_area_img need no token. Every other action needs a token whose account exists and, when
	 * acc_id is posted, matches it. After that the action name picks a handler by prefix, suffix
	 * or substring, and the first test that matches wins.
	 */
	private JSONObject api(Map<String, String> p) throws Exception {
		String a = s(p, "action");
		synchronized (st) {
			if (a.equals("register")) return register(p);
			if (a.equals("login")) return login(p);
			// Only tells whether the e-mail has an account; nothing is sent and nothing changes.
			if (a.equals("forgot")) return st.accounts.containsKey(s(p, "email")) ? ok() : fail("invalid");
			// the app asks for the weather from its start, before anyone signs in, and for an area's
			// image (ImageDownloader) without its token
			if (a.equals("get_weather")) return weather(p);
			// Looks the gateway up by its posted id with no token check, then area() takes its
			// ck_area_img branch.
			if (a.equals("ck_area_img")) return st.gateways.containsKey(s(p, "gateway_id")) ? area(a, p, st.gateways.get(s(p, "gateway_id"))) : fail("no_gateway");
			// A token maps to {account id, client id}; tokens made by register carry an empty
			// client.
			String[] t = st.tokens.get(s(p, "token"));
			Store.Account acc = t == null ? null : st.account(t[0]);
			// ImageDownloader asks for a floorplan with no token
			if (!a.equals("ck_area_img") && (acc == null || (p.containsKey("acc_id") && !s(p, "acc_id").equals(t[0])))) return fail("invalid_token");
			if (a.startsWith("get_g_driver") || a.startsWith("get_driver") || a.equals("ck_driver_list")) return driver(a, p);
			// Site, gateway-list, licence and password actions work on the account rather than on
			// one gateway, so they are routed before any gateway is looked up.
			if (a.endsWith("_site") || a.equals("ck_site_list") || a.endsWith("_gateway") || a.equals("ck_gateway_list")
					|| a.endsWith("license") || a.equals("get_license_state") || a.equals("change_password")) return account(a, p, acc);
			Store.Gateway g = st.gateways.get(s(p, "gateway_id"));
			// Label updates and deletes take the gateway of the area they name, whatever
			// gateway_id was posted.
			if (a.equals("delete_label") || a.equals("update_label")) {
				JSONObject area = st.areas.get(i(p, "area_id"));
				g = area == null ? null : st.gateways.get(area.getString("gw"));
			}
			if (g == null) return fail("no_gateway");
			// The first substring that matches decides, so the order matters: an action with
			// "area" in its name never reaches label(), device() and the others below.
			if (a.contains("area")) return area(a, p, g);
			// t[1] is the posting client's id, which is handed on to the relay push.
			if (a.contains("label")) return label(a, p, g, t[1]);
			if (a.contains("device")) return device(a, p, g, t[1]);
			if (a.contains("scene")) return scene(a, p, g, acc);
			if (a.contains("trigger")) return trigger(a, p, g, acc);
			if (a.equals("get_gateway_ip")) return ok().put("ext_ip", g.ext_ip);
			return fail("unknown_action");
		}
	}

	/**
	 * An empty or already-used e-mail fails as member_repeat. The account's trial starts now, with
	 * reg counted in seconds, and its token is bound to no client, so the client limit does not
	 * apply here.
	 */
	private JSONObject register(Map<String, String> p) throws Exception {
		String email = s(p, "email");
		if (email.isEmpty() || st.accounts.containsKey(email)) return fail("member_repeat");
		Store.Account a = new Store.Account();
		a.id = st.nextId();
		a.email = email;
		a.password = s(p, "password");
		a.reg = System.currentTimeMillis() / 1000;
		a.sites_date = st.stamp();
		st.accounts.put(email, a);
		String token = st.newToken();
		st.tokens.put(token, new String[]{a.id + "", ""});
		return ok().put("id", a.id).put("token", token);
	}

	// binding step, 3-client limit and 30-day trial of unpaid accounts (PopupLoginView)
	private JSONObject login(Map<String, String> p) throws Exception {
		Store.Account a = st.accounts.get(s(p, "email"));
		if (a == null || !a.password.equals(s(p, "password"))) return fail("invalid");
		String client = s(p, "client_id");
		// The binding code is the hash of "id|client" as eight hex digits, where a negative hash
		// prints in two's complement (-1 gives ffffffff); a new client must post it back as cid to
		// be bound.
		String cid = String.format("%08x", (a.id + "|" + client).hashCode());
		// This reply has result 1 but no token; it is what a client gets until it is bound.
		JSONObject bind = ok().put("cid", cid).put("associated", "0").put("count", a.clients.size() + "").put("limit", Store.CLIENT_LIMIT + "");
		// Once TRIAL_DAYS days have passed since registration, the limit reads 0 and no token is
		// given, even to a client that is already bound.
		if (System.currentTimeMillis() / 1000 - a.reg > Store.TRIAL_DAYS * 86400L) return bind.put("limit", "0");
		// An unknown client is bound only if it posts the right cid and the account has fewer than
		// CLIENT_LIMIT clients; otherwise the binding reply goes back. A known client skips this
		// step.
		if (!a.clients.contains(client)) {
			if (!cid.equals(s(p, "cid")) || a.clients.size() >= Store.CLIENT_LIMIT) return bind;
			a.clients.add(client);
		}
		// Each login makes a new token; the account's older tokens stay in the map and keep
		// working.
		String token = st.newToken();
		st.tokens.put(token, new String[]{a.id + "", client});
		return ok().put("id", a.id).put("token", token).put("role", a.role).put("license_state", "1")
				.put("limit_site_num", "5").put("limit_device_num", "50").put("limit_gateway_num", "5")
				.put("limit_area_num", "10").put("limit_scene_num", "20").put("limit_trigger_num", "20");
	}

	/**
	 * acc is never null here, because api() has already checked it. The site is found by the
	 * posted site_id, and if ids repeat the last match wins.
	 */
	private JSONObject account(String a, Map<String, String> p, Store.Account acc) throws Exception {
		if (a.equals("change_password")) {
			// Both the e-mail and the old password must match the token's account.
			if (!acc.email.equals(s(p, "email")) || !acc.password.equals(s(p, "old_password"))) return fail("invalid_passord");
			acc.password = s(p, "new_password");
			return ok();
		}
		// The licence always reads as active, with no keys; activate_license below always fails.
		if (a.equals("get_license_state"))
			return ok().put("license_state", "1").put("available_key", new JSONArray()).put("license_key", "").put("client_reg_date", acc.reg + "");
		if (a.equals("activate_license")) return fail("no_license");
		// site_list carries the array as JSON text, not as a nested array.
		if (a.equals("ck_site_list")) return ok().put("last_update_date", acc.sites_date).put("site_list", acc.sites.toString());
		JSONObject site = null;
		int index = -1;
		for (int k = 0; k < acc.sites.length(); k++)
			if (acc.sites.getJSONObject(k).getInt("id") == i(p, "site_id")) {
				site = acc.sites.getJSONObject(k);
				index = k;
			}
		// When no site has the posted id, update_site adds one with that id (the client picks it)
		// and an empty g_list, then sets its name.
		if (a.equals("update_site")) {
			if (site == null) {
				site = new JSONObject().put("id", i(p, "site_id")).put("g_list", new JSONArray());
				acc.sites.put(site);
			}
			site.put("name", s(p, "name"));
		} else if (a.equals("delete_site")) {
			// Deleting a site that does not exist still succeeds.
			if (site != null) acc.sites.remove(index);
		} else if (a.equals("ck_gateway_list")) {
			JSONArray data = new JSONArray();
			JSONArray list = site == null ? new JSONArray() : site.getJSONArray("g_list");
			for (int k = 0; k < list.length(); k++)
				if (st.gateways.containsKey(list.getString(k))) data.put(gatewayRow(st.gateways.get(list.getString(k))));
			return ok().put("data", data);
		} else {
			Store.Gateway g = st.gateways.get(s(p, "gateway_id"));
			if (g == null) return fail("no_gateway");
			JSONArray list = site == null ? new JSONArray() : site.getJSONArray("g_list");
			JSONArray rest = new JSONArray();
			for (int k = 0; k < list.length(); k++)
				if (!list.getString(k).equals(g.id)) rest.put(list.getString(k));
			if (a.equals("update_gateway")) {
				if (!s(p, "name").isEmpty()) g.name = s(p, "name");
				g.date = st.stamp();
				rest.put(g.id);
			}
			// With no matching site, the gateway is still renamed and stamped but is listed in no
			// site.
			if (site != null) site.put("g_list", rest);
			acc.sites_date = st.stamp();
			return ok().put("data", gatewayRow(g));
		}
		// Site changes restamp the account's site list, and ck_site_list reports that stamp as
		// last_update_date.
		acc.sites_date = st.stamp();
		return ok().put("site_id", i(p, "site_id"));
	}

	static JSONObject gatewayRow(Store.Gateway g) throws Exception {
		return new JSONObject().put("gw_id", g.id).put("name", g.name).put("local_ip", g.local_ip).put("last_update_date", g.date);
	}

	// rows of the gateway whose date differs from the client's list, and -1 for ids it no longer has
	static JSONArray sync(List<JSONObject> rows, String key, String member, String ids, String dates) throws Exception {
		// ids and dates are parallel comma lists sent by the client, and a missing date counts as
		// "0". For example, with ids "3,9", dates "100,200" and gateway rows 3 (stamp 100) and 5
		// (stamp 150): row 3 is equal and left out, row 5 is sent, and 9 comes back with
		// last_update_date -1.
		Map<String, String> have = new HashMap<String, String>();
		String[] id_arr = ids.split(","), date_arr = dates.split(",");
		for (int k = 0; k < id_arr.length; k++)
			if (!id_arr[k].isEmpty()) have.put(id_arr[k], k < date_arr.length ? date_arr[k] : "0");
		JSONArray out = new JSONArray();
		for (JSONObject r : rows) {
			// Rows of another member are skipped before their id is removed from have, so if the
			// client holds such an id it comes back as -1.
			if (member != null && !r.optString("member_id").equals(member)) continue;
			String date = have.remove(r.get(key) + "");
			// Stamps are compared as text; a row the client lacks compares against null and is
			// always sent.
			if (!(r.get("last_update_date") + "").equals(date)) out.put(r);
		}
		for (String id : have.keySet())
			out.put(new JSONObject().put(key, Store.toInt(id)).put("last_update_date", -1));
		return out;
	}

	private JSONObject area(String a, Map<String, String> p, Store.Gateway g) throws Exception {
		// An area_id that belongs to another gateway counts as not found for every action here.
		List<JSONObject> rows = Store.rows(st.areas, g.id);
		if (a.equals("ck_area_list")) return ok().put("data", sync(rows, "area_id", null, s(p, "area_id_list"), s(p, "area_last_update_date_list")));
		JSONObject r = st.areas.get(i(p, "area_id"));
		if (r != null && !r.getString("gw").equals(g.id)) r = null;
		// An unknown area_id makes a new area with a fresh id, no image, has_prompt_img "0" unless
		// posted, and ordering equal to the number of areas the gateway already has (its third
		// area gets "2").
		if (a.equals("update_area")) {
			if (r == null) {
				int id = st.nextId();
				r = new JSONObject().put("area_id", id).put("gw", g.id).put("has_prompt_img", s(p, "has_prompt_img").isEmpty() ? "0" : s(p, "has_prompt_img"))
						.put("ordering", rows.size() + "").put("img", "").put("file_last_update_date", 0);
				st.areas.put(id, r);
			}
			r.put("name", s(p, "name")).put("last_update_date", st.stamp());
			return ok().put("id", r.getInt("area_id")).put("last_update_date", r.getLong("last_update_date"));
		}
		// Every other action on an unknown area fails as invalid.
		if (r == null) return fail("invalid");
		// Deleting an area also drops its label record and the gateway's devices placed in it; a
		// device's area_id is compared with the area id as text.
		if (a.equals("delete_area")) {
			st.areas.remove(r.getInt("area_id"));
			st.labels.remove(r.getInt("area_id"));
			for (JSONObject d : Store.rows(st.devices, g.id))
				if (d.getString("area_id").equals(r.getInt("area_id") + "")) st.devices.remove(d.getInt("id"));
			return ok();
		}
		if (a.equals("update_area_prompt")) {
			// Sets the flag without restamping the area, so ck_area_list does not report this
			// change.
			r.put("has_prompt_img", "1");
			return ok();
		}
		if (a.equals("ck_area_img")) {
			// An area with no uploaded floorplan fails as no_img; otherwise the reply gives the
			// path that a GET then serves, together with its upload stamp.
			if (r.getString("img").isEmpty()) return fail("no_img");
			return ok().put("img", r.getString("img")).put("file_last_update_date", r.getLong("file_last_update_date"));
		}
		return fail("unknown_action");
	}

	// multipart POST of HttpFileUploader: api.php?action=update_area_img&area_id=N, part "img"
	private String upload(Map<String, String> p, String ct, byte[] body) {
		try {
			// The boundary is everything after boundary= in the header, trimmed.
			String boundary = ct.substring(ct.indexOf("boundary=") + 9).trim();
			// The file starts after the first blank line, which ends the first part's headers.
			// When no blank line exists, start is -1 + 4 = 3, which the check below rejects.
			int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
			// The file ends before the last CRLF--boundary, the closing delimiter, so bytes inside
			// the file that look like a boundary do not cut it short.
			int end = lastIndexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
			// ISO-8859-1 turns each byte into one character, so the preamble and part headers can
			// be searched as text.
			String head = new String(body, 0, Math.max(0, start), StandardCharsets.ISO_8859_1);
			if (!s(p, "action").equals("update_area_img") || start < 4 || end < start || !head.contains("name=\"img\"")) return "";
			// A file over 2 MiB (2097152 bytes) answers too_large and nothing is stored.
			if (end - start > 2 * 1024 * 1024) return "too_large";
			synchronized (st) {
				JSONObject r = st.areas.get(i(p, "area_id"));
				if (r == null) return "";
				long date = st.stamp();
				// The path holds the area id and the stamp, so each upload gets a new path; area 7
				// stamped 1234 with a filename ending in .png gives img/area_7_1234.png, and any
				// other name ends in .jpg.
				String path = "img/area_" + r.getInt("area_id") + "_" + date + (head.toLowerCase(Locale.ENGLISH).contains(".png\"") ? ".png" : ".jpg");
				byte[] img = new byte[end - start];
				System.arraycopy(body, start, img, 0, img.length);
				st.files.put(path, img);
				r.put("img", path).put("file_last_update_date", date);
			}
			// The multipart answer is plain text: "ok" on success and "" otherwise.
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A plain byte search from from onward; it gives -1 when the pattern is absent or longer than
	 * the data.
	 */
	static int indexOf(byte[] data, byte[] pat, int from) {
		for (int k = from; k <= data.length - pat.length; k++) {
			int j = 0;
			while (j < pat.length && data[k + j] == pat[j]) j++;
			if (j == pat.length) return k;
		}
		return -1;
	}

	/**
	 * Scans from the end so that the last occurrence is found first; it gives -1 when there is
	 * none.
	 */
	static int lastIndexOf(byte[] data, byte[] pat) {
		for (int k = data.length - pat.length; k >= 0; k--) {
			int j = 0;
			while (j < pat.length && data[k + j] == pat[j]) j++;
			if (j == pat.length) return k;
		}
		return -1;
	}

	/**
	 * Uploaded files are returned as stored. Otherwise an hzip entry, held as HTML text, is packed
	 * on each request into a zip holding one index.html. Null means the path is unknown, and
	 * handle() answers 404.
	 */
	private byte[] file(String path) throws Exception {
		synchronized (st) {
			if (st.files.containsKey(path)) return st.files.get(path);
			if (!st.hzip.containsKey(path)) return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bos);
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(st.hzip.get(path).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return bos.toByteArray();
		}
	}

	private JSONObject device(String a, Map<String, String> p, Store.Gateway g, String client) throws Exception {
		// Only the gateway's own devices are listed; list replies also carry a fixed device limit
		// of 50.
		List<JSONObject> rows = Store.rows(st.devices, g.id);
		if (a.equals("ck_device_list"))
			return ok().put("data", sync(rows, "id", null, s(p, "device_id_list"), s(p, "device_last_update_date_list"))).put("limit_device_num", "50");
		if (a.equals("ck_device_location")) {
			JSONArray data = new JSONArray();
			// Devices are matched to the posted area by comparing area_id as text.
			for (JSONObject r : rows)
				if (r.getString("area_id").equals(s(p, "area_id"))) data.put(new JSONObject().put("id", r.getInt("id")).put("x", r.get("x")).put("y", r.get("y")));
			return ok().put("data", data);
		}
		// Moves come in three parallel comma lists, and pairing stops at the shortest one. Unknown
		// ids and devices of other gateways are skipped, and all moved devices share one stamp.
		if (a.equals("update_device_location")) {
			long date = st.stamp();
			String[] ids = s(p, "device_id_list").split(","), xs = s(p, "device_x_list").split(","), ys = s(p, "device_y_list").split(",");
			for (int k = 0; k < ids.length && k < xs.length && k < ys.length; k++) {
				JSONObject r = st.devices.get(Store.toInt(ids[k]));
				if (r != null && r.getString("gw").equals(g.id)) r.put("x", xs[k]).put("y", ys[k]).put("last_update_date", date);
			}
			// When a relay runs, it is told UDd_location with the area id for this gateway and the
			// posting client; without one, the moves are only saved.
			if (st.relay != null) st.relay.push(g.id, client, "UDd_location|" + s(p, "area_id"));
			return ok().put("last_update_date", date);
		}
		JSONObject r = st.devices.get(i(p, "device_id"));
		if (r != null && !r.getString("gw").equals(g.id)) r = null;
		// A new device gets a fresh id and type "0". Every DEVICE_KEYS field is then overwritten,
		// so a field left out of the post becomes "".
		if (a.equals("update_device")) {
			if (r == null) {
				int id = st.nextId();
				r = new JSONObject().put("id", id).put("gw", g.id).put("type", "0");
				st.devices.put(id, r);
			}
			for (String k : DEVICE_KEYS)
				r.put(k, s(p, k));
			r.put("last_update_date", st.stamp());
			return ok().put("device_id", r.getInt("id")).put("last_update_date", r.getLong("last_update_date"));
		}
		// Deleting an unknown device falls through to the invalid failure.
		if (a.equals("delete_device") && r != null) {
			st.devices.remove(r.getInt("id"));
			return ok();
		}
		return fail("invalid");
	}

	private JSONObject label(String a, Map<String, String> p, Store.Gateway g, String client) throws Exception {
		// Labels are kept as one record per area whose last_update_date covers the whole list, so
		// sync compares whole lists, sent as JSON text.
		if (a.equals("ck_label_list")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject l : Store.rows(st.labels, g.id))
				rows.add(new JSONObject().put("area_id", l.getInt("area_id")).put("label_list", l.getJSONArray("label_list").toString())
						.put("last_update_date", l.getLong("last_update_date")));
			return ok().put("data", sync(rows, "area_id", null, s(p, "area_id_list"), s(p, "label_last_update_date_list")));
		}
		int area_id = i(p, "area_id");
		JSONObject l = st.labels.get(area_id);
		if (l == null) {
			// With no record for the area, only update_label creates one; ck_label_location
			// answers an empty list and every other action fails.
			if (!a.equals("update_label")) return a.equals("ck_label_location") ? ok().put("data", new JSONArray()) : fail("invalid");
			l = new JSONObject().put("area_id", area_id).put("gw", g.id).put("label_list", new JSONArray());
			st.labels.put(area_id, l);
		}
		JSONArray list = l.getJSONArray("label_list");
		if (a.equals("ck_label_location")) {
			JSONArray data = new JSONArray();
			for (int k = 0; k < list.length(); k++)
				data.put(new JSONObject().put("id", list.getJSONObject(k).getInt("id")).put("x", list.getJSONObject(k).get("x")).put("y", list.getJSONObject(k).get("y")));
			return ok().put("data", data);
		}
		JSONObject reply = ok();
		if (a.equals("update_label")) {
			JSONObject item = null;
			// An existing label is matched by label_id, and the last match wins; an unknown id
			// appends a new label with a fresh id.
			for (int k = 0; k < list.length(); k++)
				if (list.getJSONObject(k).getInt("id") == i(p, "label_id")) item = list.getJSONObject(k);
			if (item == null) {
				item = new JSONObject().put("id", st.nextId());
				list.put(item);
			}
			// x and y must parse as numbers; if they do not, the NumberFormatException becomes
			// handle()'s unexpected failure.
			item.put("name", s(p, "name")).put("x", Double.parseDouble(s(p, "x"))).put("y", Double.parseDouble(s(p, "y")));
			reply.put("label_id", item.getInt("id"));
		} else if (a.equals("delete_label")) {
			// Removing from the end keeps the indices of the labels not yet checked valid.
			for (int k = list.length() - 1; k >= 0; k--)
				if (list.getJSONObject(k).getInt("id") == i(p, "label_id")) list.remove(k);
		} else if (a.equals("update_label_location")) {
			String[] ids = s(p, "label_id_list").split(","), xs = s(p, "label_x_list").split(","), ys = s(p, "label_y_list").split(",");
			// Ids are compared as text; unknown ids are skipped, and pairing stops at the shortest
			// list.
			for (int k = 0; k < ids.length && k < xs.length && k < ys.length; k++)
				for (int j = 0; j < list.length(); j++)
					if ((list.getJSONObject(j).getInt("id") + "").equals(ids[k]))
						list.getJSONObject(j).put("x", Double.parseDouble(xs[k])).put("y", Double.parseDouble(ys[k]));
			if (st.relay != null) st.relay.push(g.id, client, "UDl_location|" + area_id);
		} else {
			return fail("unknown_action");
		}
		// Every label change that succeeds restamps the whole area's record.
		l.put("last_update_date", st.stamp());
		return reply.put("last_update_date", l.getLong("last_update_date"));
	}

	private JSONObject scene(String a, Map<String, String> p, Store.Gateway g, Store.Account acc) throws Exception {
		List<JSONObject> rows = Store.rows(st.scenes, g.id);
		// Scenes are listed only for the asking member, so other members' scenes are skipped.
		if (a.equals("ck_scene_list")) return ok().put("data", sync(rows, "id", acc.id + "", s(p, "scene_id_list"), s(p, "scene_last_update_date_list")));
		JSONObject r = st.scene(g.id, i(p, "scene_id"));
		if (a.equals("get_scene_name")) return r == null ? fail("invalid") : ok().put("name", r.getString("name"));
		// Deleting an unknown scene falls through to the invalid failure below.
		if (a.equals("delete_scene") && r != null) {
			st.scenes.remove(r.getInt("id"));
			return ok();
		}
		if (!a.equals("update_scene")) return fail("invalid");
		// Names must be unique within the gateway, ignoring case and across all members; the scene
		// being updated may keep its own name.
		for (JSONObject o : rows)
			if (o.getString("name").equalsIgnoreCase(s(p, "name")) && (r == null || o.getInt("id") != r.getInt("id"))) return fail("repeat_scene_name");
		// A new scene belongs to the posting account; mode and control are then overwritten,
		// becoming "" when not posted.
		if (r == null) {
			int id = st.nextId();
			r = new JSONObject().put("id", id).put("gw", g.id).put("member_id", acc.id + "");
			st.scenes.put(id, r);
		}
		r.put("name", s(p, "name")).put("mode", s(p, "mode")).put("control", s(p, "control")).put("last_update_date", st.stamp());
		return ok().put("scene_id", r.getInt("id")).put("last_update_date", r.getLong("last_update_date"));
	}

	private JSONObject trigger(String a, Map<String, String> p, Store.Gateway g, Store.Account acc) throws Exception {
		List<JSONObject> rows = Store.rows(st.triggers, g.id);
		// As with scenes, only the asking member's triggers are compared.
		if (a.equals("ck_trigger_list"))
			return ok().put("data", sync(rows, "trigger_id", acc.id + "", s(p, "trigger_id_list"), s(p, "trigger_last_update_date_list")));
		JSONObject r = st.triggers.get(i(p, "trigger_id"));
		if (r != null && !r.getString("gw").equals(g.id)) r = null;
		// Deleting an unknown trigger falls through to the invalid failure below.
		if (a.equals("delete_trigger") && r != null) {
			st.triggers.remove(r.getInt("trigger_id"));
			return ok();
		}
		if (!a.equals("update_trigger")) return fail("invalid");
		// A new trigger belongs to the posting account; all TRIGGER_KEYS fields are then
		// overwritten.
		if (r == null) {
			int id = st.nextId();
			r = new JSONObject().put("trigger_id", id).put("gw", g.id).put("member_id", acc.id + "");
			st.triggers.put(id, r);
		}
		for (String k : TRIGGER_KEYS)
			r.put(k, s(p, k));
		r.put("last_update_date", st.stamp());
		return ok().put("trigger_id", r.getInt("trigger_id")).put("last_update_date", r.getLong("last_update_date"));
	}

	// own catalogue, or (get_g_…) the global cache one; each step narrows by the fields posted
	private JSONObject driver(String a, Map<String, String> p) throws Exception {
		JSONArray data = new JSONArray();
		if (a.equals("ck_driver_list")) {
			// Unknown ids in driver_id_list are left out of the reply.
			for (String id : s(p, "driver_id_list").split(","))
				if (st.driver(id) != null) data.put(Store.driverRow(st.driver(id), true));
			return ok().put("data", data);
		}
		// The step is what follows the get_g_driver_ (13 characters) or get_driver_ (11) prefix,
		// so get_driver_model gives "model"; get_driver and get_g_driver (one) fetch drivers by
		// id.
		boolean global = a.startsWith("get_g_"), one = a.endsWith("_driver");
		String step = one ? "" : a.substring(global ? 13 : 11);
		// Each step filters by the fields chosen in the steps before it: brand by cat_code, model
		// by cat_code and brand, interface by those plus model, and any other step (version) by
		// all four.
		String[] keys = one || step.equals("cat") ? new String[0] : step.equals("brand") ? new String[]{"cat_code"}
				: step.equals("model") ? new String[]{"cat_code", "brand"} : step.equals("interface") ? new String[]{"cat_code", "brand", "model"}
				: new String[]{"cat_code", "brand", "model", "interface"};
		List<String> seen = new ArrayList<String>();
		for (JSONObject d : st.drivers) {
			// Global Cache drivers answer only get_g_ actions, and all other drivers only get_
			// actions.
			if (d.getString("protocol").equals("global_cache") != global) continue;
			boolean match = true;
			for (String k : keys)
				match &= d.getString(k).equals(s(p, k));
			if (one) match = d.getString("id").equals(s(p, "id"));
			if (!match) continue;
			if (one) {
				// A global lookup gives the first match as an object; an own lookup gives every
				// driver with that id in an array.
				if (global) return ok().put("data", Store.driverRow(d, false));
				data.put(Store.driverRow(d, true));
			} else if (step.equals("version")) {
				data.put(new JSONObject().put("id", d.getString("id")).put("version", d.getString("version")));
			} else {
				// Other steps list each distinct value once, in catalogue order; the cat step
				// lists category and cat_code pairs.
				String v = step.equals("cat") ? d.getString("cat_code") : d.getString(step);
				if (seen.contains(v)) continue;
				seen.add(v);
				data.put(step.equals("cat") ? new JSONObject().put("category", d.getString("category")).put("cat_code", v) : v);
			}
		}
		// Only a global lookup that finds nothing fails; every other case succeeds, even with an
		// empty list.
		return global && one ? fail("invalid") : ok().put("data", data);
	}

	// a made-up forecast that depends only on the place
	static JSONObject weather(Map<String, String> p) throws Exception {
		// Missing or unreadable coordinates count as 0; if only lon fails to parse, the lat
		// already parsed is kept.
		double lat = 0, lon = 0;
		try {
			lat = Double.parseDouble(s(p, "lat"));
			lon = Double.parseDouble(s(p, "lon"));
		} catch (Exception e) {
		}
		int[] ids = {800, 801, 500, 600, 200, 701};
		// For example, lat 51.5 and lon -0.1 give 51 + -1 = 50, and 50 % 6 = 2 picks 500; the
		// temperature is 30 - 51.5 * 0.4 = 9.4.
		int id = ids[(int) Math.abs(Math.floor(lat) + Math.floor(lon)) % ids.length];
		// Locale.US keeps a dot as the decimal separator whatever the default locale is.
		String temp = String.format(Locale.US, "%.1f", 30 - Math.abs(lat) * 0.4);
		return ok().put("data", new JSONObject().put("main", new JSONObject().put("temp", temp))
				.put("weather", new JSONArray().put(new JSONObject().put("id", id + ""))));
	}

	// report.php?acc_id=&token=&gateway_id=: the gateway's devices with their last states, scenes run
	private String report(Map<String, String> p) throws Exception {
		synchronized (st) {
			String[] t = st.tokens.get(s(p, "token"));
			Store.Gateway g = st.gateways.get(s(p, "gateway_id"));
			// Requires a token of the posted acc_id and a known gateway; anything else gets a page
			// saying the request is invalid, with status 200.
			if (t == null || !t[0].equals(s(p, "acc_id")) || g == null) return page("Report", "<p>Invalid request</p>");
			StringBuilder sb = new StringBuilder("<h4>Devices</h4><table border='1' cellpadding='4'><tr><th>Device</th><th>Area</th><th>Last state</th></tr>");
			for (JSONObject d : Store.rows(st.devices, g.id)) {
				JSONObject area = st.areas.get(Store.toInt(d.optString("area_id")));
				String state = "";
				// States are keyed by the device id followed by "|", so device 1 never takes
				// device 12's states. Each value is {control id, value}: a line shows the
				// control's name, or #id when st.control finds none, then the value, with &#124;
				// turned into spaces and -1 shown as no value.
				for (Map.Entry<String, String[]> e : g.states.entrySet()) {
					if (!e.getKey().startsWith(d.getInt("id") + "|")) continue;
					JSONObject c = st.control(d.getInt("id") + "", e.getValue()[0]);
					String v = e.getValue()[1].replace("&#124;", " ");
					state += (state.isEmpty() ? "" : "<br>") + esc((c == null ? "#" + e.getValue()[0] : c.optString("name")) + (v.equals("-1") ? "" : " " + v));
				}
				sb.append("<tr><td>").append(esc(d.getString("name"))).append("</td><td>").append(area == null ? "" : esc(area.getString("name")))
						.append("</td><td>").append(state.isEmpty() ? "-" : state).append("</td></tr>");
			}
			sb.append("</table><h4>Scenes run</h4><ul>");
			// Scenes run are listed as recorded, escaped, with None when there are none.
			for (String run : g.runs)
				sb.append("<li>").append(esc(run)).append("</li>");
			sb.append(g.runs.isEmpty() ? "<li>None</li>" : "").append("</ul>");
			return page("Report: " + esc(g.name), sb.toString());
		}
	}
}
