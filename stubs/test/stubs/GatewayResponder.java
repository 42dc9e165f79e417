// Stand-in for the gateway's LAN discovery answer (NetworkPingHandler, PopupGatewayEditView): TCP port
// 60001 on 192.168.50.1 and on 127.0.0.1 (each only if it can be bound); a client writing "HI" gets
// "HI<gateway id>|<name>" of the seeded gateway.
package stubs;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GatewayResponder {
	public static final int PORT = 60001;
	public static final String[] ADDRESSES = {Store.GW_LOCAL_IP, "127.0.0.1"};

	private final Store st;

	public GatewayResponder(Store store) {
		st = store;
	}

	public void start() {
		for (String address : ADDRESSES) {
			try {
				final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
				Relay.accept(server, s -> answer(s));
			} catch (Exception e) {
				System.err.println("GatewayResponder: cannot bind " + address + ":" + PORT + " (" + e.getMessage() + ")");
			}
		}
	}

	private void answer(Socket s) {
		try {
			s.setSoTimeout(3000);
			InputStream in = s.getInputStream();
			byte[] buf = new byte[64];
			int n = in.read(buf);
			if (n > 0 && new String(buf, 0, n, StandardCharsets.UTF_8).trim().startsWith("HI")) {
				s.getOutputStream().write(("HI" + st.getGatewayId() + "|" + st.getGatewayName()).getBytes(StandardCharsets.UTF_8));
				s.getOutputStream().flush();
				in.read(buf); // until the client closes, so the answer is not reset away
			}
		} catch (Exception e) {
			// no request
		}
		try {
			s.close();
		} catch (Exception e) {
		}
	}
}
