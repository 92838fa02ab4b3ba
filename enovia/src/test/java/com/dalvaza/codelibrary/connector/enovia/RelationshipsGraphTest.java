/*
 * Checks RelationshipsGraph built over a SafeContext. It covers the ends and parent of each
 * relationship, attribute lookup on a type and through its parents, refusal of unknown names, and
 * the two DOT renderings. One SafeContext, made once in connect(), is shared by all tests, and
 * each test builds its own graph over it. hasAttribute answers come from withAttributes, and
 * inherited attributes appear only after withBOHierarchy has given each type its parent.
 */
package com.dalvaza.codelibrary.connector.enovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.codelibrary.connector.enovia.context.SafeContext;
import com.dalvaza.codelibrary.connector.enovia.context.SafeContextFactory;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class RelationshipsGraphTest {
	/**
	 * Shared by every test, created once from a connected context with the factory's flag set to
	 * false.
	 */
	private static SafeContext context;

	@BeforeClass
	public static void connect() throws Exception {
		context = new SafeContextFactory().create(ExportClassHierarchyTest.connected(), false, Logger.getLogger("test"));
	}

	/**
	 * Collects the names into a set so that assertions don't depend on the order in which the
	 * graph holds its types.
	 */
	private static Set<String> names(Iterable<? extends RelationshipsGraph.EnoviaType> types) {
		Set<String> names = new HashSet<>();
		for (RelationshipsGraph.EnoviaType t : types)
			names.add(t.name);
		return names;
	}

	@Test
	public void loadsTheEndsAndTheParentOfEachRelationship() throws Exception {
		RelationshipsGraph g = new RelationshipsGraph(context);
		RelationshipsGraph.Rel partDrawing = g.getRelationship("Part Drawing");
		// from.types and to.types hold the business types allowed at each end of the relationship.
		assertEquals(new HashSet<>(Arrays.asList("Part")), names(partDrawing.from.types));
		assertEquals(new HashSet<>(Arrays.asList("Drawing")), names(partDrawing.to.types));
		assertEquals("Part Specification", partDrawing.getSuper().name);
		// A relationship that is a kind of itself gets no parent.
		assertNull(g.getRelationship("EBOM").getSuper());
		// A business type's from lists the relationships it starts, and its to lists those it
		// ends: Part starts Part Specification and Part Drawing, and ends EBOM.
		assertEquals(new HashSet<>(Arrays.asList("Part Specification", "Part Drawing")), names(g.getBusType("Part").from));
		assertEquals(new HashSet<>(Arrays.asList("EBOM")), names(g.getBusType("Part").to));
		// "all" is kept as a literal type name at an end that takes any type.
		assertEquals(new HashSet<>(Arrays.asList("all")), names(g.getRelationship("Member List").to.types));
	}

	@Test
	public void findsAttributesOnTheTypeAndThroughItsParents() throws Exception {
		RelationshipsGraph g = new RelationshipsGraph(context).withAttributes();
		RelationshipsGraph.BO cad = g.getBusType("CAD Drawing");
		// Before any hierarchy is applied, only the type's own attributes count: Software is found
		// but Title is not.
		assertTrue(cad.hasAttribute("attribute[Software]"));
		assertFalse(cad.hasAttribute("attribute[Title]"));
		// withBOHierarchy changes this same graph, so the cad object fetched earlier now has a
		// parent and sees inherited attributes.
		g.withBOHierarchy(ExportClassHierarchy.buildHierarchy(context.getContext()));
		assertEquals("Drawing", cad.getSuper().name);
		assertTrue(cad.hasAttribute("attribute[Scale]"));
		assertTrue(cad.hasAttribute("attribute[Title]"));
		assertFalse(cad.hasAttribute("attribute[Weight]"));
		// Basic selects such as "name" count as attributes of every type.
		assertTrue(cad.hasAttribute("name"));
		RelationshipsGraph.Rel partDrawing = g.getRelationship("Part Drawing");
		assertTrue(partDrawing.hasAttribute("attribute[Sheet]"));
		// Part Drawing sees Quantity through its parent Part Specification, but the parent does
		// not see Sheet, which belongs to its child.
		assertTrue(partDrawing.hasAttribute("attribute[Quantity]"));
		assertFalse(g.getRelationship("Part Specification").hasAttribute("attribute[Sheet]"));
	}

	@Test
	public void unknownNamesAreRefused() throws Exception {
		RelationshipsGraph g = new RelationshipsGraph(context);
		try {
			g.getBusType("Gadget");
			fail();
		} catch (UnknownBusinessObjectType e) {
			// The exception carries the refused name, read back through getType.
			assertEquals("Gadget", e.getType());
		}
		try {
			g.getRelationship("Gadget Link");
			fail();
		} catch (UnknownRelationshipType e) {
			assertEquals("Gadget Link", e.getType());
		}
	}

	private static List<String> lines(StringWriter out) {
		// Splits on "\n" alone, so each element is one emitted line without its line ending.
		return Arrays.asList(out.toString().split("\n"));
	}

	@Test
	public void dotGraphHasRelationshipNodesAndEdgesBothWays() throws Exception {
		RelationshipsGraph g = new RelationshipsGraph(context);
		StringWriter out = new StringWriter();
		g.createDotGraph(out);
		List<String> lines = lines(out);
		// Business-type node ids are the hashCode of the objects getBusType returns, while
		// relationship nodes use the hashCode of their name string.
		int part = g.getBusType("Part").hashCode();
		int drawing = g.getBusType("Drawing").hashCode();
		assertTrue(lines.contains("  " + "EBOM".hashCode() + " [shape=box,label=\"EBOM\"];"));
		// Each relationship is a box node that its from type points to; in addition, the two end
		// types get direct edges both ways.
		assertTrue(lines.contains("  " + part + " -> " + "Part Drawing".hashCode()));
		// The edge from Part to Drawing carries the end names with their cardinalities: tail
		// from[n], head to[1].
		assertTrue(lines.contains("  " + part + " -> " + drawing
				+ " [taillabel=\"from[n]\",headlabel=\"to[1]\",label=\"Part Drawing\"]"));
		// The reverse edge swaps the labels, so a taillabel always describes the end at the edge's
		// tail.
		assertTrue(lines.contains("  " + drawing + " -> " + part
				+ " [taillabel=\"to[1]\",headlabel=\"from[n]\",label=\"Part Drawing\"]"));
		assertFalse(out.toString().contains("[["));
	}

	@Test
	public void boOnlyGraphDrawsTheRelationshipsAroundMemberList() throws Exception {
		RelationshipsGraph g = new RelationshipsGraph(context);
		StringWriter out = new StringWriter();
		// The BO-only form draws only business types as nodes and relationships as labelled edges
		// between them, and EBOM does not appear at all.
		g.createDotGraphBOOnly(out);
		List<String> lines = lines(out);
		int list = g.getBusType("Member List").hashCode();
		int person = g.getBusType("Person").hashCode();
		assertEquals("digraph G {", lines.get(0));
		// Member runs from Member List to Person with n at both ends; List Owner runs from Person
		// to Member List, with one owner at its from end.
		assertTrue(lines.contains("  " + list + " -> " + person + " [taillabel=\"from[n]\",headlabel=\"to[n]\",label=\"Member\"]"));
		assertTrue(lines.contains("  " + person + " -> " + list + " [taillabel=\"from[1]\",headlabel=\"to[n]\",label=\"List Owner\"]"));
		assertTrue(lines.contains("  " + list + " [label=\"Member List\"]"));
		assertFalse(out.toString().contains("EBOM"));
	}
}
