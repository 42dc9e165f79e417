// Starts the stand-ins of the app's servers and devices in this JVM: the cloud service
// (127.0.0.1:18080), the gateway relay (127.0.0.1:18081) and the gateway's discovery answer (port
// 60001), all on one Store, an IP camera's stream server (port 554), the speech service
// (127.0.0.1:80), and the LAN devices the device editor finds: a Hue bridge (192.168.50.1:80), an IP
// device (192.168.50.1:4998), a UPnP renderer and the SensorMon Wi-Fi module (UDP 127.0.0.1:988).
// Tests and the runner call Services.start(), which also puts the radio neighbourhood (Radio) into
// the current Robolectric environment and points the app's SensorMon module address at this
// machine; main runs the servers alone until killed.
package stubs;

import org.robolectric.RuntimeEnvironment;

public class Services {
	private static Services instance;

	public final Store store = new Store();
	public final CloudService cloud = new CloudService(store);
	public final Relay relay = new Relay(store);
	public final GatewayResponder responder = new GatewayResponder(store);
	public final CameraResponder camera = new CameraResponder(store);
	public final SpeechService speech = new SpeechService();
	public final HueBridge hue = new HueBridge();
	public final TcpDevice tcp_device = new TcpDevice();
	public final UPnPRenderer upnp = new UPnPRenderer();
	public final SensorMonModule sensormon = new SensorMonModule();

	static synchronized Services servers() throws Exception {
		if (instance == null) {
			Services s = new Services();
			s.cloud.start();
			s.relay.start();
			s.responder.start();
			s.camera.start();
			s.speech.start();
			s.hue.start();
			s.tcp_device.start();
			s.upnp.start();
			s.sensormon.start();
			instance = s;
		}
		return instance;
	}

	public static synchronized Services start() throws Exception {
		Services s = servers();
		s.hue.reset();
		s.sensormon.reset();
		Radio.install();
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("sensormon_address", SensorMonModule.ADDRESS).commit();
		return s;
	}

	public static void main(String[] args) throws Exception {
		servers();
		System.out.println("stand-ins up: cloud http://127.0.0.1:" + CloudService.PORT + "/, relay 127.0.0.1:" + Relay.PORT
				+ ", gateway " + Store.GW_ID + " on port " + GatewayResponder.PORT + ", Hue bridge " + HueBridge.ADDRESS
				+ ", IP device " + TcpDevice.ADDRESS + ":" + TcpDevice.PORT + ", UPnP " + UPnPRenderer.NAME + ", SensorMon module udp "
				+ SensorMonModule.ADDRESS + ":" + SensorMonModule.PORT);
		Thread.currentThread().join();
	}
}
