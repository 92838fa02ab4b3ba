/*
 * Checks how BusinessObject, Relationship, LeftLink and RightLink wire into a tree. Binding a link
 * sets one end of the relationship and that end's edge kind. Building BusinessObject(parent, type)
 * binds a copy of the parent's relationship. equals compares trees by structure, despite each end
 * pointing back at its relationship. path() builds the small tree used throughout.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.LeftLink;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker.Edge;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RightLink;

import java.util.Arrays;

import org.junit.Test;

public class TreeTest {
	/** Part, from EBOM, to a BusinessObject tested on the given select. */
	private static BusinessObject path(Edge right, String select) {
		// Each call makes a new Relationship, so two path() results share no objects and any
		// equality between them is structural.
		Relationship ebom = new Relationship(Arrays.asList("EBOM"));
		// The LeftLink in the constructor makes part the left end of ebom, with edge From.
		BusinessObject part = new BusinessObject(new LeftLink(Edge.From, ebom));
		part.setTypes(Arrays.asList("Part"));
		// Binding on the RightLink sets the far BusinessObject as the right end, with the given
		// edge.
		new RightLink(right, ebom).bind(new BusinessObject(new Attribute(select)));
		return part;
	}

	@Test
	public void linksSetTheEndsOfTheirRelationship() {
		BusinessObject part = path(Edge.To, "name");
		Relationship ebom = part.getRelationShipLinker().getObject();
		assertSame(part, ebom.getLeftConnection());
		assertEquals(Edge.From, ebom.getLeftConnectionType());
		assertEquals(new Attribute("name"), ebom.getRightConnection().getAttribute());
		assertEquals(Edge.To, ebom.getRightConnectionType());

		// A RightLink bound to another linker chains the two relationships and restricts the far end.
		Relationship member = new Relationship(Arrays.asList("Member"));
		// The expected type "Assembly" given to the RightLink becomes member.restrictedTypes.
		new RightLink(Edge.To, ebom, "Assembly").bind(new LeftLink(Edge.From, member));
		assertSame(member, ebom.getRightConnection());
		assertArrayEquals(new String[] { "Assembly" }, member.restrictedTypes);
		assertSame(ebom, member.getLeftConnection());
		assertEquals(Edge.From, member.getLeftConnectionType());
	}

	@Test
	public void navigatingToATypeBindsACopyAndLeavesTheOriginalRelationship() {
		BusinessObject part = path(Edge.To, "name");
		// Builds a BusinessObject typed "Assembly" from part, which gets its own relationship
		// rather than part's.
		BusinessObject assembly = new BusinessObject(part, "Assembly");
		Relationship original = part.getRelationShipLinker().getObject();
		Relationship copy = assembly.getRelationShipLinker().getObject();
		assertNotSame(original, copy);
		assertSame(part, original.getLeftConnection());
		assertSame(assembly, copy.getLeftConnection());
		// The copy still shares the far end object with the original.
		assertSame(original.getRightConnection(), copy.getRightConnection());
	}

	@Test
	public void treesAreEqualOnTheirLinksAndAttributesDespiteTheCycle() {
		BusinessObject a = path(Edge.To, "attribute[Weight]");
		BusinessObject b = path(Edge.To, "attribute[Weight]");
		// Each end points back at its relationship: equals must come out of the cycle.
		assertEquals(a, b);
		// Compared a second time so that a second comparison of the same pair must pass as well.
		assertEquals(a, b);
		// These three differ from a in turn by far edge kind, by select, and by having no link at
		// all.
		assertNotEquals(a, path(Edge.From, "attribute[Weight]"));
		assertNotEquals(a, path(Edge.To, "attribute[Material]"));
		assertNotEquals(a, new BusinessObject(new Attribute("attribute[Weight]")));
		assertEquals(new JPO("emxPart", "getWeight", Arrays.asList("kg")), new JPO("emxPart", "getWeight", Arrays.asList("kg")));
		assertNotEquals(new JPO("emxPart", "getWeight", Arrays.asList("kg")), new JPO("emxPart", "getWeight", Arrays.asList("g")));
	}
}
