// Stand-in for a UPnP media renderer on the namespace's LAN, built on upnp-stack's own device support
// (org.cybergarage.upnp.Device): it announces itself over SSDP, answers the app's M-SEARCH
// (UPnPScanner's ControlPoint) and serves its description, whose friendly name and UDN the device
// editor shows and takes as the address.
package stubs;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;

public class UPnPRenderer {
	public static final String NAME = "Living Room Renderer", UDN = "uuid:4d696e69-444c-164e-9d41-0050c2a5e001";
	static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
			+ "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
			+ "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + NAME + "</friendlyName>"
			+ "<manufacturer>Stand-in</manufacturer><modelName>Stub Renderer</modelName><UDN>" + UDN + "</UDN>"
			+ "</device></root>";

	private Device device;

	public void start() throws Exception {
		UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
		device = new Device();
		device.loadDescription(DESCRIPTION);
		device.setHTTPPort(4004);
		if (!device.start()) throw new Exception("UPnP device did not start");
	}
}
