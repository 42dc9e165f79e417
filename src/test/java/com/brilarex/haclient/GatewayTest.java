/*
 * Checks the gateway server list: auto-search and connect, the checks on a typed address, QR
 * filling of the id, edit and delete, and refusal of a gateway the relay no longer knows.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
		// The address alone is not enough: a missing Server ID is refused before any lookup.
		assertEquals("Server ID?", ui.toast());
		ui.type(2, "GW00000000000099");
		ui.tap("Add");
		ui.waitFor("Server ID not match with the selected Server", 20);
	}

	@Test
	public void theQrScanFillsTheServerId() {
		signIn("ann@example.com", "secret123");
		addSite("Home");
		ui.tap("Home");
		// the camera sees the gateway's QR code
		ui.qr = store.getGatewayId();
		ui.tap("QR");
		ui.idle(500);
		// Expects the scanned id as the first field of a bracketed entry in the screen dump,
		// meaning it was filled into the server id field.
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
	public void aGatewayTheRelayDoesNotKnowIsRefused() {
		connect();
		openServerList();
		// Removed from the store only after the list is shown, so the app still offers the gateway
		// and the refusal comes when it connects.
		store.forgetGateway(store.getGatewayId());
		ui.tap(store.getGatewayName());
		ui.waitFor("Invalid Gateway Info.", 20);
		ui.waitFor("Server List", 20);
	}
}
