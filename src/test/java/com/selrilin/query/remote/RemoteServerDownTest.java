package com.selrilin.query.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.test.Mains;
import com.selrilin.web.WebAppServer;

import org.junit.Test;

/**
 * No RMI server runs: the web application reports it off, and a client in remote mode gets no
 * service from QueryEngine (formerly a cache that called itself until the stack overflowed).
 */
public class RemoteServerDownTest {

	@Test
	public void statusOffWithoutServer() throws Exception {
		assertTrue(WebAppServer.get("/status").contains("query server status: off"));
	}

	@Test
	public void failedLookupGivesNoService() throws Exception {
		ProcessBuilder client = RemoteProcess.java(RemoteProcess.class.getName(), "-", "client", "chest pain");
		// Remote mode through the environment, with no server up to answer the lookup.
		client.environment().put("QPE_REMOTE", "true");
		String out = Mains.finish(client).out;
		// The main prints service=null for a missing service; a StackOverflowError would show as
		// an error= line holding its class name.
		assertTrue(out, out.contains("service=null"));
		assertFalse(out, out.contains("StackOverflowError"));
	}
}
