/*
 * Tests device popups on devices put into the store before connecting. Commands the app sends are
 * read from the store as lines of the form CTdevice|id|control|number|value|flag. A second Client
 * on the relay sends state reports that the popups must show, and it receives the FB and NL lines
 * that the app's actions cause. until polls any condition, inView scrolls a popup so a view sits
 * mid-screen, and find walks the view tree for a widget class. closeClient closes the second
 * client's socket after each test.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brilarex.haclient.extend.Device;
import com.brilarex.haclient.extend.HSVColorPicker;
import com.brilarex.haclient.extend.HorScrollMenu;
import com.brilarex.haclient.extend.ScrollMenu;
import com.brilarex.haclient.extend.StatusBarView;
import com.brilarex.haclient.extend.VlcPlayerView;
import com.brilarex.haclient.utils.AES;
import com.brilarex.haclient.utils.FileHandler;
import com.brilarex.haclient.utils.Fun;

import stubs.CloudService;
import stubs.Relay;
import stubs.Store;

/**
 * J12 device popups (AC, TV, generic controls), J13 camera streams, web pages and the app action,
 * and J14 moving icons, on devices the gateway already holds (put into the stand-in store; the app
 * syncs them through ck_device_list) while the device editor is built elsewhere.
 */
public class DeviceControlTest extends AppTest {

	/**
	 * Opened only by the tests that need another client; it stays null otherwise, which
	 * closeClient checks.
	 */
	private Client other;
	/**
	 * Set by connectWith or by the tests that seed their own areas; the location post sends it as
	 * area_id.
	 */
	private int area;

	@After
	public void closeClient() throws Exception {
		if (other != null) other.socket.close();
	}

	/** A device of a catalogue driver in a new area, then the floorplan of the seeded gateway. */
	private int connectWith(int driver, String name, String address) {
		// The area and device are in the store before connect, so the app gets them in its first
		// device sync.
		area = store.addArea("Living Room");
		int id = store.addDevice(area, driver, name, address, 1, 1);
		connect();
		return id;
	}

	private void open(String device, String shown) {
		ui.tap(device);
		ui.waitFor(shown, 20);
	}

	private void until(String what, BooleanSupplier done) {
		// A 20 s deadline. Idling 50 ms between checks lets the app's loop run, and a timeout adds
		// the screen dump to the message.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what + "\n" + ui.dump());
			ui.idle(50);
		}
	}

	/** Waits until the relay got the CT line "CTdevice|" + tail. */
	private void sent(String tail) {
		// The whole tail must match, trailing flag included, because contains compares complete
		// lines.
		until("not sent: " + tail + " in " + store.getCommands(), () -> store.getCommands().contains("CTdevice|" + tail));
	}

	/** Scrolls the popup until the view shows in the middle of the screen (found again each time: lists are rebuilt). */
	private View inView(Supplier<View> view) {
		// Three passes, each taking the view again and measuring it anew, because a scroll or a
		// rebuilt list can move it. For example, a centre at y 1500 on a 720 px root scrolls by
		// 1140.
		for (int i = 0; i < 3; i++) {
			View sv = view.get();
			// Walks up the parents to the enclosing ScrollView that does the scrolling.
			while (!(sv instanceof ScrollView))
				sv = (View) sv.getParent();
			sv.scrollBy(0, (int) centre(view.get())[1] - root().getHeight() / 2);
			ui.idle(300);
		}
		return view.get();
	}

	private void tapInView(String text) {
		ui.waitFor(text, 20);
		// The wait comes first so that the supplier inside inView finds the text.
		inView(() -> ui.find(text));
		ui.tap(text);
	}

	private static float[] centre(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// Window coordinates, the same space as the taps and drags of ui.
		return new float[]{p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f};
	}

	private static boolean underlined(View v) {
		CharSequence t = ((TextView) v).getText();
		// A label counts as chosen when its text carries an UnderlineSpan anywhere; the AC popup
		// marks its chosen states this way.
		return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), UnderlineSpan.class).length > 0;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
	}

	/** The first view of that class on the screen. */
	private <T extends View> T find(Class<T> cls) {
		return find(root(), cls);
	}

	private View root() {
		return ui.activity().getWindow().getDecorView();
	}

	@Test
	public void acPopupSendsPresetsAndShowsTheStateAnotherClientSets() throws Exception {
		int ac = connectWith(10, "Bedroom AC", "");
		other = new Client("second-client");
		open("Bedroom AC", "Cool");
		// Only one view with the exact text Off may exist; a second one would be a repeated power
		// switch.
		assertEquals(1, ui.texts(root()).stream().filter(v -> ((TextView) v).getText().toString().equals("Off")).count()); // one power switch
		ScrollMenu temperature = find(ScrollMenu.class);
		other.send("CTdevice|" + ac + "|temperature|6|-1|0"); // the other client reports 26
		// The wheel steps by two from 20, so 26 is index 3 and 20 is index 0.
		until("26 shown", () -> temperature.getMenuIndex() == 3);
		ui.tap("Heat");
		sent(ac + "|ac|14|-1|0"); // the preset of the chosen states: 20 (a report only shows), Heat, Low
		// The other client gets the feedback line without the trailing flag; await matches by
		// prefix.
		assertEquals("FBdevice|" + ac + "|ac|14|-1", other.await("FBdevice|" + ac + "|ac", 10));
		until("20 shown, as sent", () -> temperature.getMenuIndex() == 0);
		float[] t = centre(temperature);
		// Dragging up by the height of one item moves the wheel exactly one place.
		ui.drag(t[0], t[1], t[0], t[1] - ui.find("20").getHeight()); // the temperature wheel one up: 22
		sent(ac + "|ac|20|-1|0");
		ui.tap("Off");
		sent(ac + "|power|2|-1|0");
		// One report changes mode, temperature and fan at once, so the underline must move from
		// Heat to Fan and High.
		other.send("CTdevice|" + ac + "|ac|35|-1|0"); // Fan 26 High
		until("Fan 26 High shown", () -> temperature.getMenuIndex() == 3 && underlined(ui.find("Fan")) && underlined(ui.find("High")) && !underlined(ui.find("Heat")));
	}

	@Test
	public void tvPopupInputsNumpadAndTheAdvancedPart() throws Exception {
		int tv = connectWith(11, "Lounge TV", "192.168.50.1:4998");
		open("Lounge TV", "HDMI 1");
		float[] in = centre(ui.find("HDMI 1"));
		// A swipe of 100 px to the left steps the input menu forward by one.
		ui.drag(in[0], in[1], in[0] - 100, in[1]); // swipe to the next input
		sent(tv + "|input|4|-1|0");
		ui.tap("5");
		sent(tv + "|numpad|28|-1|0");
		// Vol + belongs to the advanced part and is not built until Advanced is tapped.
		assertNull(ui.find("Vol +"));
		tapInView("Advanced");
		tapInView("Vol +");
		sent(tv + "|left|13|-1|0");
		other = new Client("second-client");
		other.send("CTdevice|" + tv + "|input|19|-1|0"); // TV, the fifth input
		// HorScrollMenu counts from 0, so index 4 is the fifth input.
		until("TV shown", () -> find(HorScrollMenu.class).getMenuIndex() == 4);
	}

	@Test
	public void genericPopupSendsEachControlAndShowsTheAnswers() throws Exception {
		int dev = connectWith(1, "Demo", "127.0.0.1:4998");
		open("Demo", "Toggle");
		ui.waitFor("song1.mp3", 20); // the player's queue from the relay
		// Opening the popup asks the relay for the player's queue, which is how song1.mp3 gets
		// listed.
		sent(dev + "|media|15|getqueue|0");
		ui.tap("On");
		sent(dev + "|power|1|-1|0");
		ui.waitFor("Busy", 20); // the device's feedback to "On", reported by the gateway
		ui.tap("Toggle");
		sent(dev + "|button|3|-1|0");
		float[] l = centre(inView(() -> find(SeekBar.class))); // Level
		// The drag runs from 200 px left of the bar's centre to the centre.
		ui.drag(l[0] - 200, l[1], l[0], l[1]);
		// The value starts with 0., a fraction below 1.
		until("level sent", () -> store.getCommands().stream().anyMatch(c -> c.startsWith("CTdevice|" + dev + "|level|8|0.")));
		ui.idle(1000);
		// The second field of the stored state is scaled to a percentage and cut to two decimals.
		// For example 0.5123 gives 5123 after times 10000, 51.23 after the divide, and the text
		// 51.23 %.
		String level = (float) (Math.floor(Float.parseFloat(store.getState(dev, "level").split("\\|")[1]) * 100.0 * 100) / 100) + " %";
		until("the level bar shows " + level, () -> ui.texts(find(StatusBarView.class)).stream().anyMatch(v -> ((TextView) v).getText().toString().equals(level)));
		float[] h = centre(inView(() -> find(HSVColorPicker.class)));
		// A 300 px drag through the picker's centre.
		ui.drag(h[0] - 150, h[1], h[0] + 150, h[1]);
		until("colour sent", () -> store.getCommands().stream().anyMatch(c -> c.matches("CTdevice\\|" + dev + "\\|color\\|10\\|[0-9A-F]{6}\\|0")));
		// a tap without a move sends the tapped colour
		Supplier<String> colour = () -> store.getCommands().stream().filter(c -> c.contains("|color|10|")).reduce((a, b) -> b).orElse("");
		ui.idle(1000);
		String dragged = colour.get();
		// The tap lands where the drag began, without moving.
		ui.tapXY(h[0] - 150, h[1], false);
		until("tapped colour sent", () -> !colour.get().equals(dragged));
		tapInView("Music");
		// The bars inside the value field are written as the HTML entity for the bar, so the
		// line's own separators stay the only bare ones.
		sent(dev + "|library|16|source_dir&#124;/Music&#124;dir|0");
		tapInView("song2.mp3");
		sent(dev + "|library|16|select&#124;/Music/song2.mp3&#124;file|0");
		// The spinner counts from 0, so 1 is song2.mp3.
		until("the player on the second track", () -> find(Spinner.class).getSelectedItemPosition() == 1);
		other = new Client("second-client"); // states come back on the next connect
		String nl = other.await("NL", 10);
		// The NL answer of a new client carries the states the gateway kept: power, the device's
		// state report and the playing library entry.
		assertTrue(nl, nl.contains(dev + "|power|1|-1") && nl.contains(dev + "|state|7|-1") && nl.contains(dev + "|library|16|play"));
	}

	@Test
	public void thePlayerSelectsNoTrackByItselfAndShowsPlayingAfterThePopupReopens() throws Exception {
		int dev = connectWith(1, "Demo", "127.0.0.1:4998");
		open("Demo", "Toggle");
		ui.waitFor("song1.mp3", 20);
		// Two idle seconds give the player time to select a track by itself; no select command may
		// appear.
		ui.idle(2000);
		assertTrue(store.getCommands().toString(), store.getCommands().stream().noneMatch(c -> c.contains("|media|15|select")));
		tapInView("\uf04b"); // play
		sent(dev + "|media|15|play|0");
		ui.tap("\uf00d");
		open("Demo", "Toggle");
		// The glyph tested for is the one the player shows while playing.
		until("shown playing", () -> ui.find("\uf04c") != null);
		tapInView("Open App"); // closes the popup
		open("Demo", "Toggle");
		until("shown playing after the app", () -> ui.find("\uf04c") != null);
	}

	@Test
	public void aLoneSliderShowsTheLevelItSent() throws Exception {
		int dev = connectWith(12, "Knob", "127.0.0.1:4998");
		open("Knob", "Level");
		float[] l = centre(find(SeekBar.class));
		ui.drag(l[0] - 200, l[1], l[0], l[1]);
		until("level sent", () -> store.getCommands().stream().anyMatch(c -> c.startsWith("CTdevice|" + dev + "|level|1|0.")));
		ui.tap("\uf00d");
		open("Knob", "Level"); // the new popup shows the state the gateway answered
		float level = Float.parseFloat(store.getState(dev, "level").split("\\|")[1]);
		// The bar's fraction must be within 0.02 of the stored level. With a maximum of 100 and a
		// level of 0.5, a progress of 49 to 51 passes.
		until("the level " + level + " shown", () -> Math.abs(find(SeekBar.class).getProgress() / (float) find(SeekBar.class).getMax() - level) < 0.02);
	}

	@Test
	public void aControlWithoutATypeIsAButtonBesideTheSwitches() throws Exception {
		int dev = connectWith(13, "Gate", "127.0.0.1:4998");
		open("Gate", "Pulse");
		ui.tap("Pulse");
		sent(dev + "|power|3|-1|0");
		assertTrue(ui.dump(), ui.shows("Open") && ui.shows("Close"));
	}

	@Test
	public void theStatesOfAGatewayWithManyDevicesArriveAlthoughTheirLineIsLongerThanOneRead() throws Exception {
		area = store.addArea("Living Room");
		int dev = store.addDevice(area, 1, "Demo", "127.0.0.1:4998", 1, 1);
		int attic = store.addArea("Attic");
		other = new Client("second-client");
		for (int i = 0; i < 25; i++) {
			// Twenty-five devices, seven per row (i % 7, i / 7), each with seven states: 175
			// reports, and with the Demo one 176.
			int d = store.addDevice(attic, 1, "Demo " + i, "127.0.0.1:4998", i % 7, i / 7);
			for (String c : new String[]{"power|1|-1", "fan|4|-1", "level|8|0.5", "color|10|FF8800", "hue|11|0.25", "tem|12|0.75", "bri|13|0.5"})
				other.send("CTdevice|" + d + "|" + c + "|0");
		}
		other.send("CTdevice|" + dev + "|power|1|-1|0");
		// The relay echoes the Demo report back, so once it arrives the earlier sends have been
		// handled, and only then does the app connect.
		other.await("CTdevice|" + dev + "|power", 10);
		connect();
		open("Demo", "Toggle");
		ui.waitFor("Busy", 20); // the device's state, in the gateway's NL line of about 5000 characters
	}

	@Test
	public void movedIconsKeepTheirPlaceAndAnotherClientsMoveArrives() throws Exception {
		int dev = connectWith(1, "Demo", "127.0.0.1:4998");
		ui.tapXY(25, 10, false); // the top bar's arrow opens the left menu
		ui.idle(1000);
		ui.tap("Floorplan");
		ui.tap("Move Icon");
		ui.waitFor("Drag & Drop", 10);
		Device d = (Device) ui.find("Demo").getParent();
		float[] from = centre(d);
		// getLocationByIndex gives the cell's corner; adding the radius aims the drop at the
		// icon's centre in cell 4,3.
		PointF to = d.getLocationByIndex(new Point(4, 3));
		ui.drag(from[0], from[1], to.x + d.getRadius(), to.y + d.getRadius());
		ui.tap("\uf00c");
		until("saved " + store.getDeviceLocation(dev), () -> store.getDeviceLocation(dev).equals("4,3"));
		ui.tapXY(640, 600, false); // an empty place: the area and scene menus
		ui.idle(1000);
		ui.tap("Living Room"); // the area again: the floorplan reloads
		ui.waitFor("Connected", 20);
		// After the area reloads, the icon must still stand where it was dropped.
		assertEquals(new Point(4, 3), ((Device) ui.find("Demo").getParent()).getLocationIndex());
		String token = login("ann@example.com", "secret123", "second-client");
		// Another signed-in client moves the icon through the cloud API to 2,4; the open floorplan
		// must follow without a reload.
		post("action=update_device_location&token=" + token + "&gateway_id=" + Store.GW_ID + "&area_id=" + area
				+ "&device_id_list=" + dev + "&device_x_list=2&device_y_list=4");
		until("moved by the other client", () -> ((Device) ui.find("Demo").getParent()).getLocationIndex().equals(2, 4));
	}

	@Test
	public void cameraPlaysThroughTheAnsweringAddressElseNetworkError() throws Exception {
		connectWith(8, "Porch Camera", "127.0.0.1");
		open("Porch Camera", "Preset 1");
		ui.tap("View");
		// The dump lists the player's stream address, which shows which address answered.
		until("plays through the local address", () -> ui.dump().contains("player: rtsp://127.0.0.1:554/live.sdp"));
		ui.tap("\uf00d");
		store.setCameraAnswering("127.0.0.1", false); // away from home: only the external address answers
		open("Porch Camera", "Preset 1");
		ui.tap("View");
		until("plays through the external address", () -> ui.dump().contains("player: rtsp://" + Store.EXT_IP + ":554/live.sdp"));
		ui.tap("\uf00d");
		store.setCameraAnswering(Store.EXT_IP, false);
		open("Porch Camera", "Preset 1");
		ui.tap("View");
		ui.waitFor("Network error", 20);
		// After the network error no player view may be left on screen.
		assertNull(find(VlcPlayerView.class));
	}

	@Test
	public void webHtmlAndHzipPagesLoadAndTheAppActionOpensTheAppElseItsStorePage() throws Exception {
		// the light's control page as this client keeps it once it saved the device (DeviceEditorView.DriverDownloader)
		Context app = RuntimeEnvironment.getApplication();
		// Prepares the page the way the editor would have downloaded and unzipped it, under
		// hzip/3.
		FileHandler.prepareInternalDir(app, "hzip");
		FileHandler.downloadFileFromUrl(app, Fun.server_url + "hzip/panel.zip", app.getFilesDir() + "/hzip/3.zip");
		FileHandler.unzipInternalFile(app, "/hzip/3.zip", "hzip/3");
		area = store.addArea("Living Room");
		store.addDevice(area, 1, "Demo", "127.0.0.1:4998", 1, 1);
		store.addDevice(area, 2, "Light", "127.0.0.1:18080", 3, 1);
		connect();
		open("Demo", "Toggle");
		tapInView("Web page");
		until("the device page", () -> ui.dump().contains("web: http://127.0.0.1:18080/"));
		ui.tap("\uf00d");
		open("Demo", "Toggle");
		tapInView("Info");
		until("the info page", () -> ui.dump().contains("web: <h3>Demo Controller</h3><p>Address 127.0.0.1:4998</p>"));
		ui.tap("\uf00d");
		open("Light", "Panel");
		ui.tap("Panel");
		until("the panel page", () -> ui.dump().matches("(?s).*web: file://\\S*/hzip/3/index.html <html>.*Light panel.*http://127.0.0.1:18080/.*"));
		ui.tap("\uf00d");
		open("Demo", "Toggle");
		tapInView("Open App");
		// With no launchable activity for the package, the action opens its store page.
		assertEquals("android.intent.action.VIEW market://details?id=com.android.settings", ui.lastExternal);
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
		// Registers a launcher activity for the package with the shadow package manager, so the
		// second tap launches the app itself.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, launcher);
		open("Demo", "Toggle");
		tapInView("Open App");
		assertEquals("android.intent.action.MAIN com.android.settings", ui.lastExternal);
	}

	private static JSONObject post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudService.PORT + "/api.php").openConnection();
		// Setting doOutput turns the request into a POST of the form body; the answer is parsed as
		// JSON.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Signs in as another client of the account (the binding step, then the login): its token. */
	private static String login(String email, String password, String client) throws Exception {
		String form = "action=login&email=" + email + "&password=" + password + "&client_id=" + client + "&app_version=1";
		// The inner post runs first and yields the cid, and the outer post repeats the form with
		// it to get the token.
		return post(form + "&cid=" + post(form).getString("cid")).getString("token");
	}

	/** A second client of the gateway on the relay, speaking its protocol (KE, CR, NL, then AES lines). */
	private static class Client {
		/**
		 * Field initialisers run before the constructor body, so the socket and writer exist when
		 * the reader is made.
		 */
		final Socket socket = new Socket("127.0.0.1", Relay.PORT);
		final List<String> got = new CopyOnWriteArrayList<String>();
		final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		final String key;

		Client(String id) throws Exception {
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Drops the two-letter prefix from the first line; the rest is the session key used
			// for every line after it.
			key = in.readLine().substring(2);
			// The client id and gateway id travel as hex, followed by the version.
			send("CR" + Fun.bytesToHex(id.getBytes()) + "|" + Fun.bytesToHex(Store.GW_ID.getBytes()) + "|1.0");
			send("NL");
			Thread t = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) {
						String msg = AES.decrypt(line.trim(), key);
						// The decrypted text is cut at its first NUL character, so what follows it
						// is dropped.
						got.add(msg.indexOf(0) >= 0 ? msg.substring(0, msg.indexOf(0)) : msg);
					}
				} catch (Exception e) {
					// closed
				}
			});
			// A daemon thread does not keep the JVM running after the tests end.
			t.setDaemon(true);
			t.start();
			// The constructor returns only after NLOK, so a test's first send comes after the
			// handshake.
			await("NLOK", 10);
		}

		void send(String line) throws Exception {
			out.write(AES.encrypt(line, key) + "\n");
			out.flush();
		}

		/** The first line received that starts with prefix. */
		String await(String prefix, int seconds) throws Exception {
			// Polls every 50 ms. The copy-on-write list lets this loop run while the reader thread
			// appends, and the earliest matching line wins.
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (System.currentTimeMillis() < end) {
				for (String s : got)
					if (s.startsWith(prefix)) return s;
				Thread.sleep(50);
			}
			throw new AssertionError("no " + prefix + " in " + got);
		}
	}
}
