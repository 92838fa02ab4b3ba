/*
 * Checks IndexingScope.compile against a type hierarchy: changes on a registered type are copied
 * down to its subtypes when one of them is in scope, and getOriginBO traces each copy back to the
 * type it came from.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.codelibrary.connector.enovia.ExportClassHierarchy.TypeHierarchy;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class IndexingScopeTest {
  private static final IndexingScope.Field TITLE = new IndexingScope.Field("sdc_attribute[Title]", "attribute[Title]");

  @BeforeClass
  public static void loadSchema() throws Exception {
    BoTypeExpanderTest.loadSchema();
  }

  /**
   * Registers one BusinessObject that carries all the given types, so each of them is in scope.
   */
  private static IndexingScope scope(String... types) {
    IndexingScope scope = new IndexingScope();
    BusinessObject bo = new BusinessObject();
    bo.setTypes(Arrays.asList(types));
    scope.registerObjectForIndexing(bo);
    return scope;
  }

  @Test
  public void compilePushesChangesDownToSubtypesWhenOneIsInScope() {
    IndexingScope scope = scope("Document", "CAD Drawing", "Part", "all");
    scope.getBusinessObjectFields().get("Document").additions.add(TITLE);
    Map<String, IndexingScope.FieldChanges> bo = scope.compile(BoTypeExpanderTest.hierarchy).getBusinessObjectFields();

    // CAD Drawing lies below Document in scope, so Document stops indexing child types and its
    // Title addition reaches Drawing, CAD Drawing and Specification; CAD Drawing and Part have
    // nothing in scope below them, so they keep indexChildTypes, and Assembly gets no entry.
    assertFalse(bo.get("Document").indexChildTypes);
    for (String sub : Arrays.asList("Drawing", "CAD Drawing", "Specification"))
      assertEquals(sub, Collections.singleton(TITLE), bo.get(sub).additions);
    assertFalse(bo.get("Drawing").indexChildTypes);
    assertTrue(bo.get("CAD Drawing").indexChildTypes);
    assertTrue(bo.get("Part").indexChildTypes);
    assertNull(bo.get("Assembly"));
    assertEquals("Document", scope.getOriginBO("Specification"));
    assertEquals("CAD Drawing", scope.getOriginBO("CAD Drawing"));
  }

  private static TypeHierarchy type(String... subs) {
    TypeHierarchy th = new TypeHierarchy();
    th.subs.addAll(Arrays.asList(subs));
    return th;
  }

  @Test
  public void originFollowsTheChainOfCopies() {
    Map<String, TypeHierarchy> h = new HashMap<>();
    h.put("A", type("B"));
    h.put("B", type("C"));
    h.put("C", type("D"));
    h.put("D", type());
    // Only A and D are registered, so B and C are copies: C's origin is B, the type it was copied
    // from, while getOriginBO climbs on to A.
    IndexingScope scope = scope("A", "D").compile(h);
    assertEquals("B", scope.getBusinessObjectFields().get("C").origin);
    assertEquals("A", scope.getOriginBO("C"));
    assertEquals("D", scope.getOriginBO("D"));
  }
}
