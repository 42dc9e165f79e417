// Stand-in for the speech service (SpeechApi: POST http://speech-cloud.example/speech.php, which runs
// map to 127.0.0.1 through stubs/hosts): action=voice_control_gw, gateway_id, data = Base64 of 16-bit
// little-endian mono PCM at 16 kHz. It answers a text computed from the audio it got (its length and
// level); silence (no sample above -60 dBFS) gives an empty text, which the app shows as "No result".
package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class SpeechService {
	public static final int PORT = 80;
	static final double SILENCE_DB = -60;

	// what the last request carried, for the tests
	public volatile String last_gateway = "";

	public void start() throws Exception {
		CloudService.serve("127.0.0.1", PORT, "/speech.php", this::handle);
	}

	private void handle(HttpExchange ex) {
		String out;
		try {
			String action = "", gateway = "", data = "";
			// the app does not escape the Base64 text, so "data" is read raw ("+" may come as space)
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				if (k.equals("action")) action = URLDecoder.decode(v, "UTF-8");
				else if (k.equals("gateway_id")) gateway = URLDecoder.decode(v, "UTF-8");
				else if (k.equals("data")) data = v.replace(' ', '+');
			}
			if (!action.equals("voice_control_gw") || gateway.isEmpty()) {
				out = CloudService.fail("invalid").toString();
			} else {
				out = new JSONObject().put("result", "1").put("data", recognize(gateway, Base64.getDecoder().decode(data))).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = CloudService.fail("invalid").toString();
		}
		CloudService.reply(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
	}

	// "Heard 3.1 s at -9 dB": the length of the audio and its RMS level; "" for silence
	String recognize(String gateway, byte[] pcm) {
		int n = pcm.length / 2;
		last_gateway = gateway;
		double sum = 0, peak = 0;
		for (int i = 0; i < n; i++) {
			double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) / 32768.0;
			sum += s * s;
			peak = Math.max(peak, Math.abs(s));
		}
		if (n == 0 || peak == 0 || 20 * Math.log10(peak) < SILENCE_DB) return "";
		return String.format(Locale.US, "Heard %.1f s at %d dB", n / 16000.0, Math.round(10 * Math.log10(sum / n)));
	}
}
