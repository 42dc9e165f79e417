// Stand-in for the radio neighbourhood of the device running the app, through Robolectric's shadows:
// BLE peripherals advertising their names (ShadowBluetoothLeScanner hands them to every LE scan the
// app starts) and the Wi-Fi networks in reach (ShadowWifiManager's scan results): the SensorMon
// module's own access point, named after its MAC, and two home networks. Installed into each
// Robolectric environment by Services.start().
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowWifiManager;

public class Radio {
	// address, advertised name
	public static final String[][] BLE = {{"C4:7C:8D:6A:01:01", "BLE Bulb A1"}, {"C4:7C:8D:6A:01:02", "Smart Plug"}};
	public static final String[] WIFI = {"SensorMon_" + SensorMonModule.MAC.replace(":", "").substring(6), "HomeNet", "Office-5G"};

	static void install() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
			ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
			for (String[] p : BLE) {
				// advertising data: flags, then the complete local name (AD type 0x09)
				byte[] name = p[1].getBytes(StandardCharsets.UTF_8);
				byte[] adv = new byte[5 + name.length];
				adv[0] = 2;
				adv[1] = 0x01;
				adv[2] = 0x06;
				adv[3] = (byte) (name.length + 1);
				adv[4] = 0x09;
				System.arraycopy(name, 0, adv, 5, name.length);
				scanner.addScanResult(new ScanResult(adapter.getRemoteDevice(p[0]), ScanRecord.parseFromBytes(adv), -58, SystemClock.elapsedRealtimeNanos()));
			}
			WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
			List<android.net.wifi.ScanResult> list = new ArrayList<android.net.wifi.ScanResult>();
			for (int i = 0; i < WIFI.length; i++) {
				android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
				r.SSID = WIFI[i];
				r.BSSID = String.format("ac:cf:23:00:00:%02x", i + 1);
				r.capabilities = i == 0 ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
				r.level = -40 - 10 * i;
				r.frequency = 2412 + 5 * i;
				list.add(r);
			}
			((ShadowWifiManager) Shadow.extract(wifi)).setScanResults(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
