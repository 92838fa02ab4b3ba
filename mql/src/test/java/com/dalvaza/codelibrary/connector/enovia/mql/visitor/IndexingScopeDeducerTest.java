/*
 * Checks that IndexingScopeDeducer turns a scanned, type-expanded BusinessObject path and one of
 * its fields into an IndexingScope. The scope holds a consolidated SDC field added on the far
 * type, the scanned field deleted from its own type and rebuilt by addMetas/getMetas/explore
 * rules, and the SDC relationships those rules cross. Paths are built with BoTypeExpanderTest's
 * helpers over the schema it loads. A second test plugs in JPO handlers: a program select that has
 * a handler becomes the handler's rule.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import static com.dalvaza.codelibrary.connector.enovia.mql.visitor.BoTypeExpanderTest.far;
import static com.dalvaza.codelibrary.connector.enovia.mql.visitor.BoTypeExpanderTest.graph;
import static com.dalvaza.codelibrary.connector.enovia.mql.visitor.BoTypeExpanderTest.hierarchy;
import static com.dalvaza.codelibrary.connector.enovia.mql.visitor.BoTypeExpanderTest.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvaza.codelibrary.connector.enovia.mql.MQLRelDfn;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.JPO;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker.Edge;
import com.dalvaza.sxi.config.api.jpo.JPOHandler;
import com.dalvaza.sxi.config.api.jpo.TransformContext;
import com.dalvaza.sxi.config.api.sdc.SDCObjectGraphConfig;
import com.dalvaza.sxi.config.api.sdc.metaexp.AggExp;
import com.dalvaza.sxi.config.api.sdc.metaexp.Explore;
import com.dalvaza.sxi.config.api.sdc.metaexp.GetMetas;
import com.dalvaza.sxi.config.api.xml.Field;
import com.dalvaza.sxi.config.api.xml.ObjectTypeFields;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.junit.BeforeClass;
import org.junit.Test;

public class IndexingScopeDeducerTest {
  /**
   * Every deducer here uses this context: sdc_ is put before a select to name the consolidated
   * field (attribute[Scale] gives sdc_attribute[Scale]), physicalid is the select on each end in
   * the expected MQLRelDfn values, and Arc names the generic arcs that the rules start with.
   */
  private static final TransformContext context =
      new TransformContext(new SDCObjectGraphConfig("sdc_", "physicalid", "Arc"));

  @BeforeClass
  public static void loadSchema() throws Exception {
    // expanded() passes BoTypeExpanderTest's hierarchy and graph to BoTypeExpander, so that
    // class's schema is loaded once before any test here.
    BoTypeExpanderTest.loadSchema();
  }

  /**
   * Builds an object of the given type through BoTypeExpanderTest.path, linked by edge and then
   * farEdge to a far object that selects select, and lets BoTypeExpander fill in its types in
   * place; the rules asserted below show relationships it resolved, such as Part Drawing.
   */
  private static BusinessObject expanded(String type, Edge edge, Edge farEdge, String select) throws Exception {
    BusinessObject bo = path(type, edge, null, farEdge, far(select));
    new BoTypeExpander(hierarchy, graph).expand(bo);
    return bo;
  }

  /**
   * Writes each aggregation rule for the type on its own line, in the order the scope yields them,
   * so the string asserts below also fix that order.
   */
  private static String rules(IndexingScope scope, String type) {
    StringBuilder text = new StringBuilder();
    for (AggExp rule : scope.getBusinessObjectFields().get(type).aggregationRules)
      text.append(rule).append('\n');
    return text.toString();
  }

  @Test
  public void scannedPathGivesTheFieldsRulesAndSdcRelationships() throws Exception {
    IndexingScopeDeducer deducer = new IndexingScopeDeducer(context);
    // Part's field scale is read from attribute[Scale] across the relationship, so it is deleted
    // from Part, added as sdc_attribute[Scale] on Drawing, and rebuilt on Part by one rule that
    // goes back over the generic from arc and then over to_[Part Drawing].
    deducer.scan(expanded("Part", Edge.From, Edge.To, "attribute[Scale]"), "Part", "scale", "attribute[Scale]");
    IndexingScope scope = deducer.getIndexingScope();

    assertEquals(Collections.singleton(new IndexingScope.Field("sdc_attribute[Scale]", "attribute[Scale]")),
        scope.getBusinessObjectFields().get("Drawing").additions);

    assertEquals(Collections.singleton(new IndexingScope.FieldChange("Part", "scale", "attribute[Scale]")),
        scope.getBusinessObjectFields().get("Part").getDeletions());
    assertEquals("addMetas(scale, getMetas(sdc_attribute[Scale], explore(-from_[Arc].to_[Part Drawing])))\n",
        rules(scope, "Part"));
    // The relationship is kept as an SDC relationship with one definition per end, each selecting
    // physicalid on that end.
    assertEquals(new HashSet<>(Arrays.asList(
        new MQLRelDfn("Part Drawing", "from.physicalid", MQLRelDfn.Direction.FROM),
        new MQLRelDfn("Part Drawing", "to.physicalid", MQLRelDfn.Direction.TO))), scope.sdcRels.get("Part Drawing"));
    assertEquals(Collections.singleton("Part Drawing"), scope.getRelationshipsFields().keySet());

    // From the to end, the previous link is followed backwards too.
    deducer = new IndexingScopeDeducer(context);
    // This overload takes a Field instead of a name and a select, so the field's additional
    // attributes reach the added field.
    deducer.scan(expanded("Drawing", Edge.To, Edge.From, "attribute[Weight]"), "Drawing", new TestField("weight", "attribute[Weight]"));
    // The field's own attributes go with the added field, all but its key.
    Map<String, String> attributes = new HashMap<>();
    for (Entry<String, String> e : deducer.getIndexingScope().getBusinessObjectFields().get("Part").additions.iterator().next().getAdditionalAttributes())
      attributes.put(e.getKey(), e.getValue());
    Map<String, String> expected = new HashMap<>();
    expected.put("onlyForSDC", "true");
    // cs:1 is what the deducer puts in place of TestField's own key, mine.
    expected.put("key", "cs:1");
    expected.put("facet", "yes");
    assertEquals(expected, attributes);
    // Expanding from Drawing gives two relationships, Part Drawing and Part Specification, so
    // there is one rule for each, in that order.
    assertEquals("addMetas(weight, getMetas(sdc_attribute[Weight], explore(-to_[Arc].from_[Part Drawing])))\n"
        + "addMetas(weight, getMetas(sdc_attribute[Weight], explore(-to_[Arc].from_[Part Specification])))\n",
        rules(deducer.getIndexingScope(), "Drawing"));

    // A later relationship taken either way adds two paths, each appended to the path already there.
    BusinessObject drawing = BoTypeExpanderTest.throughAnyEbom();
    new BoTypeExpander(hierarchy, graph).expand(drawing);
    deducer = new IndexingScopeDeducer(context);
    deducer.scan(drawing, "Drawing", "weight", "attribute[Weight]");
    // Two first hops times two EBOM directions give four rules, grouped by first hop.
    assertEquals("addMetas(weight, getMetas(sdc_attribute[Weight], explore(-to_[Arc].from_[Part Drawing].-from_[EBOM].to_[EBOM])))\n"
        + "addMetas(weight, getMetas(sdc_attribute[Weight], explore(-to_[Arc].from_[Part Drawing].-to_[EBOM].to_[EBOM])))\n"
        + "addMetas(weight, getMetas(sdc_attribute[Weight], explore(-to_[Arc].from_[Part Specification].-from_[EBOM].to_[EBOM])))\n"
        + "addMetas(weight, getMetas(sdc_attribute[Weight], explore(-to_[Arc].from_[Part Specification].-to_[EBOM].to_[EBOM])))\n",
        rules(deducer.getIndexingScope(), "Drawing"));
  }

  @Test
  public void jpoWithAHandlerIsReplacedByItsRule() throws Exception {
    // Builds getMetas on the consolidated name of the handler's first argument (weight gives
    // sdc_weight) and walks EBOM backwards.
    JPOHandler weights = (transformContext, arguments) ->
        new GetMetas(transformContext.getSDCPathMapper().consolidatedAttributePrefix() + arguments.get(0), new Explore("-from_[EBOM]"));
    Map<String, Map<String, JPOHandler>> handlers = new HashMap<>();
    handlers.put("emxPart", Collections.singletonMap("getTotalWeight", weights));
    // The second argument maps a field name to its meta name, as meta_total_weight in the rule
    // shows; handlers are looked up by JPO program and then by method.
    IndexingScopeDeducer deducer = new IndexingScopeDeducer(context, name -> "meta_" + name, handlers);

    BusinessObject assembly = new BusinessObject(new JPO("emxPart", "getTotalWeight", Arrays.asList("weight")));
    assembly.setTypes(Arrays.asList("Assembly"));
    deducer.scan(assembly, "Assembly", new TestField("total_weight", "program[emxPart:getTotalWeight weight]"));
    IndexingScope scope = deducer.getIndexingScope();
    assertEquals("addMetas(meta_total_weight, getMetas(sdc_weight, explore(-from_[EBOM])))\n", rules(scope, "Assembly"));
    assertEquals(Collections.singleton(new IndexingScope.FieldChange("Assembly", "total_weight", "program[emxPart:getTotalWeight weight]")),
        scope.getBusinessObjectFields().get("Assembly").getDeletions());

    // A method without a handler changes nothing.
    BusinessObject part = new BusinessObject(new JPO("emxPart", "getWeight", Arrays.asList("weight")));
    part.setTypes(Arrays.asList("Part"));
    deducer.scan(part, "Part", new TestField("weight", "program[emxPart:getWeight weight]"));
    // scope was fetched before this scan; it has no Part entry because nothing was recorded for a
    // method without a handler.
    assertNull(scope.getBusinessObjectFields().get("Part"));
  }

  /**
   * Field with a fixed key and facet attribute, no extra elements and no top object, for the scans
   * that take a Field.
   */
  private static class TestField implements Field {
    TestField(String name, String selectable) {
      this.name = name;
      this.selectable = selectable;
    }

    public String getName() {
      return name;
    }

    public String getSelectable() {
      return selectable;
    }

    public Iterable<Entry<String, String>> getAdditionalAttributes() {
      return Arrays.<Entry<String, String>>asList(new SimpleEntry<>("key", "mine"), new SimpleEntry<>("facet", "yes"));
    }

    public Iterable<Entry<String, List<Entry<String, String>>>> getAdditionalElements() {
      return Collections.emptyList();
    }

    public ObjectTypeFields getTopObject() {
      return null;
    }

    private final String name;
    private final String selectable;
  }
}
