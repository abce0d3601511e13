/*
 * Exercises each CouchDB action class end to end. A test sets the action's parameters through its
 * numbered setters and calls execute(). It then checks the ActionResult with assertSucceeded or
 * assertFailed, and inspects getexecutionoutput1() or reads the server back through other actions.
 * The private helpers wrap the common steps: new database, new document, read, list and dump. Each
 * helper fails the calling test at once if its own action does not succeed. Every test works on
 * databases with random names from newName, so no test depends on data another test left.
 */
package com.ca.couchdb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.nolio.platform.shared.api.ActionResult;

/**
 * The REST actions against the CouchDB stand-in on localhost:5984, each on databases of its own.
 */
class CouchDBRestActionsTest {

	/**
	 * Design document for viewDatabase: the byname map emits one row per document that has a name,
	 * keyed by the name with the type as value, so doc1 gives key a and value x; the design
	 * document itself has no name and emits nothing.
	 */
	private static final String DESIGN = "{\"views\":{\"byname\":{\"map\":\"function(doc){ if (doc.name) emit(doc.name, doc.type); }\"}}}";

	@Test
	void createDatabaseCreatesIt() {
		String name = newName();
		CouchDBCreateDatabase create = new CouchDBCreateDatabase();
		create.setdatabasename6(name);
		assertSucceeded(create.execute());
		// The action is expected to pass CouchDB's response body through as its output.
		assertTrue(create.getexecutionoutput1().contains("\"ok\":true"));
		// The name is searched with its quotes so that a name that is only a prefix of another
		// cannot match.
		assertTrue(listDatabases().contains("\"" + name + "\""));
	}

	@Test
	void deleteDatabaseRemovesIt() {
		String name = createDatabase();
		CouchDBDeleteDatabase delete = new CouchDBDeleteDatabase();
		delete.setdatabasename6(name);
		assertSucceeded(delete.execute());
		assertTrue(delete.getexecutionoutput1().contains("\"ok\":true"));
		assertFalse(listDatabases().contains("\"" + name + "\""));
	}

	@Test
	void listDatabasesNamesEachDatabase() {
		String first = createDatabase();
		String second = createDatabase();
		String list = listDatabases();
		// The list is a JSON array, so the output must open with a bracket.
		assertTrue(list.startsWith("["), list);
		assertTrue(list.contains("\"" + first + "\"") && list.contains("\"" + second + "\""), list);
	}

	@Test
	void createDocumentStoresIt() {
		String db = createDatabase();
		String output = createDocument(db, "doc1", "{\"name\":\"a\",\"type\":\"x\"}");
		// A new document's first revision begins with "1-", the number before the dash counting
		// its updates.
		assertTrue(output.contains("\"id\":\"doc1\"") && output.contains("\"rev\":\"1-"), output);
		assertTrue(dumpDocuments(db).contains("\"id\":\"doc1\""));
	}

	@Test
	void deleteDocumentWithItsRevisionRemovesIt() {
		String db = createDatabase();
		// CouchDB refuses to delete a document without its current revision, so the revision is
		// taken from the create response.
		String rev = revisionOf(createDocument(db, "doc1", "{\"name\":\"a\"}"));
		CouchDBDeleteDocument delete = new CouchDBDeleteDocument();
		delete.setdatabasename6(db);
		// The revision travels as a ?rev= query string appended to the id.
		delete.setid7("doc1?rev=" + rev);
		assertSucceeded(delete.execute());
		assertTrue(delete.getexecutionoutput1().contains("\"ok\":true"));
		// Searching for doc1 anywhere in the dump means neither its id nor its key may remain.
		assertFalse(dumpDocuments(db).contains("doc1"));
	}

	@Test
	void dumpDocumentsListsEveryDocument() {
		String db = createDatabase();
		createDocument(db, "doc1", "{\"name\":\"a\"}");
		createDocument(db, "doc2", "{\"name\":\"b\"}");
		String dump = dumpDocuments(db);
		// The database is new, so total_rows 2 shows the dump holds exactly these two documents.
		assertTrue(dump.contains("\"total_rows\":2") && dump.contains("\"id\":\"doc1\"") && dump.contains("\"id\":\"doc2\""), dump);
	}

	@Test
	void replicationCopiesTheSourceDocumentsToTheTarget() {
		String source = createDatabase();
		String target = createDatabase();
		createDocument(source, "doc1", "{\"name\":\"a\"}");
		CouchDBReplication replication = new CouchDBReplication();
		replication.setsourcedatabase6(source);
		replication.settargetdatabase7(target);
		assertSucceeded(replication.execute());
		assertTrue(replication.getexecutionoutput1().contains("\"ok\":true"));
		// The target starts empty, so doc1 there can only have come from the replication.
		assertTrue(dumpDocuments(target).contains("\"id\":\"doc1\""));
	}

	@Test
	void statusReturnsTheServerWelcome() {
		CouchDBStatus status = new CouchDBStatus();
		assertSucceeded(status.execute());
		// With no parameters set the action uses its default host and port; CouchDB's root answers
		// with a welcome object that includes "version".
		assertTrue(status.getexecutionoutput1().contains("\"version\""), status.getexecutionoutput1());
	}

	@Test
	void getDocumentReturnsItsFieldsAndRevision() {
		String db = createDatabase();
		createDocument(db, "doc1", "{\"name\":\"a\",\"type\":\"x\"}");
		String output = getDocument(db, "doc1");
		assertTrue(output.contains("\"name\":\"a\"") && output.contains("\"type\":\"x\"") && output.contains("\"_rev\":\"1-"), output);
	}

	@Test
	void updateDocumentWritesTheNewFieldsUnderTheNextRevision() {
		String db = createDatabase();
		String rev = revisionOf(createDocument(db, "doc1", "{\"name\":\"a\",\"type\":\"x\"}"));
		CouchDBUpdateDocument update = updateDocument(db, "doc1", rev);
		assertSucceeded(update.execute());
		String output = getDocument(db, "doc1");
		// The update was sent with revision 1-..., so the fetched document must show b and y under
		// revision 2-....
		assertTrue(output.contains("\"name\":\"b\"") && output.contains("\"type\":\"y\"") && output.contains("\"_rev\":\"2-"), output);
	}

	@Test
	void getViewReturnsEveryRow() {
		CouchDBGetView view = getView(viewDatabase(), "byname");
		assertSucceeded(view.execute());
		String output = view.getexecutionoutput1();
		// With doc1 as name a and type x, the byname map yields key "a" and value "x" for this
		// row.
		assertTrue(output.contains("{\"key\":\"a\",\"id\":\"doc1\",\"value\":\"x\"}"), output);
		assertTrue(output.contains("{\"key\":\"b\",\"id\":\"doc2\",\"value\":\"y\"}"), output);
	}

	@Test
	void getQueryViewReturnsOnlyTheRowsOfTheTerm() {
		String db = viewDatabase();
		CouchDBGetQueryView view = new CouchDBGetQueryView();
		view.setdatabasename6(db);
		view.setapplication7("app");
		view.setviewname8("byname");
		view.setterm9("key");
		// The value is given as JSON, quotes included, so the action asks for key "a" and only
		// doc1's row may come back.
		view.setvalue10("\"a\"");
		assertSucceeded(view.execute());
		String output = view.getexecutionoutput1();
		assertTrue(output.contains("{\"key\":\"a\",\"id\":\"doc1\",\"value\":\"x\"}"), output);
		assertFalse(output.contains("\"key\":\"b\""), output);
	}

	@Test
	void refusedCallsFailTheActionWithTheStatus() {
		String db = createDatabase();
		CouchDBCreateDatabase again = new CouchDBCreateDatabase();
		again.setdatabasename6(db);
		// Creating a database that already exists is refused with 412, and the action must fail
		// with that status in its message.
		assertFailed(again.execute(), "412");

		CouchDBGetDocument missing = new CouchDBGetDocument();
		missing.setdatabasename6(db);
		missing.setid7("nodoc");
		// An unknown document id gives 404.
		assertFailed(missing.execute(), "404");

		String rev = revisionOf(createDocument(db, "doc1", "{\"name\":\"a\"}"));
		assertSucceeded(updateDocument(db, "doc1", rev).execute());
		// The second update reuses revision 1-..., which the first update already replaced, so
		// CouchDB reports a conflict, 409.
		assertFailed(updateDocument(db, "doc1", rev).execute(), "409");

		// A view name not in the design document gives 404.
		assertFailed(getView(viewDatabase(), "noview").execute(), "404");
	}

	@Test
	void statusFailsWithNoServerOnThePort() throws Exception {
		// Binding port 0 lets the operating system pick a free port, which is closed again at once
		// so that nothing listens there when the status call connects.
		ServerSocket socket = new ServerSocket(0);
		int freePort = socket.getLocalPort();
		socket.close();
		CouchDBStatus status = new CouchDBStatus();
		status.setport5(freePort);
		ActionResult result = status.execute();
		assertFalse(result.isSucceeded());
		// The failure message must name the action, "CouchDB - Status".
		assertTrue(result.getMessage().contains("CouchDB - Status"), result.getMessage());
	}

	private static String newName() {
		// A UUID with its dashes removed is lowercase hex, and the "db" prefix makes the name
		// start with a letter, as CouchDB database names require.
		return "db" + UUID.randomUUID().toString().replace("-", "");
	}

	private static String createDatabase() {
		String name = newName();
		CouchDBCreateDatabase create = new CouchDBCreateDatabase();
		create.setdatabasename6(name);
		assertSucceeded(create.execute());
		return name;
	}

	private static String createDocument(String db, String id, String document) {
		CouchDBCreateDocument create = new CouchDBCreateDocument();
		create.setdatabasename6(db);
		create.setid7(id);
		create.setdocument8(document);
		assertSucceeded(create.execute());
		// Returns the create response, from which revisionOf reads the "rev".
		return create.getexecutionoutput1();
	}

	/**
	 * A database holding the design document _design/app with the view byname, and the documents
	 * doc1 (name a, type x) and doc2 (name b, type y).
	 */
	private static String viewDatabase() {
		String db = createDatabase();
		// The design document is created through the same action; its id _design/app matches the
		// application "app" that getView and the query view use.
		createDocument(db, "_design/app", DESIGN);
		createDocument(db, "doc1", "{\"name\":\"a\",\"type\":\"x\"}");
		createDocument(db, "doc2", "{\"name\":\"b\",\"type\":\"y\"}");
		return db;
	}

	/**
	 * Returns the action unexecuted so that the test can check either success or failure itself.
	 */
	private static CouchDBGetView getView(String db, String viewName) {
		CouchDBGetView view = new CouchDBGetView();
		view.setdatabasename6(db);
		view.setapplication7("app");
		view.setviewname8(viewName);
		return view;
	}

	/**
	 * Returned unexecuted so that refusedCallsFailTheActionWithTheStatus can run two updates with
	 * the same revision; fields are JSON members without the enclosing braces.
	 */
	private static CouchDBUpdateDocument updateDocument(String db, String id, String rev) {
		CouchDBUpdateDocument update = new CouchDBUpdateDocument();
		update.setdatabasename6(db);
		update.setid7(id);
		update.setrevision8(rev);
		update.setfields9("\"name\": \"b\", \"type\": \"y\"");
		return update;
	}

	private static String getDocument(String db, String id) {
		CouchDBGetDocument get = new CouchDBGetDocument();
		get.setdatabasename6(db);
		get.setid7(id);
		assertSucceeded(get.execute());
		return get.getexecutionoutput1();
	}

	private static String listDatabases() {
		CouchDBListDatabases list = new CouchDBListDatabases();
		assertSucceeded(list.execute());
		return list.getexecutionoutput1();
	}

	private static String dumpDocuments(String db) {
		CouchDBDumpDocuments dump = new CouchDBDumpDocuments();
		dump.setdatabasename6(db);
		assertSucceeded(dump.execute());
		return dump.getexecutionoutput1();
	}

	private static String revisionOf(String output) {
		// Matches the first "rev":"..." pair, as in a create response; the "_rev" of a fetched
		// document does not match, because of its underscore.
		Matcher rev = Pattern.compile("\"rev\":\"([^\"]+)\"").matcher(output);
		assertTrue(rev.find(), output);
		return rev.group(1);
	}

	/**
	 * Package-private so that CouchDBServiceActionsTest can import it; the action's message
	 * becomes the failure text.
	 */
	static void assertSucceeded(ActionResult result) {
		assertTrue(result.isSucceeded(), result.getMessage());
	}

	/**
	 * Checks only that the status code appears somewhere in the message.
	 */
	private static void assertFailed(ActionResult result, String status) {
		assertFalse(result.isSucceeded());
		assertTrue(result.getMessage().contains(status), result.getMessage());
	}
}
