// Starts the stand-ins of the app's servers in this JVM: the cloud service (127.0.0.1:18080), the
// gateway relay (127.0.0.1:18081) and the gateway's discovery answer (port 60001), all on one Store;
// and the speech service (127.0.0.1:80).
// Tests and the runner call Services.start(); main runs them alone until killed.
package stubs;

public class Services {
	private static Services instance;

	public final Store store = new Store();
	public final CloudService cloud = new CloudService(store);
	public final Relay relay = new Relay(store);
	public final GatewayResponder responder = new GatewayResponder(store);
	public final SpeechService speech = new SpeechService();

	public static synchronized Services start() throws Exception {
		if (instance == null) {
			Services s = new Services();
			s.cloud.start();
			s.relay.start();
			s.responder.start();
			s.speech.start();
			instance = s;
		}
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins up: cloud http://127.0.0.1:" + CloudService.PORT + "/, relay 127.0.0.1:" + Relay.PORT
				+ ", gateway " + Store.GW_ID + " on port " + GatewayResponder.PORT + ", speech http://127.0.0.1:" + SpeechService.PORT + "/speech.php");
		Thread.currentThread().join();
	}
}
