// Stand-in for an IP camera's stream server, which MapLayout probes through DynamicIpPingHandler
// before it plays a stream (VlcPlayerView) or loads a page: TCP port 554 on 127.0.0.1 (the camera's
// LAN address) and on 192.168.50.1 (the gateway's external address, Store.EXT_IP), each only if it
// can be bound. An RTSP request gets "RTSP/1.0 200 OK" with its CSeq, any other an empty
// "HTTP/1.1 200 OK"; on an address set silent in the Store it closes the connection unanswered.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraResponder {
	public static final int PORT = 554;
	public static final String[] ADDRESSES = {"127.0.0.1", Store.EXT_IP};

	private final Store st;

	public CameraResponder(Store store) {
		st = store;
	}

	public void start() {
		for (final String address : ADDRESSES) {
			try {
				final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
				Relay.accept(server, s -> answer(s, address));
			} catch (Exception e) {
				System.err.println("camera stand-in: cannot listen on " + address + ":" + PORT + ": " + e);
			}
		}
	}

	private void answer(Socket s, String address) {
		try {
			if (st.cameraAnswers(address)) {
				s.setSoTimeout(3000);
				InputStream in = s.getInputStream();
				StringBuilder req = new StringBuilder();
				int b;
				while (req.indexOf("\r\n\r\n") < 0 && req.length() < 4096 && (b = in.read()) >= 0)
					req.append((char) b);
				String reply;
				if (req.indexOf(" RTSP/1.0") > 0) {
					Matcher m = Pattern.compile("CSeq:\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(req);
					reply = "RTSP/1.0 200 OK\r\nCSeq: " + (m.find() ? m.group(1) : "0") + "\r\n\r\n";
				} else {
					reply = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
				}
				OutputStream out = s.getOutputStream();
				out.write(reply.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (Exception e) {
			// client gone
		}
		try {
			s.close();
		} catch (Exception e) {
		}
	}
}
