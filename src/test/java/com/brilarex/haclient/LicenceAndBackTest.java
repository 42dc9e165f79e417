/*
 * Covers the unpaid limits on each list and the purchase link, then walks the back key from every
 * floorplan menu page out to the login page until the activity finishes. refused() handles the
 * shared pattern of tapping add on a full list and dismissing the licence dialog.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brilarex.haclient.utils.Fun;

/** J26: the unpaid caps of every list and the purchase page; J27: the back key on each page. */
public class LicenceAndBackTest extends GatewayDataTest {

	/**
	 * Waits for the list header with its count, tries an add, and dismisses the limit dialog.
	 */
	void refused(String list, String message) {
		ui.waitFor(list, 20);
		ui.tap("\uf067");
		ui.waitFor(message + "\nPurchase License to use more!", 10);
		ui.tap("OK");
	}

	@Test
	public void unpaidCapsRefuseEachAddAndThePurchasePageSellsNothing() throws Exception {
		area = store.addArea("Living");
		store.addArea("Kitchen");
		store.addArea("Garage");
		for (int i = 0; i < 20; i++)
			store.addDevice(area, 7, "Lamp " + i, "192.168.50." + (40 + i), i % 7, i / 7);
		connect();
		// Each trigger is tied to the id returned by the scene added for it, so 5 scenes and 5
		// triggers exist and both lists are full.
		for (int i = 0; i < 5; i++)
			store.addTrigger(EMAIL, "sunset", "", store.addScene(EMAIL, "Scene " + i, "[]"));

		menu("Account");
		ui.waitFor("Device ID", 10);
		ui.idle(1000);
		assertFalse(ui.shows("Activate License Key") || ui.shows("Activated by"));
		ui.back();
		menu("Area");
		refused("Area List (3/3)", "You have 3 Areas already");
		ui.tap("\uf07a");
		// The email in the purchase URL is URL-encoded, so @ becomes %40.
		assertEquals("android.intent.action.VIEW " + Fun.server_url + "test_ipn.php?email=ann%40example.com", ui.lastExternal);
		ui.back();
		menu("Scene");
		refused("Scene List (5/5)", "You have 5 Scenes already");
		ui.back();
		menu("Trigger");
		refused("Trigger List (5/5)", "You have 5 Triggers already");
		ui.back();
		menu("Floorplan");
		ui.tap("Add Device");
		ui.waitFor("You have 20 Devices already(max. 20)\nPurchase License to use more!", 10);
		ui.tap("OK");
		ui.back();
		refused("Server List (1/1)", "You have 1 Server already");
	}

	@Test
	public void backKeyWalksThePages() throws Exception {
		connectWithDevices();
		// Each row holds the menu item, the header to wait for, and the add form's title, or null
		// when the page has no add form.
		String[][] pages = { { "Area", "Area List (1/3)", "New Area" }, { "Scene", "Scene List (0/5)", "New Scene" },
				{ "Trigger", "Trigger List (0/5)", "New Trigger" }, { "Report", "Report", null }, { "Account", "Device ID", null },
				{ "About", "About", null } };
		for (String[] page : pages)
			for (int add = 0; add < (page[2] == null ? 1 : 2); add++) {
				menu(page[0]);
				ui.waitFor(page[1], 20);
				if (add == 1) {
					ui.tap("\uf067");
					ui.waitFor(page[2], 10);
				}
				ui.back();
				ui.waitFor("Connected", 20);
				assertFalse(page[1], ui.shows(page[1]));
			}
		// After the menu pages the back chain runs server list, server editor, site list, new site
		// form and login, and a final back from login finishes the activity.
		ui.back();
		ui.waitFor("Server List (1/1)", 20);
		ui.tap("\uf013");
		ui.waitFor("Edit Server", 10);
		ui.back();
		ui.waitFor("Server List (1/1)", 20);
		ui.back();
		ui.waitFor("Site List", 20);
		ui.tap("\uf067");
		ui.waitFor("New Site", 10);
		ui.back();
		ui.waitFor("Site List", 20);
		ui.back();
		ui.waitFor("Forgot?", 20);
		for (String page : new String[] { "Register", "Forgot?" }) {
			ui.tap(page);
			ui.waitFor(page.equals("Register") ? "I accept" : "Reset Password", 10);
			ui.back();
			ui.waitFor("Forgot?", 10);
		}
		ui.back();
		assertTrue(ui.activity().isFinishing());
	}
}
