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
    graph = new RelationshipsGraph(safe).withAttributes().withBOHierarchy(hierarchy);
  }

  /** A type, linked on the given edge by a relationship (untyped when null) to a far end tested on a select. */
  static BusinessObject path(String type, Edge edge, String relType, Edge farEdge, BusinessObject far) {
    Relationship rel = relType == null ? new Relationship((Attribute) null) : new Relationship(Arrays.asList(relType));
    BusinessObject bo = new BusinessObject(new LeftLink(edge, rel));
    bo.setTypes(Arrays.asList(type));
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
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(part));
    Map<String, List<String>> expected = new HashMap<>();
    expected.put("Part Specification", Arrays.asList("Document"));
    expected.put("Part Drawing", Arrays.asList("Drawing"));
    assertEquals(expected, candidates(part));

    // Seen from its to end, through the relationships of its parent type too.
    BusinessObject drawing = path("Drawing", Edge.To, null, Edge.From, far("attribute[Weight]"));
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(drawing));
    expected.clear();
    expected.put("Part Specification", Arrays.asList("Part"));
    expected.put("Part Drawing", Arrays.asList("Part"));
    assertEquals(expected, candidates(drawing));
  }

  @Test
  public void endTypesWithoutTheAttributeAreDropped() throws Exception {
    BusinessObject part = path("Part", Edge.From, null, Edge.To, far("attribute[Scale]"));
    assertTrue(new BoTypeExpander(hierarchy, graph).expand(part));
    assertEquals(Collections.singleton("Part Drawing"), candidates(part).keySet());

    BusinessObject none = path("Part", Edge.From, null, Edge.To, far("attribute[Role]"));
    assertFalse(new BoTypeExpander(hierarchy, graph).expand(none));
    assertFalse(none.getCandidates().iterator().hasNext());
  }

  @Test
  public void typedRelationshipChecksItsEndsAndNarrowsToARestrictedType() throws Exception {
    BusinessObject part = path("Part", Edge.From, "Part Specification", Edge.To,
        (BusinessObject) far("name").withRestrictedTypes("CAD Drawing"));
    new BoTypeExpander(hierarchy, graph).expand(part);
    List<BusinessObject> ends = part.getRelationShipLinker().getObject().getCandidates();
    assertEquals(1, ends.size());
    assertEquals(Arrays.asList("CAD Drawing"), ends.get(0).getTypes());

    try {
      new BoTypeExpander(hierarchy, graph).expand(path("Person", Edge.From, "Part Specification", Edge.To, far("name")));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Invalid ancestor business object: expecting either Part but got 'Person'", e.getMessage());
    }
  }

  @Test
  public void unknownTypesAreRefused() throws Exception {
    try {
      BusinessObject gadget = far("name");
      gadget.setTypes(Arrays.asList("Gadget"));
      new BoTypeExpander(hierarchy, graph).expand(gadget);
      fail();
    } catch (UnknownBusinessObjectType e) {
      assertEquals("Gadget", e.getType());
    }
    try {
      new BoTypeExpander(hierarchy, graph).expand(path("Part", Edge.From, "Part Specification", Edge.To,
          (BusinessObject) far("name").withRestrictedTypes("Gadget")));
      fail();
    } catch (UnknownBusinessObjectType e) {
      assertEquals("Gadget", e.getType());
    }
  }
}
