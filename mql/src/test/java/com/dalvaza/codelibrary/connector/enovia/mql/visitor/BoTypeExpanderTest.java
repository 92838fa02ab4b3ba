/*
 * Checks BoTypeExpander, which takes a tree rooted at a typed BusinessObject and fills each
 * relationship with candidate linkers. Each linker has candidate far ends whose types the schema
 * allows and that carry the far end's select. The schema is loaded once into hierarchy and graph,
 * and each test makes its own expander. expand returns false when nothing fits, throws
 * IllegalArgumentException when a typed relationship does not accept the given type, and throws
 * UnknownBusinessObjectType on unknown names.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.codelibrary.connector.enovia.ExportClassHierarchy;
import com.dalvaza.codelibrary.connector.enovia.RelationshipsGraph;
import com.dalvaza.codelibrary.connector.enovia.UnknownBusinessObjectType;
import com.dalvaza.codelibrary.connector.enovia.context.SafeContext;
import com.dalvaza.codelibrary.connector.enovia.context.SafeContextFactory;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Attribute;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.LeftLink;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker.Edge;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RightLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoTypeExpanderTest {
  static Map<String, ExportClassHierarchy.TypeHierarchy> hierarchy;
  static RelationshipsGraph graph;

  @BeforeClass
  public static void loadSchema() throws Exception {
    Context context = new Context("http://localhost:8080/enovia");
    context.setUser("creator");
    context.connect();
    SafeContext safe = new SafeContextFactory().create(context, false, Logger.getLogger("test"));
    hierarchy = ExportClassHierarchy.buildHierarchy(context);
    // The graph gets attributes and the type hierarchy, so a type also has the attributes of its
    // parents; the Drawing cases rely on this.
    graph = new RelationshipsGraph(safe).withAttributes().withBOHierarchy(hierarchy);
  }

  /** A type, linked on the given edge by a relationship (untyped when null) to a far end tested on a select. */
  static BusinessObject path(String type, Edge edge, String relType, Edge farEdge, BusinessObject far) {
    // The cast to Attribute picks the constructor for an untyped relationship.
    Relationship rel = relType == null ? new Relationship((Attribute) null) : new Relationship(Arrays.asList(relType));
    // The LeftLink makes bo the left end, on the given edge.
    BusinessObject bo = new BusinessObject(new LeftLink(edge, rel));
    bo.setTypes(Arrays.asList(type));
    // The far object becomes the right end, on farEdge.
    new RightLink(farEdge, rel).bind(far);
    return bo;
  }

  static BusinessObject far(String select) {
    return new BusinessObject(new Attribute(select));
  }

  /** Relationship type to the types of its candidate far ends. */
  static Map<String, List<String>> candidates(BusinessObject bo) {
    Map<String, List<String>> result = new HashMap<>();
    for (RelationshipLinker link : bo.getCandidates()) {
      Relationship rel = link.getObject();
      for (BusinessObject end : rel.getCandidates())
        for (String relType : rel.getTypes())
          result.computeIfAbsent(relType, k -> new ArrayList<>()).addAll((List<String>) end.getTypes());
    }
    return result;
  }

  @Test
  public void untypedRelationshipExpandsIntoTheRelationshipsAndEndTypesThatTheSchemaAllows() throws Exception {
    BusinessObject part = path("Part", Edge.From, null, Edge.To, far("attribute[Title]"));
    // expand returns true once at least one candidate is found.
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(part));
    Map<String, List<String>> expected = new HashMap<>();
    // Document carries Title itself, and Drawing has it from Document, so both relationships are
    // kept with their declared end types.
    expected.put("Part Specification", Arrays.asList("Document"));
    expected.put("Part Drawing", Arrays.asList("Drawing"));
    assertEquals(expected, candidates(part));

    // Any tries both ends: Part only starts the relationships to a type with attribute[Title].
    BusinessObject any = path("Part", Edge.Any, null, Edge.To, far("attribute[Title]"));
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(any));
    assertEquals(expected, candidates(any));

    // Seen from its to end, through the relationships of its parent type too.
    BusinessObject drawing = path("Drawing", Edge.To, null, Edge.From, far("attribute[Weight]"));
    // Drawing is reached through Part Specification too, whose to end is its parent Document; from
    // either relationship the far end is Part, which has Weight.
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(drawing));
    expected.clear();
    expected.put("Part Specification", Arrays.asList("Part"));
    expected.put("Part Drawing", Arrays.asList("Part"));
    assertEquals(expected, candidates(drawing));

    // The far end's own typed relationship may be taken either way: a Part both starts and ends EBOM.
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(throughAnyEbom()));
  }

  /** Drawing, to any relationship, from a type that is linked either way by EBOM to a type with attribute[Weight]. */
  static BusinessObject throughAnyEbom() {
    // next has no types of its own; its left link takes EBOM on either end, and its right end is a
    // type with Weight.
    BusinessObject next = new BusinessObject(new LeftLink(Edge.Any, new Relationship(Arrays.asList("EBOM"))));
    new RightLink(Edge.To, next.getRelationShipLinker().getObject()).bind(far("attribute[Weight]"));
    // Drawing is the root, and next is the far end of Drawing's untyped relationship.
    return path("Drawing", Edge.To, null, Edge.From, next);
  }

  @Test
  public void anyEdgeTriesEachEndOnItsOwnRelationship() throws Exception {
    // Assembly starts EBOM and, as a Part, ends it.
    BusinessObject assembly = path("Assembly", Edge.Any, null, Edge.To, far("attribute[Weight]"));
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(assembly));
    List<String> links = new ArrayList<>();
    for (RelationshipLinker link : assembly.getCandidates())
      links.add(link.kind + " " + link.getObject().getTypes() + " " + link.getObject().getLeftConnectionType());
    Collections.sort(links);
    // Any becomes two linkers, one per end, and each has a relationship whose left edge matches
    // its own kind.
    assertEquals(Arrays.asList("From [EBOM] From", "To [EBOM] To"), links);
  }

  @Test
  public void endTypesWithoutTheAttributeAreDropped() throws Exception {
    BusinessObject part = path("Part", Edge.From, null, Edge.To, far("attribute[Scale]"));
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(part));
    // Only Drawing's line carries Scale, so Part Specification, which ends at Document, is
    // dropped.
    assertEquals(Collections.singleton("Part Drawing"), candidates(part).keySet());

    BusinessObject none = path("Part", Edge.From, null, Edge.To, far("attribute[Role]"));
    // No end type reached from Part carries Role, so expand reports false and leaves no candidate.
    assertFalse(new BoTypeExpander(hierarchy, graph).expand(none));
    assertFalse(none.getCandidates().iterator().hasNext());

    // A terminal object keeps the types that have the attribute, whatever their order.
    BusinessObject titled = far("attribute[Title]");
    titled.setTypes(Arrays.asList("Document", "Part", "Drawing"));
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(titled));
    // Part has no Title and is removed; the other types keep their given order.
    assertEquals(Arrays.asList("Document", "Drawing"), titled.getTypes());
  }

  @Test
  public void typedRelationshipChecksItsEndsAndNarrowsToARestrictedType() throws Exception {
    // The far end is restricted to CAD Drawing, so the end type Document is narrowed to that
    // descendant.
    BusinessObject part = path("Part", Edge.From, "Part Specification", Edge.To,
        (BusinessObject) far("name").withRestrictedTypes("CAD Drawing"));
    new BoTypeExpander(hierarchy, graph).expand(part);
    List<BusinessObject> ends = part.getRelationShipLinker().getObject().getCandidates();
    // Exactly one end remains, and it carries only the restricted type.
    assertEquals(1, ends.size());
    assertEquals(Arrays.asList("CAD Drawing"), ends.get(0).getTypes());

    // End types that no restricted type is related to are skipped, on either end.
    assertEquals(Arrays.asList(Arrays.asList("Person")), endTypes(path("Specification", Edge.From, "Approval", Edge.To,
        (BusinessObject) far("name").withRestrictedTypes("Person"))));
    assertEquals(Arrays.asList(Arrays.asList("CAD Drawing")), endTypes(path("Person", Edge.To, "Approval", Edge.From,
        (BusinessObject) far("name").withRestrictedTypes("CAD Drawing"))));

    try {
      // Person is not an allowed from type of Part Specification, so the typed relationship is
      // rejected; the message names the expected types and the one given.
      new BoTypeExpander(hierarchy, graph).expand(path("Person", Edge.From, "Part Specification", Edge.To, far("name")));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Invalid ancestor business object: expecting either Part but got 'Person'", e.getMessage());
    }
  }

  /**
   * Expands bo and returns the types of each candidate end of its relationship, in order.
   */
  private static List<Iterable<String>> endTypes(BusinessObject bo) throws Exception {
    new BoTypeExpander(hierarchy, graph).expand(bo);
    List<Iterable<String>> types = new ArrayList<>();
    for (BusinessObject end : bo.getRelationShipLinker().getObject().getCandidates())
      types.add(end.getTypes());
    return types;
  }

  @Test
  public void unknownTypesAreRefused() throws Exception {
    try {
      // An unknown type on the root itself is refused by name.
      BusinessObject gadget = far("name");
      gadget.setTypes(Arrays.asList("Gadget"));
      new BoTypeExpander(hierarchy, graph).expand(gadget);
      fail();
    } catch (UnknownBusinessObjectType e) {
      assertEquals("Gadget", e.getType());
    }
    try {
      // An unknown restricted type at the far end is refused in the same way.
      new BoTypeExpander(hierarchy, graph).expand(path("Part", Edge.From, "Part Specification", Edge.To,
          (BusinessObject) far("name").withRestrictedTypes("Gadget")));
      fail();
    } catch (UnknownBusinessObjectType e) {
      assertEquals("Gadget", e.getType());
    }
  }
}
