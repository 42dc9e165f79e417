package com.brilarex.haclient.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.json.JSONObject;

import java.util.HashSet;

/**
 * Starts an LE scan on construction and reports each device once as {name, ip = BLE address} until
 * end(). Callbacks come from the scanner's thread (or from the constructor).
 */
public class BleScanner {
	public static int ERROR_NOT_AVAILABLE = 1;
	public static int ERROR = 2;

	private Listener listener;
	private BluetoothLeScanner scanner;
	private HashSet<String> found = new HashSet<String>();

	public interface Listener {
		void onFound(JSONObject obj);
		void onFail(int id);
	}

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			try {
				BluetoothDevice device = result.getDevice();
				String address = device.getAddress();
				synchronized (found) {
					if (!found.add(address)) return;
				}
				String name = device.getName();
				if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
				JSONObject obj = new JSONObject();
				obj.put("name", (name == null) ? "" : name);
				obj.put("ip", address);
				listener.onFound(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			listener.onFail(ERROR);
		}
	};

	public BleScanner(Context context, Listener listener) {
		this.listener = listener;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
				listener.onFail(ERROR_NOT_AVAILABLE);
				return;
			}
			scanner = adapter.getBluetoothLeScanner();
			scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
		} catch (Exception e) {
			e.printStackTrace();
			scanner = null;
			listener.onFail(ERROR);
		}
	}

	public void end() {
		try {
			if (scanner != null) scanner.stopScan(scanCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		scanner = null;
	}
}
