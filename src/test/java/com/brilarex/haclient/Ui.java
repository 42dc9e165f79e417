package com.brilarex.haclient;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brilarex.qrcode.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Drives the app as a person would: launches Main as the launcher does, follows the activities it
 * starts, taps and types on what is shown, and runs the main looper in real time. Used by the
 * runner (AppRunner) and by the tests.
 */
public class Ui {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	public String lastExternal = "";
	// the text of the http pages that shown WebViews loaded (Robolectric's WebView fetches nothing)
	private final java.util.Map<WebView, String[]> pages = new java.util.WeakHashMap<>();
	// what the device's camera sees: a QR code of this text (null: nothing)
	public String qr;

	public static Ui start() {
		Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.brilarex.haclient", Main.class.getName());
		Ui ui = new Ui();
		// A device has an Android id; the app derives its client id from it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ui.stack.add(Robolectric.buildActivity(Main.class, in).setup());
		ui.requestCodes.add(-1);
		ui.idle(200);
		return ui;
	}

	/** Ends the app as a swipe from the recent apps would. */
	public void quit() {
		for (ActivityController<? extends Activity> c : stack)
			c.pause().stop().destroy();
		stack.clear();
	}

	public Activity activity() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper for ms of real time, launching and finishing activities on the way. */
	@SuppressWarnings("unchecked")
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (View root : roots())
				computeScroll(root);
			ShadowActivity top = shadowOf(activity());
			ShadowActivity.IntentForResult next = top.getNextStartedActivityForResult();
			if (next != null) {
				if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals("com.brilarex.haclient")) {
					// another app: its page (URL) or its package
					lastExternal = next.intent.getAction() + " " + (next.intent.getComponent() == null ? next.intent.getDataString() : next.intent.getComponent().getPackageName());
				} else {
					try {
						Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
						stack.add(Robolectric.buildActivity(cls, next.intent).setup());
						requestCodes.add(next.requestCode);
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (View root : roots())
				loadPages(root);
			if (qr != null && activity() instanceof CaptureActivity)
				showQr(activity());
			for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
				Activity a = stack.get(i).get();
				if (a.isFinishing()) {
					if (i > 0 && requestCodes.get(i) >= 0)
						shadowOf(stack.get(i - 1).get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					stack.remove(i).pause().stop().destroy();
					requestCodes.remove(i);
				}
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Loads what a shown WebView was pointed at (an http URL) as a browser would, then tells its client. */
	private void loadPages(View v) {
		if (v instanceof WebView && v.isShown()) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			if (url != null && url.startsWith("http") && (pages.get(v) == null || !pages.get(v)[0].equals(url))) {
				String text;
				try (java.io.InputStream in = new java.net.URL(url).openStream()) {
					text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("(?s)<head.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
				} catch (Exception e) {
					text = "(failed: " + e + ")";
				}
				pages.put((WebView) v, new String[] { url, text });
				android.webkit.WebViewClient client = shadowOf((WebView) v).getWebViewClient();
				if (client != null) {
					client.onPageStarted((WebView) v, url, null);
					client.onPageFinished((WebView) v, url);
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				loadPages(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Hands the scanner's camera a preview frame that holds a QR code of qr: its luminance plane leads the NV21 frame. */
	private void showQr(Activity scanner) {
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		if (camera == null)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix m;
		try {
			m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, size.width, size.height);
		} catch (WriterException e) {
			throw new RuntimeException(e);
		}
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
		((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
	}

	/** The text of the page a shown WebView loaded, else "". */
	public String page() {
		for (java.util.Map.Entry<WebView, String[]> e : pages.entrySet())
			if (e.getKey().isShown())
				return e.getValue()[1];
		return "";
	}

	/** Runs the scroll animations (flings) that drawing runs on a device; nothing draws here. */
	private static void computeScroll(View v) {
		v.computeScroll();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				computeScroll(((ViewGroup) v).getChildAt(i));
	}

	/** The root views of the shown windows, bottom first (the activity, then dialogs above it). */
	public List<View> roots() {
		List<View> list = new ArrayList<>();
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		for (String name : wm.getViewRootNames()) {
			View v = wm.getRootView(name);
			if (v != null && v.isShown())
				list.add(v);
		}
		return list;
	}

	private void collect(View v, List<View> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public List<View> texts(View root) {
		List<View> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	/**
	 * The view of the topmost window (a dialog is modal) whose text is text, else contains it; of
	 * several, the first that takes taps.
	 */
	public View find(String text) {
		for (int pass = 0; pass < 2; pass++) {
			View found = null;
			for (View v : texts(top())) {
				String t = ((TextView) v).getText().toString().trim();
				if (pass == 0 ? t.equals(text) : t.contains(text)) {
					if (v.isClickable() || v.isLongClickable())
						return v;
					if (found == null)
						found = v;
				}
			}
			if (found != null)
				return found;
		}
		return null;
	}

	public boolean shows(String text) {
		return find(text) != null || toast().contains(text);
	}

	public View waitFor(String text, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			View v = find(text);
			if (v != null || toast().contains(text))
				return v;
			idle(50);
		}
		throw new AssertionError("not shown: " + text + "\n" + dump());
	}

	public String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? "" : t.toString();
	}

	private View rootOf(View v) {
		while (v.getParent() instanceof View)
			v = (View) v.getParent();
		return v;
	}

	private void touch(View root, float x, float y, long hold, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5 && (x2 != x || y2 != y); i++) {
			idle(20);
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 5, y + (y2 - y) * i / 5, 0));
		}
		if (hold > 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
		idle(150);
	}

	private void touchView(String text, long hold) {
		View v = waitFor(text, 10);
		if (v == null)
			throw new AssertionError("only a toast shows: " + text);
		touchView(v, hold);
	}

	private void touchView(View v, long hold) {
		android.graphics.Rect r = new android.graphics.Rect();
		if (!v.getGlobalVisibleRect(r)) {
			// scrolled out of sight: scroll it back in, as a person would before tapping
			v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
			idle(100);
			v.getGlobalVisibleRect(r);
		}
		// the middle of the part that shows
		touch(rootOf(v), r.exactCenterX(), r.exactCenterY(), hold, r.exactCenterX(), r.exactCenterY());
	}

	// held past the floorplan's own press timer, which takes a long press only after a full second
	static final long LONG_PRESS = 1300;

	public void tap(String text) {
		touchView(text, 0);
	}

	public void tap(View v) {
		touchView(v, 0);
	}

	public void longTap(String text) {
		touchView(text, LONG_PRESS);
	}

	private View top() {
		List<View> roots = roots();
		return roots.get(roots.size() - 1);
	}

	public void tapXY(float x, float y, boolean longPress) {
		touch(top(), x, y, longPress ? LONG_PRESS : 0, x, y);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(top(), x1, y1, LONG_PRESS, x2, y2);
	}

	/** Types into the n-th shown text field (1 = the first) of the topmost window. */
	public void type(int n, String text) {
		for (View v : texts(top()))
			if (v instanceof EditText && --n == 0) {
				((EditText) v).setText(text);
				idle(50);
				return;
			}
		throw new AssertionError("no such text field\n" + dump());
	}

	/**
	 * Taps the n-th shown drop-down list (1 = the first) of the topmost window once it holds more
	 * than its blank row; its items then show above it.
	 */
	public void tapSpinner(int n) {
		List<View> found = new ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		do {
			found.clear();
			spinners(top(), found);
			if (n <= found.size() && ((android.widget.Spinner) found.get(n - 1)).getCount() > 1)
				break;
			idle(100);
		} while (System.currentTimeMillis() < end);
		if (n > found.size())
			throw new AssertionError("no such drop-down list\n" + dump());
		touchView(found.get(n - 1), 0);
	}

	private void spinners(View v, List<View> out) {
		if (v.isShown() && v instanceof android.widget.Spinner)
			out.add(v);
		else if (v.isShown() && v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				spinners(((ViewGroup) v).getChildAt(i), out);
	}

	public void back() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) {
				d.onBackPressed();
				idle(150);
				return;
			}
		activity().onBackPressed();
		idle(150);
	}

	public void screen(String file) throws Exception {
		View base = activity().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for (View root : roots()) {
			// Robolectric puts every window at 0,0: dialogs are drawn centred, as a device shows them.
			canvas.save();
			if (root != base)
				canvas.translate((bmp.getWidth() - root.getWidth()) / 2, (bmp.getHeight() - root.getHeight()) / 2);
			root.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The shown texts with their positions, window by window, then the latest toast. */
	public String dump() {
		StringBuilder sb = new StringBuilder("activity: " + activity().getClass().getSimpleName() + "\n");
		List<View> roots = roots();
		for (int r = 0; r < roots.size(); r++) {
			sb.append(r == 0 ? "window:\n" : "dialog:\n");
			for (View v : texts(roots.get(r))) {
				TextView tv = (TextView) v;
				int[] p = new int[2];
				v.getLocationOnScreen(p);
				String t = tv.getText().toString();
				if (tv instanceof EditText)
					t = "[" + t + (tv.getHint() != null ? "|" + tv.getHint() : "") + "]";
				// icon glyphs of the icon font print as \\uXXXX, which tap takes too
				t = t.replace("\n", "\\n").chars().mapToObj(ch -> ch >= 0xe000 && ch <= 0xf8ff ? String.format("\\u%04x", ch) : String.valueOf((char) ch)).collect(java.util.stream.Collectors.joining());
				if (!t.trim().isEmpty())
					sb.append("  ").append(t).append(" @").append(p[0]).append(",").append(p[1]).append(" ").append(v.getWidth()).append("x").append(v.getHeight()).append("\n");
			}
		}
		for (View root : roots)
			web(root, sb);
		if (!page().isEmpty())
			sb.append("web page: ").append(page()).append("\n");
		sb.append("toast: ").append(toast()).append("\n");
		if (!lastExternal.isEmpty())
			sb.append("opened: ").append(lastExternal).append("\n");
		return sb.toString();
	}

	/** What each shown WebView was last given to load (a URL, or markup with its base) and each video player plays. */
	void web(View v, StringBuilder sb) {
		if (v instanceof com.brilarex.haclient.extend.VlcPlayerView && v.isShown()) {
			try {
				java.lang.reflect.Field url = v.getClass().getDeclaredField("playUrl");
				url.setAccessible(true);
				sb.append("player: ").append(url.get(v)).append("\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v instanceof android.webkit.WebView && v.isShown()) {
			org.robolectric.shadows.ShadowWebView w = shadowOf((android.webkit.WebView) v);
			if (w.getLastLoadDataWithBaseURL() != null)
				sb.append("web: ").append(w.getLastLoadDataWithBaseURL().baseUrl).append(" ").append(w.getLastLoadDataWithBaseURL().data).append("\n");
			else if (w.getLastLoadData() != null)
				sb.append("web: ").append(w.getLastLoadData().data).append("\n");
			else if (w.getLastLoadedUrl() != null)
				sb.append("web: ").append(w.getLastLoadedUrl()).append("\n");
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				web(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Runs one command of the runner's command file; returns what it prints. */
	public String run(String line) throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(line);
		StringBuffer sbuf = new StringBuffer();
		while (m.find())
			m.appendReplacement(sbuf, String.valueOf((char) Integer.parseInt(m.group(1), 16)));
		line = m.appendTail(sbuf).toString();
		String[] w = line.trim().split(" ", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] a = arg.split(" ");
		switch (w[0]) {
		case "tap": tap(arg); break;
		case "longtap": longTap(arg); break;
		case "tapxy": tapXY(Float.parseFloat(a[0]), Float.parseFloat(a[1]), false); break;
		case "longxy": tapXY(Float.parseFloat(a[0]), Float.parseFloat(a[1]), true); break;
		case "drag": drag(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3])); break;
		case "type": type(Integer.parseInt(a[0]), arg.substring(a[0].length()).trim()); break;
		case "back": back(); break;
		case "spinner": tapSpinner(Integer.parseInt(a[0])); break;
		case "wait": {
			int cut = arg.lastIndexOf(' ');
			waitFor(arg.substring(0, cut), Double.parseDouble(arg.substring(cut + 1)));
			break;
		}
		case "screen": screen(arg); break;
		case "dump": return dump();
		case "idle": idle((long) (Double.parseDouble(arg) * 1000)); break;
		default: if (!line.trim().isEmpty() && !line.startsWith("#")) return "unknown command: " + line + "\n";
		}
		return "";
	}
}
