/*
 * Runs the service actions in the order set by @Order, because each test relies on the server
 * state the one before it left. The first test stops the server and the second starts it. The
 * third stops it and starts it from a temporary working directory, and the fourth tries to start
 * it from a directory that does not exist. After each change, CouchDBStatus confirms from the REST
 * side whether the server answers.
 */
package com.ca.couchdb;

import static com.ca.couchdb.CouchDBRestActionsTest.assertSucceeded;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.nolio.platform.shared.api.ActionResult;

/**
 * The service actions, in order, against the CouchDB stand-in behind /etc/init.d/couchdb. CouchDB
 * is left running.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CouchDBServiceActionsTest {

	@Test
	@Order(1)
	void stopServiceStopsCouchDB() {
		CouchDBStopService stop = new CouchDBStopService();
		assertSucceeded(stop.execute());
		assertTrue(stop.getexecutionoutput1().contains("stopped"), stop.getexecutionoutput1());
		// A failing status shows that the server no longer answers on the default port.
		assertFalse(new CouchDBStatus().execute().isSucceeded());
	}

	@Test
	@Order(2)
	void startServiceStartsCouchDB() {
		CouchDBStartService start = new CouchDBStartService();
		assertSucceeded(start.execute());
		assertTrue(start.getexecutionoutput1().contains("started"), start.getexecutionoutput1());
		assertSucceeded(new CouchDBStatus().execute());
	}

	@Test
	@Order(3)
	void startInAWorkingDirectoryStartsCouchDB(@TempDir File workingDirectory) {
		// The server is stopped first, so the start action really has to bring it up.
		assertSucceeded(new CouchDBStopService().execute());
		CouchDBStart start = new CouchDBStart();
		start.setworkingdirectory1(workingDirectory.getPath());
		assertSucceeded(start.execute());
		assertTrue(start.getexecutionoutput1().contains("started"), start.getexecutionoutput1());
		assertSucceeded(new CouchDBStatus().execute());
	}

	@Test
	@Order(4)
	void startFailsInAWorkingDirectoryThatDoesNotExist(@TempDir File parent) {
		CouchDBStart start = new CouchDBStart();
		// "missing" under a fresh temporary folder cannot exist, and the failure message must name
		// it.
		start.setworkingdirectory1(new File(parent, "missing").getPath());
		ActionResult result = start.execute();
		assertFalse(result.isSucceeded());
		assertTrue(result.getMessage().contains("missing"), result.getMessage());
	}
}
