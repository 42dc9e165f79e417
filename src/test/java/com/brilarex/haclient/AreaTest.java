/*
 * Drives the area screens through taps on visible texts and checks each result twice: on the
 * screen, and in the store the test holds. Every test connects to the seeded gateway first and
 * reaches the floorplan. Areas come either from the Area menu or from the store before connect.
 * The two private helpers read the picture out of the MapView, and background polls until a bitmap
 * drawable is present.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import com.brilarex.haclient.extend.MapView;

public class AreaTest extends AppTest {

	@Test
	public void areasAreAddedRenamedAndDeleted() throws Exception {
		connect();
		menu("Area");
		// Waiting for each name before the next add keeps the three adds apart, so the store count
		// below sees every one.
		for (String name : new String[] { "Hall", "Kitchen", "Garage" }) {
			ui.tap("\uf067");
			ui.type(1, name);
			ui.tap("Add");
			ui.tap("OK");
			ui.waitFor(name, 10);
		}
		assertEquals(3, store.getAreas().size());
		// The first settings glyph found is tapped and its area renamed to Lounge; the store must
		// then key that area by the new name.
		ui.tap("\uf013");
		ui.type(1, "Lounge");
		ui.tap("Save");
		ui.tap("OK");
		ui.waitFor("Lounge", 10);
		assertTrue(store.getAreas().containsKey("Lounge"));
		// The two glyph taps delete Lounge. The header text Area List (2/3) is the sign that the
		// delete finished, and only then are the screen and the store keys checked.
		ui.tap("\uf014");
		ui.tap("\uf1f8");
		ui.waitFor("Area List (2/3)", 10);
		assertFalse(ui.shows("Lounge") || store.getAreas().containsKey("Lounge"));
	}

	@Test
	public void aChosenFloorplanImageIsUploadedAndShownWithItsThumbnailButATooLargeOneIsRefused() throws Exception {
		// plan.png is the 1200 x 750 two-room plan. photo.png is 1100 x 1100 random colours:
		// 1100*1100*3 is about 3.6 MB of colour data that PNG cannot shrink much, so the file is
		// larger than the 2MB the refusal names.
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		Files.write(new File(dir, "plan.png").toPath(), floorplan(1200, 750));
		Bitmap noise = Bitmap.createBitmap(1100, 1100, Bitmap.Config.ARGB_8888);
		// The fixed seed makes the noise file the same on every run.
		Random r = new Random(1);
		for (int y = 0; y < 1100; y++)
			for (int x = 0; x < 1100; x++)
				noise.setPixel(x, y, 0xff000000 | r.nextInt(0x1000000));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		noise.compress(Bitmap.CompressFormat.PNG, 100, out);
		Files.write(new File(dir, "photo.png").toPath(), out.toByteArray());
		connect();
		menu("Area");
		ui.tap("\uf067");
		ui.type(1, "Hall");
		ui.tap("Add");
		ui.tap("OK");
		ui.tap("Hall");
		ui.tap("Select floorplan image");
		ui.tap("photo.png");
		ui.waitFor("File too large (Max. 2MB)", 30);
		// A refused file leaves the area's img field empty.
		assertEquals("", store.getAreas().get("Hall").getString("img"));
		ui.tap("Select floorplan image");
		ui.tap("plan.png");
		ui.waitFor("HALL", 30);
		Bitmap shown = background(30);
		// floorplan() fills the left half with the base colour and from w/2 on with blue, with a
		// 12 px wall at the centre. Sampling at a quarter and three quarters of the width hits
		// each room away from the wall, whatever size the picture is shown at.
		assertEquals(0xfff4efe6, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
		assertEquals(0xffcfe3f5, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2));
		assertTrue(store.getFile(store.getAreas().get("Hall").getString("img")).length > 0);
		// The tap opens the area grid. Each tile's first child is an ImageView that must hold the
		// uploaded thumbnail.
		ui.tapXY(800, 400, false);
		View tile = (View) ui.waitFor("Hall", 10).getParent();
		assertTrue(((ImageView) ((ViewGroup) tile).getChildAt(0)).getDrawable() != null);
	}

	@Test
	public void theBlurSliderAndRealSizeChangeTheFloorplanAndTheAreaGridSwitchesAreas() throws Exception {
		// Both areas are seeded before connecting; ATTIC, the first, is shown, and Hall is reached
		// later through the grid.
		store.addArea("Attic", floorplan(1000, 800));
		store.addArea("Hall", floorplan(1200, 750));
		connect();
		ui.waitFor("ATTIC", 20);
		Bitmap sharp = background(30);
		ui.tapXY(200, 600, true);
		View slider = ui.find("Floorplan Setting");
		int[] p = new int[2];
		slider.getLocationInWindow(p);
		// The tap point is 90% along the label's width and half its height below it, where the
		// blur control sits.
		ui.tapXY(p[0] + slider.getWidth() * 0.9f, p[1] + slider.getHeight() * 1.5f, false);
		Bitmap blurred = null;
		// The loop compares by identity, so it stops on any new bitmap object. That takes at most
		// 100 polls of 200 ms, or 20 s.
		for (int i = 0; i < 100 && (blurred == null || blurred == sharp); i++) {
			ui.idle(200);
			blurred = background(1);
		}
		// For the 1000 px plan this is x = 500 - 12 = 488, six pixels left of the wall (494 to
		// 506). A blur spreads the dark wall colour into that pixel.
		int x = blurred.getWidth() / 2 - 12 * blurred.getWidth() / 1000, y = blurred.getHeight() / 2;
		assertNotEquals(sharp.getPixel(x, y), blurred.getPixel(x, y));
		// Before Real Size the picture is stretched to 1280 px wide; after it, it must be near its
		// own 1000 px, within 10.
		assertEquals(1280, imageView().getWidth());
		ui.tap("Real Size");
		ui.idle(500);
		assertEquals(1000, imageView().getWidth(), 10);
		ui.tap("\uf00d");
		ui.tapXY(800, 400, false);
		ui.idle(1000); // the area grid slides in
		ui.tap("Hall");
		ui.waitFor("HALL", 20);
	}

	/** The map's floorplan picture (MapView: its first child holds it). */
	private ImageView imageView() {
		// MapView's first child is a ViewGroup whose first child shows the floorplan.
		return (ImageView) ((ViewGroup) view(MapView.class).getChildAt(0)).getChildAt(0);
	}

	/** The floorplan bitmap the map shows, once it has one. */
	private Bitmap background(double seconds) {
		// The time limit is a double, so callers can pass fractions; the 100 ms idle lets the UI
		// load the picture between checks.
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); ; ui.idle(100)) {
			if (imageView().getDrawable() instanceof BitmapDrawable)
				return ((BitmapDrawable) imageView().getDrawable()).getBitmap();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no floorplan shown\n" + ui.dump());
		}
	}
}
