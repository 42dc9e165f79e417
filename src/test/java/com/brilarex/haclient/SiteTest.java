/*
 * Adds, renames and deletes a site through its dialogs, and checks that a failed rename clears its
 * "Saving..." indicator.
 */
package com.brilarex.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SiteTest extends AppTest {

	@Test
	public void aSiteIsAddedRenamedAndDeleted() {
		signIn("ann@example.com", "secret123");
		ui.tap("\uf067");
		// Saving an empty name is refused with a toast before any request.
		ui.type(1, "");
		ui.tap("Add");
		assertEquals("Please enter Name", ui.toast());
		ui.type(1, "Home");
		ui.tap("Add");
		ui.tap("OK");
		ui.waitFor("Home", 10);
		ui.tap("\uf013");
		ui.type(1, "Cottage");
		ui.tap("Save");
		ui.tap("OK");
		ui.waitFor("Cottage", 10);
		ui.tap("\uf014");
		ui.tap("\uf1f8");
		ui.waitFor("Nothing", 10);
		assertFalse(ui.shows("Cottage"));
	}

	@Test
	public void aFailedRenameTakesItsLoadingAway() {
		signIn("ann@example.com", "secret123");
		addSite("Home");
		store.reset(); // the service has forgotten the sign-in: the rename fails
		ui.tap("\uf013");
		ui.type(1, "Cottage");
		ui.tap("Save");
		ui.tap("OK");
		ui.waitFor("Fail to update site", 10);
		ui.idle(1000);
		// The idle gives a leftover indicator time to show, so its absence is meaningful.
		assertFalse(ui.shows("Saving..."));
	}
}
