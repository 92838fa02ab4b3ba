/*
 * Exercises SafeContextFactory and the SafeContext wrappers it builds, against a server at URL.
 * The tests cover a factory that probes again after a failed probe, and command errors that quote
 * the command. They also cover impersonation that swaps in the user's own connection, shutdown and
 * abort that don't throw once the context is closed, reconnection through reset, the R2009
 * variant, and two-step checkout of files by ticket. The TemporaryFolder rule gives each test its
 * own files.
 */
package com.dalvaza.codelibrary.connector.enovia.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.CharStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SafeContextTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final Logger logger = Logger.getLogger("test");
	private static final String URL = "http://localhost:8080/enovia";

	private static Context connected() throws MatrixException {
		Context context = new Context(URL);
		context.setUser("creator");
		context.connect();
		return context;
	}

	@Test
	public void factoryProbesAgainAfterAFailedProbe() throws Exception {
		SafeContextFactory factory = new SafeContextFactory();
		Context context = new Context(URL);
		try {
			// create throws because the context is not yet connected; the same factory is then
			// used again on that context once it is connected.
			factory.create(context, false, logger);
			fail();
		} catch (MatrixException e) {
			// start refused on a context that is not connected
		}
		context.setUser("creator");
		context.connect();
		// The second probe, on a connected context, yields the non-R2009 wrapper.
		SafeContext safe = factory.create(context, true, logger);
		assertFalse(safe.isV6R2009());
		assertTrue(safe.getContext().isConnected());
	}

	@Test
	public void safeContextRunsCommandsAndRecoversItsConnection() throws Exception {
		SafeContext safe = new SafeContextFactory().create(connected(), true, logger);
		safe.startTransaction();
		// runCommand returns readable output with one name per line, each ending in "\n".
		assertTrue(CharStreams.toString(safe.runCommand("list type select name dump")).contains("CAD Drawing\n"));
		safe.abort();
		try {
			safe.runCommand("list widget");
			fail();
		} catch (MatrixException e) {
			// The error message quotes the command that failed.
			assertTrue(e.getMessage().contains("list widget"));
		}
		Context creator = safe.getContext();
		// Impersonation replaces what getContext returns with a new connection for the named user.
		safe.impersonate("guest");
		// The wrapper goes on with the user's own connection, which its shutdown then closes.
		assertNotSame(creator, safe.getContext());
		assertTrue(safe.getContext().isConnected());
		try {
			// An empty user name is refused with MatrixException.
			safe.impersonate("");
			fail();
		} catch (MatrixException e) {
			// no user name
		}
		safe.shutdown();
		assertFalse(safe.getContext().isConnected());
		// Neither throws once the context is closed.
		safe.shutdown();
		safe.abort();
		// reset connects again from URL, user and password, so getContext is connected once more
		// after the shutdown.
		safe.reset(URL, "creator", "");
		assertTrue(safe.getContext().isConnected());
		try {
			safe.connect("", "");
			fail();
		} catch (MatrixException e) {
			// no user name
		}
	}

	@Test
	public void r2009FormsReadTheWholeOutputAndStartWithOneFlag() throws Exception {
		Context context = new Context(URL);
		// Built directly rather than through the factory, and it reports itself as R2009 without
		// any probe.
		SafeContext safe = new SafeContextR2009(context, false, logger);
		assertTrue(safe.isV6R2009());
		try {
			safe.startTransaction();
			fail();
		} catch (MatrixException e) {
			// not connected yet
		}
		safe.connect("creator", "");
		safe.startTransaction();
		// Read in full, the output of the list command is the single name with its newline.
		assertEquals("EBOM\n", CharStreams.toString(safe.runCommand("list relationship EBOM")));
		// Checking out one proxy here gives a ticket whose text is that proxy's name.
		TicketWrapper ticket = safe.checkout(new ArrayList<>(Arrays.asList(new BusinessObjectProxy("a.txt"))));
		assertEquals("a.txt", ticket.getTicket());
	}

	@Test
	public void checkoutWritesTheFilesOfItsTicketAndRethrowsTheClientsOwnError() throws Exception {
		SafeContext safe = new SafeContextFactory().create(connected(), false, logger);
		// The files are written into the temporary folder so that the ticket-based checkout can
		// read them from the store URI.
		Files.write(folder.newFile("a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		Files.write(folder.newFile("b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
		TicketWrapper ticket = safe.checkout(new ArrayList<>(Arrays.asList(
				new BusinessObjectProxy("a.txt"), new BusinessObjectProxy("b.txt"))));
		Map<String, ByteArrayOutputStream> written = new HashMap<>();
		// The store is the folder root given as a file: URI.
		String store = folder.getRoot().toURI().toString();
		// The second form takes the ticket, store, cookie, a header map, a function from file name
		// to output stream and an MCS URL; it writes each file of the ticket into the stream that
		// the function returns for its name. computeIfAbsent keeps those streams, so the test can
		// read them back.
		safe.checkout(ticket.getTicket(), store, "cookie", new HashMap<String, String>(),
				name -> written.computeIfAbsent(name, n -> new ByteArrayOutputStream()), "http://localhost:8080/mcs");
		assertEquals("alpha", written.get("a.txt").toString("UTF-8"));
		assertEquals("beta", written.get("b.txt").toString("UTF-8"));

		try {
			// A ticket naming a file absent from the store fails, and the MCS URL may be null
			// here.
			safe.checkout("c.txt", store, "cookie", new HashMap<String, String>(), name -> new ByteArrayOutputStream(), null);
			fail();
		} catch (NoSuchFileException e) {
			// the client's own exception, not the reflective wrapper
		}
		try {
			// An empty ticket is refused before any file is read, with this exact message.
			safe.checkout("", store, "cookie", new HashMap<String, String>(), name -> new ByteArrayOutputStream(), null);
			fail();
		} catch (IOException e) {
			assertEquals("Empty checkout ticket", e.getMessage());
		}
	}
}
