/*
 * Checks that ExportClassHierarchy, run against a connected server at a local URL as user
 * "creator", maps each type name to a TypeHierarchy. In that map, tops lists the lineage from the
 * root down to the type itself, and subs holds every descendant. The command line writes the same
 * map to a file, either as text or as a DOT graph. The static connected() helper is also used by
 * RelationshipsGraphTest to get a connected context.
 */
package com.dalvaza.codelibrary.connector.enovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportClassHierarchyTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Connects before returning, because buildHierarchy throws MatrixException on a context that
	 * is not connected, as the second test expects.
	 */
	static Context connected() throws MatrixException {
		Context context = new Context("http://localhost:8080/enovia");
		context.setUser("creator");
		context.connect();
		return context;
	}

	@Test
	public void buildHierarchyGivesEachTypeItsLineageAndEachAncestorItsDescendants() throws Exception {
		Map<String, ExportClassHierarchy.TypeHierarchy> h = ExportClassHierarchy.buildHierarchy(connected());
		// The lineage runs root first and ends with the type itself, so a root such as Part gets a
		// one-element list.
		assertEquals(Arrays.asList("Document", "Drawing", "CAD Drawing"), h.get("CAD Drawing").tops);
		assertEquals(Arrays.asList("Part"), h.get("Part").tops);
		// Compared as sets because the order of subs is not fixed; subs reach grandchildren too,
		// so CAD Drawing, under Drawing, counts for Document.
		assertEquals(new HashSet<>(Arrays.asList("Drawing", "CAD Drawing", "Specification")),
				new HashSet<>(h.get("Document").subs));
		assertTrue(h.get("CAD Drawing").subs.isEmpty());
	}

	@Test(expected = MatrixException.class)
	public void buildHierarchyFailsOnAContextThatIsNotConnected() throws Exception {
		ExportClassHierarchy.buildHierarchy(new Context("http://localhost:8080/enovia"));
	}

	private List<String> run(String... args) throws Exception {
		File out = folder.newFile();
		// Appends "-o", the output path and the URL after any given options, so run("--writer",
		// "DOT") calls main with five arguments; the file's lines are returned.
		String[] all = Arrays.copyOf(args, args.length + 3);
		all[args.length] = "-o";
		all[args.length + 1] = out.getPath();
		all[args.length + 2] = "http://localhost:8080/enovia";
		ExportClassHierarchy.main(all);
		return Files.readAllLines(out.toPath());
	}

	@Test
	public void textWriterPrintsEveryTypeWithItsLineage() throws Exception {
		List<String> lines = run();
		// One line per type, so this schema has eight types.
		assertEquals(8, lines.size());
		assertTrue(lines.contains("CAD Drawing: Document <- Drawing <- CAD Drawing"));
		assertTrue(lines.contains("Part: Part"));
	}

	@Test
	public void dotWriterDeclaresEveryTypeAndEachParentToChildEdge() throws Exception {
		List<String> lines = run("--writer", "DOT");
		assertEquals("digraph G {", lines.get(0));
		assertEquals("}", lines.get(lines.size() - 1));
		// Root types, with a single top, are declared too.
		assertTrue(lines.contains("  \"" + "Part".hashCode() + "\" [label=\"Part\"]"));
		// Node ids are the String hashCode of the type name, so an edge names parent then child by
		// those numbers.
		assertTrue(lines.contains("  \"" + "Drawing".hashCode() + "\" -> \"" + "CAD Drawing".hashCode() + '"'));
		assertEquals(8, lines.stream().filter(l -> l.contains("[label=")).count());
		// Eight nodes but only four edges, one for each direct parent-to-child pair; the rest of
		// the eight types have no parent.
		assertEquals(4, lines.stream().filter(l -> l.contains(" -> ")).count());
	}
}
