// Stand-in for an IP device on the LAN: a Global Caché-style IR/serial controller listening on
// 192.168.50.1:4998, the port of the catalogue's tcp and global_cache drivers, which the device
// editor's port sweep finds by connecting. It answers each command line: "getversion" → its version,
// "sendir,<module:port>,<id>,…" → "completeir,<module:port>,<id>", any other line → "ERR_01".
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TcpDevice {
	public static final String ADDRESS = "192.168.50.1";
	public static final int PORT = 4998;

	public void start() throws Exception {
		final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(ADDRESS));
		Relay.accept(server, s -> serve(s));
	}

	private void serve(Socket s) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream os = s.getOutputStream();
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				String[] f = line.split(",");
				String reply = "ERR_01";
				if (line.equals("getversion")) reply = "710-1001-05";
				else if (f[0].equals("sendir") && f.length > 2) reply = "completeir," + f[1] + "," + f[2];
				os.write((reply + "\r").getBytes(StandardCharsets.US_ASCII));
				os.flush();
			}
		} catch (Exception e) {
			// peer gone
		}
		try {
			s.close();
		} catch (Exception e) {
		}
	}
}
