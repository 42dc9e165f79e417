package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import android.hardware.Camera;

import com.brilarex.qrcode.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class GatewayTest extends AppTest {

	private void openServerList() {
		menu("Server");
		ui.waitFor("Server List (1/1)", 20);
	}

	@Test
	public void autoSearchFindsTheGatewaySavingListsItAndConnectingOpensTheFloorplan() {
		connect();
		openServerList();
		ui.tap(store.getGatewayName());
		ui.waitFor("Connected", 20);
	}

	@Test
	public void theTypedAddressMustAnswerWithTheTypedId() {
		signIn("ann@example.com", "secret123");
		addSite("Home");
		ui.tap("Home");
		ui.waitFor("New Server", 10);
		ui.type(3, "127.0.0.1");
		ui.tap("Add");
		assertEquals("Server ID?", ui.toast());
		ui.type(2, "GW00000000000099");
		ui.tap("Add");
		ui.waitFor("Server ID not match with the selected Server", 20);
	}

	@Test
	public void theQrScanFillsTheServerId() throws Exception {
		signIn("ann@example.com", "secret123");
		addSite("Home");
		ui.tap("Home");
		ui.tap("QR");
		assertTrue(ui.activity() instanceof CaptureActivity);
		// a preview frame showing the gateway's QR code: its luminance plane leads the NV21 frame
		Camera camera = (Camera) ReflectionHelpers.getField(ui.activity(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode(store.getGatewayId(), BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
		((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
		ui.idle(500);
		assertTrue(ui.dump().contains("[" + store.getGatewayId() + "|"));
	}

	@Test
	public void editRenamesAndDeleteRemoves() {
		connect();
		openServerList();
		ui.tap("\uf013");
		ui.type(1, "Attic");
		ui.tap("Save");
		ui.waitFor("Attic", 20);
		ui.tap("\uf014");
		ui.tap("\uf1f8");
		// with no server left the app opens the form for a new one
		ui.waitFor("New Server", 20);
	}

	@Test
	public void theUnpaidAccountGetsOneServer() {
		connect();
		openServerList();
		ui.tap("\uf067");
		ui.waitFor("You have 1 Server already\nPurchase License to use more!", 10);
	}

	@Test
	public void aGatewayTheRelayDoesNotKnowIsRefused() {
		connect();
		openServerList();
		store.forgetGateway(store.getGatewayId());
		ui.tap(store.getGatewayName());
		ui.waitFor("Invalid Gateway Info.", 20);
		ui.waitFor("Server List", 20);
	}
}
