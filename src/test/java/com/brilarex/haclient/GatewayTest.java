package com.brilarex.haclient;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GatewayTest extends AppTest {

	@Test
	public void autoSearchFindsTheGatewayAndConnecting() {
		connect();
		assertTrue(ui.dump().contains("Connected"));
	}
}
