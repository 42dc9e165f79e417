/*
 * Drives the floorplan screen end to end through the inherited ui driver and the seeded store. It
 * covers the area image and the weather panel, the portrait layout and the map labels. It also
 * covers voice capture and the report and About pages. Most tests call connect() first and then
 * poll, because the app works asynchronously. stored() polls the store until a label with a given
 * name appears, at() reads a text's screen position, and api() posts requests to the cloud service
 * as a second device would.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLocationManager;

import com.brilarex.haclient.extend.MapLayout;
import com.brilarex.haclient.extend.VerticalMapLayout;
import com.brilarex.haclient.utils.FileHandler;

import stubs.Services;
import stubs.Store;

public class FloorplanTest extends AppTest {

	@Test
	public void theAreaImageIsDownloadedWithThumbnailAndBlurAndTheWeatherShowsForTheLocation() throws Exception {
		// the device's location service is on when the app starts
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// The network provider has to be enabled before the app starts, so the running ui is quit
		// and a fresh one started after the change.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ui.quit();
		ui = Ui.start();
		int area = store.addArea("Hall", floorplan(1200, 750));
		connect();
		ui.waitFor("HALL", 20);
		// Polls for up to 100 × 200 ms, about 20 s, because the blurred copy is written after the
		// plain download.
		for (int i = 0; i < 100 && !FileHandler.isBlurredFloorplanExists(ui.activity(), area); i++)
			ui.idle(200);
		assertTrue(FileHandler.isFloorplanExists(ui.activity(), area) && FileHandler.isBlurredFloorplanExists(ui.activity(), area));
		assertNotNull(FileHandler.getFloorplanThu(ui.activity(), area));
		// every location provider is switched off, then the network one on again
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The idles between the provider changes let the app see each change before the location
		// fix is simulated.
		ui.idle(500);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ui.idle(500);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(25.03);
		here.setLongitude(121.56);
		lm.simulateLocation(here);
		// the stand-in's answer for this place: 30 - 0.4 x |lat| degrees, weather id 500 (rain)
		View temp = ui.waitFor("20.0 °C", 20);
		ViewGroup row = (ViewGroup) temp.getParent();
		// The weather icon is expected to be the sibling placed just before the temperature text
		// in the same row.
		ImageView icon = (ImageView) row.getChildAt(row.indexOfChild(temp) - 1);
		assertEquals(R.drawable.weather_rain, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void portraitBuildsTheVerticalMapLayout() {
		// a new user on a portrait screen: registers, signs in, adds a site and the gateway
		ui.quit();
		// Qualifiers must be set before Ui.start() so that the new activity is built with a
		// portrait 800 × 1280 dp configuration.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
		ui = Ui.start();
		ui.waitFor("Forgot?", 20);
		connect();
		assertNotNull(view(VerticalMapLayout.class));
		assertNull(view(MapLayout.class));
		assertTrue(ui.shows("Voice"));
	}

	@Test
	public void aLabelIsAddedAtTheTappedSpotEditedInPlaceAndDeletedButNotEmpty() throws Exception {
		int area = store.addArea("Hall", floorplan(1280, 800));
		connect();
		ui.tapXY(300, 250, true);
		ui.tap("Add Label");
		ui.tap("Add");
		// Adding with the text field still empty is refused with a toast, and nothing is stored.
		assertEquals("Text empty", ui.toast());
		ui.type(1, "Sofa");
		ui.tap("Add");
		JSONObject stored = stored(area, "Sofa");
		View label = ui.find("Sofa");
		// Positions are stored as fractions of the map size, so 300 px on a 1280 px wide map is
		// stored as 0.234375; the tolerance of 1 px absorbs rounding.
		assertEquals(300, stored.getDouble("x") * 1280, 1);
		assertEquals(250, stored.getDouble("y") * 800, 1);
		int w = label.getWidth(), h = label.getHeight();
		ui.longTap("Sofa");
		ui.type(1, "Big Sofa");
		ui.tap("Save");
		// kept where the label is: the pressed point inside it, as a fraction of the map
		stored = stored(area, "Big Sofa");
		// After an edit the stored point is the long-pressed point inside the label, so the test
		// only bounds it between the label's left edge and its right edge (300 to 300 + w); the
		// vertical check works the same way.
		assertEquals(300 + w / 2, stored.getDouble("x") * 1280, w / 2);
		assertEquals(250 + h / 2, stored.getDouble("y") * 800, h / 2);
		// a line break shows on the map and comes back into the editor
		ui.longTap("Big Sofa");
		ui.type(1, "Big\nSofa");
		ui.tap("Save");
		// The Java literal "Big\\nSofa" is a backslash followed by n, so the store holds the
		// escaped form while the map shows a real line break.
		stored(area, "Big\\nSofa");
		ui.longTap("Big\nSofa");
		// The last root is the topmost window, the editor, and every EditText in it must show the
		// newline restored from the escape.
		for (View v : ui.texts(ui.roots().get(ui.roots().size() - 1)))
			if (v instanceof EditText)
				assertEquals("Big\nSofa", ((TextView) v).getText().toString());
		ui.tap("Delete");
		// Deletion is asynchronous; waits up to 50 × 200 ms for the label view to go.
		for (int i = 0; i < 50 && ui.find("Big\nSofa") != null; i++)
			ui.idle(200);
		assertFalse(ui.shows("Big\nSofa"));
		assertEquals(0, store.getLabels(area).length());
	}

	@Test
	public void movedLabelsKeepTheirPlaceAfterAReloadAndASecondClientsMoveArrivesThroughTheRelay() throws Exception {
		int area = store.addArea("Hall", floorplan(1280, 800));
		connect();
		ui.tapXY(300, 250, true);
		ui.tap("Add Label");
		ui.type(1, "Sofa");
		ui.tap("Add");
		stored(area, "Sofa");
		ui.tapXY(800, 600, true);
		ui.tap("Move Icon");
		// Starts the drag just inside the label placed at (300, 250) and drops it at (640, 500).
		ui.drag(330, 270, 640, 500);
		ui.tap("\uf00c");
		int[] moved = at("Sofa");
		// Before the move y was 250 / 800 = 0.3125, and after it is 500 / 800 = 0.625, so a stored
		// y of at least 0.5 shows that the move has reached the store.
		for (int i = 0; i < 50 && store.getLabels(area).getJSONObject(0).getDouble("y") < 0.5; i++)
			ui.idle(200);
		JSONObject stored = stored(area, "Sofa");
		// These asserts compare screen coordinates with fraction × map size, so they hold only
		// while the map's top-left corner sits at the screen origin.
		assertEquals(moved[0], stored.getDouble("x") * 1280, 1);
		assertEquals(moved[1], stored.getDouble("y") * 800, 1);
		ui.waitFor("Connected", 10);
		// Going back to the server list and reopening the gateway reloads the floorplan, which
		// must place the label where it was stored.
		ui.back();
		ui.tap(store.getGatewayName());
		ui.waitFor("Connected", 20);
		assertEquals(moved[0], at("Sofa")[0], 1);
		assertEquals(moved[1], at("Sofa")[1], 1);
		// a second device of the account moves the label to 10 %, 20 % of the map
		String client = "second-tablet", cid = api("action", "login", "email", "ann@example.com", "password", "secret123", "client_id", client).getString("cid");
		// Login takes two calls: the first returns a cid, and repeating it with that cid returns
		// the token used by later requests.
		String token = api("action", "login", "email", "ann@example.com", "password", "secret123", "client_id", client, "cid", cid).getString("token");
		api("action", "update_label_location", "token", token, "gateway_id", Store.GW_ID, "area_id", area + "",
				"label_id_list", stored.getInt("id") + "", "label_x_list", "0.1", "label_y_list", "0.2");
		// 0.1 × 1280 = 128 and 0.2 × 800 = 160; this polls up to 100 × 100 ms for the relayed move
		// to reposition the label.
		for (int i = 0; i < 100 && at("Sofa")[0] != 128; i++)
			ui.idle(100);
		assertEquals(128, at("Sofa")[0]);
		assertEquals(160, at("Sofa")[1]);
	}

	@Test
	public void theMicSendsTheRecordedAudioAndTheReplyShowsAsAToast() throws Exception {
		connect();
		stubs.SpeechService speech = Services.start().speech;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long t = 0;

			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				// t persists across reads, so successive buffers continue one waveform: a 300 Hz
				// tone at 16 kHz under a sine envelope that peaks at 6000 and returns to zero
				// after 16000 samples.
				for (int i = 0; i < size; i++, t++)
					buf[off + i] = (short) (6000 * Math.sin(t * Math.PI / 16000) * Math.sin(t * 2 * Math.PI * 300 / 16000));
				return size;
			}
		});
		ui.tap("Voice");
		ui.waitFor("Heard ", 20);
		// The toast must give a duration with one decimal and a negative dB level; the toast text
		// doubles as the failure message.
		assertTrue(ui.toast(), ui.toast().matches("Heard \\d+\\.\\d s at -\\d+ dB"));
		assertEquals(Store.GW_ID, speech.last_gateway);
		// silence: the service hears nothing; the recorder is released after the capture
		final AudioRecord[] rec = new AudioRecord[1];
		ShadowAudioRecord.setSourceProvider(r -> {
			rec[0] = r;
			// This source overrides no reads, and the test expects the service to hear nothing
			// from it; the provider also keeps the recorder so its state can be checked later.
			return new ShadowAudioRecord.AudioRecordSource() {};
		});
		// Clearing the field proves that the second capture also reaches the service with the
		// gateway id.
		speech.last_gateway = "";
		ui.tap("Voice");
		ui.waitFor("No result", 20);
		assertEquals(Store.GW_ID, speech.last_gateway);
		// After release a recorder reports STATE_UNINITIALIZED; waits up to 5 s for the app to
		// release it.
		for (int i = 0; i < 50 && rec[0].getState() != AudioRecord.STATE_UNINITIALIZED; i++)
			ui.idle(100);
		assertEquals(AudioRecord.STATE_UNINITIALIZED, rec[0].getState());
	}

	@Test
	public void theReportPageShowsTheGatewaysReportAndAboutShowsTheVersion() {
		connect();
		menu("Report");
		// The report arrives from the gateway asynchronously; waits up to 10 s for any page text.
		for (int i = 0; i < 50 && ui.page().isEmpty(); i++)
			ui.idle(200);
		assertTrue(ui.page(), ui.page().startsWith("Report: " + store.getGatewayName() + " Devices"));
		assertTrue(ui.page(), ui.page().contains("Scenes run"));
		ui.tap("\uf00d");
		menu("About");
		ui.waitFor("About", 10);
		assertTrue(ui.shows("1.0"));
	}

	/** The label the stand-in holds for the area under that name, once it has it (and the editor closed). */
	private JSONObject stored(int area, String name) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONArray arr = store.getLabels(area);
			for (int j = 0; j < arr.length(); j++)
				if (arr.getJSONObject(j).getString("name").equals(name)) {
					ui.idle(300);
					return arr.getJSONObject(j);
				}
			ui.idle(100);
		}
		throw new AssertionError("no label " + name + " stored\n" + ui.dump());
	}

	/** Where the text's view is on the screen. */
	private int[] at(String text) {
		// waitFor allows up to 10 s for the text to appear; getLocationOnScreen fills p with x
		// then y.
		int[] p = new int[2];
		ui.waitFor(text, 10).getLocationOnScreen(p);
		return p;
	}

	/** A request to the cloud service as another device would post it. */
	private static JSONObject api(String... kv) throws Exception {
		// kv holds name, value pairs, and an odd count fails on kv[i + 1]. Only values are
		// URL-encoded. setDoOutput makes the request a form POST, and a non-success status makes
		// getInputStream throw instead of returning a body.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(kv[i]).append("=").append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + stubs.CloudService.PORT + "/api.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
