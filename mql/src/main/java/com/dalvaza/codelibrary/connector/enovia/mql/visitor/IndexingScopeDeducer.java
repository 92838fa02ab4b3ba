package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import com.dalvaza.codelibrary.connector.enovia.mql.MQLRelDfn;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Attribute;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.EnoviaObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.JPO;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker;
import com.dalvaza.sxi.config.api.jpo.JPOHandler;
import com.dalvaza.sxi.config.api.jpo.TransformContext;
import com.dalvaza.sxi.config.api.sdc.SDCObjectGraphConfig;
import com.dalvaza.sxi.config.api.sdc.metaexp.AddMetas;
import com.dalvaza.sxi.config.api.sdc.metaexp.AggExp;
import com.dalvaza.sxi.config.api.sdc.metaexp.Explore;
import com.dalvaza.sxi.config.api.sdc.metaexp.GetMetas;
import com.dalvaza.sxi.config.api.xml.Field;
import com.dalvaza.sxi.config.api.xml.ObjectTypeFields;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Computes metadata expressions logic for a path in <code>EnoviaObject</code> tree.
 *
 */
public class IndexingScopeDeducer extends DefaultVisitor {
  public IndexingScopeDeducer(
      TransformContext context,
      Function<String, String> metaRenamer,
      Map<String, Map<String, JPOHandler>> jpoHandler) {
    this.consolidation = context.getSDCPathMapper();
    this.context = context;
    this.metaRenamer = metaRenamer;
    this.jpoHandler = jpoHandler;
  }

  /**
   * Identity renaming and no JPO handlers, so handleJPO never changes the scope.
   */
  public IndexingScopeDeducer(TransformContext context) {
    this(context, Functions.<String>identity(), Maps.<String, Map<String, JPOHandler>>newHashMap());
  }

  /**
   * 
   * Scans object for a field made from a field name and a selectable.
   * @param object
   * @param objectTypeFields
   * @param fieldName
   * @param selectable
   */
  public void scan(EnoviaObject object,
      String objectTypeFields,
      final String fieldName,
      final String selectable) throws Exception {
    scan(object, objectTypeFields, new Field() {

      @Override
      public Iterable<Entry<String, List<Entry<String, String>>>> getAdditionalElements() {
        return Collections.emptyList();
      }

      @Override
      public Iterable<Entry<String,String>> getAdditionalAttributes() {
        return Collections.emptyList();
      }

      @Override
      public ObjectTypeFields getTopObject() {
        throw new UnsupportedOperationException();
      }

      @Override
      public String getName() {
        return fieldName;
      }

      @Override
      public String getSelectable() {
        return selectable;
      }
    });
  }

  /**
   * srcObjectType and sdcPaths stay set after return. Only field and srcObjectTypeFields are
   * cleared.
   */
  public synchronized void scan(EnoviaObject object, String objectTypeFields, Field field)
      throws Exception {
    Preconditions.checkNotNull(object);
    Preconditions.checkNotNull(objectTypeFields);
    Preconditions.checkNotNull(field);
    try {
      this.field = field;
      this.srcObjectType = object;
      this.srcObjectTypeFields = objectTypeFields;
      this.sdcPaths = new ArrayList<>();
      object.accept(this);
    } finally {
      this.field = null;
      this.srcObjectTypeFields = null;
    }
  }

  public IndexingScope getIndexingScope() {
    return indexingScope;
  }

  /**
   * The order matters. Left-link paths and candidate paths must be built and committed by
   * appendPaths before addMQLStatementForAttribute reads sdcPaths, and the candidates are visited
   * last.
   */
  @Override
  public void visitRelationship(Relationship rel)
      throws Exception {
    if (rel.getJPO() != null) {
      handleJPO(rel.getJPO());
    } else {
      // If a "from_" or a "to_[Rel]" is defined, then there is a bi-directionnal SDC
      // relationship between BOs
      if (rel.getLeftConnection() != null)
        addSDCRelForPreviousLink(rel, rel.getLeftConnectionType());
      // The candidates cannot be explored before putting the relationships in the indexing
      // scope
      addSDCRelFromCandidates(rel);
      appendPaths();
      addMQLStatementForAttribute(rel, indexingScope.relFields);
      for (BusinessObject bo : rel.getCandidates()) {
        bo.accept(this);
      }
    }
  }

  /**
   * Append the temporary path build by addSDCRelFromCandidates(...) to the list of usable paths.
   */
  private void appendPaths() {
    if (this.sdcPaths.size() == 0)
      for (Collection<String> paths : this.localRelationshipPaths)
        this.sdcPaths.addAll(paths);
    else {
      // Each local path is appended to each path already there: [p] with [a, b] gives [p.a, p.b].
      List<String> currentPaths = new ArrayList<>(sdcPaths);
      sdcPaths.clear();
      for (Collection<String> localPaths : this.localRelationshipPaths) {
        for (String localPath : localPaths) {
          for (String path : currentPaths) {
            sdcPaths.add(path + '.' + localPath);
          }
        }
      }
    }
    this.localRelationshipPaths.clear();
  }

  private void handleJPO(JPO jpo)
      throws Exception {
    Map<String, JPOHandler> jpoClass = this.jpoHandler.get(jpo.getClazz());
    // Acts only when both the JPO class and its method have a handler. The source field is then
    // replaced by an AddMetas rule under the renamed field name.
    if (jpoClass != null) {
      JPOHandler handler = jpoClass.get(jpo.getMethod());
      if (handler != null) {
        // The value of the field should no longer been taken into account, it's aggregated
        indexingScope.removeField(srcObjectType, srcObjectTypeFields, field);
        // add the reverse rule to get the value of the field
        AggExp rule =
            new AddMetas(metaRenamer.apply(field.getName()), handler.parse(
                context,
                jpo.getArguments()));
        indexingScope.addAggregationRule(srcObjectType, rule);
      }
    }
  }

  /**
   * When an attribute is found, an additional MQL statement is added to retrieve the value of this
   * attribute
   * 
   * @param bo
   *          The BO to analyse
   */
  @Override
  public void visitBusinessObject(BusinessObject bo)
      throws Exception {
    Attribute attr = bo.getAttribute();
    // An attribute takes precedence over a JPO. Only a BO with neither is registered as a bare
    // type.
    if (attr != null)
      addMQLStatementForAttribute(bo, indexingScope.getBusinessObjectFields());
    else if (bo.getJPO() != null) handleJPO(bo.getJPO());
    else {
      // Declare the type in order to retrieve its sub-objects.
      indexingScope.registerObjectForIndexing(bo);
    }
    boolean hasCandidate = false;
    // Snapshot restored after each candidate so sibling branches start from the same path prefix
    // instead of extending each other.
    ArrayList<String> currentPath = new ArrayList<>(sdcPaths);
    for (RelationshipLinker rel : bo.getCandidates()) {
      hasCandidate = true;
      rel.accept(this);
      sdcPaths = new ArrayList<>(currentPath);
    }
    // The relationship linker is followed only when the BO has no candidates.
    if (!hasCandidate) {
      RelationshipLinker rel = bo.getRelationShipLinker();
      if (rel != null) rel.accept(this);
    }
  }

  /**
   * Add an additional MQL statement to get the value of the enovia variable
   * [${OBJECTTYPE}.attribute[<attribute_name>]
   * 
   * Plus, it removes the highlighted field from the mask and build the corresponding aggregation
   * rule (eg: ${REL}.attribute[]).
   */
  private void addMQLStatementForAttribute(
      EnoviaObject object,
      Map<String, IndexingScope.FieldChanges> allChanges) {
    Preconditions.checkNotNull(object);
    Preconditions.checkNotNull(allChanges);
    Attribute attr = object.getAttribute();
    for (String objectType : object.getTypes()) {
      IndexingScope.FieldChanges fields = allChanges.get(objectType);
      if (fields == null) {
        fields = new IndexingScope.FieldChanges();
        allChanges.put(objectType, fields);
      }

      if (attr != null) {
        String newSelectName = field.getName();
        // One addition and one reverse rule per SDC path. With no paths, nothing is added or
        // removed. The select name is the consolidated prefix followed by the attribute name, so
        // prefix P and attribute W give "PW". Equal name and select fold into one addition, though
        // each call still uses up a key id.
        for (String path : sdcPaths) {
          newSelectName = consolidation.consolidatedAttributePrefix() + attr.getAttribute();
          fields.additions.add(buildFieldToAdd(
              newSelectName,
              attr.getAttribute(),
              field.getAdditionalAttributes()));
          // We should not index index field anymore by MQL, only ${REL} reverse aggregation
          // statements
          indexingScope.removeField(srcObjectType, srcObjectTypeFields, field);
          // Reverse aggregation rule: get the attribute value by exploring the SDC path
          AggExp rule =
              new AddMetas(metaRenamer.apply(field.getName()), new GetMetas(
                  metaRenamer.apply(newSelectName),
                  new Explore(path)));
          indexingScope.addAggregationRule(srcObjectType, rule);
        }
      }
    }
  }

  private IndexingScope.Field buildFieldToAdd(String name, String selectable, Iterable<Entry<String, String>> additionalAttributes) {
    // Attributes are onlyForSDC=true, then key=cs:N with N rising by one per call from 1, so the
    // first field gets cs:1. Any caller attribute named "key" is dropped so the generated key is
    // the only one.
    int uniqueId = generatedKeyId++;
    return new IndexingScope.Field(name, selectable, Iterables.concat(Arrays.asList(onlyForSDCField,
        new Entry<String, String>() {

          @Override
          public String getKey() {
            return "key";
          }

          @Override
          public String getValue() {
            return "cs:" + uniqueId;
          }

          @Override
          public String setValue(String value) {
            throw new UnsupportedOperationException();
          }
        }), Iterables.filter(additionalAttributes, new Predicate<Entry<String,String>>() {

          @Override
          public boolean apply(Entry<String, String> input) {
            return !"key".equals(input.getKey());
          }
        })));
  }

  /**
   * Store the SDC relationship and the local path of the previous (left) link of the
   * relationship.
   * 
   * @param rel
   * @param prevDirection
   */
  private void addSDCRelForPreviousLink(
      Relationship rel,
      RelationshipLinker.Edge prevDirection) {
    Preconditions.checkNotNull(rel);
    String prevMqlStatement = null;
    for (String relType : rel.getTypes()) {
      Collection<String> path = new ArrayList<>();
      // Any falls through from the From case into To and yields both paths. Its select and its
      // recorded direction end up as the To ones.
      switch (prevDirection) {
      default:
        throw new IllegalArgumentException("Unknown kind of edge: " + prevDirection);
      case Any:
      case From:
        prevMqlStatement = "from." + consolidation.getSelectableForDocumentURI();
        if (rel.getUseGenericArcType()) path.add('-' + consolidation.getGenericFromType());
        else
          path.add('-' + consolidation.getFromType(relType));
        if (prevDirection == RelationshipLinker.Edge.From) break;
      case To:
        prevMqlStatement = "to." + consolidation.getSelectableForDocumentURI();
        if (rel.getUseGenericArcType()) path.add('-' + consolidation.getGenericToType());
        else
          path.add('-' + consolidation.getToType(relType));
        break;
      }
      // One path collection per rel type, in getTypes order. addSDCRelFromCandidates later
      // combines them by the same index.
      this.localRelationshipPaths.add(path);

      Set<MQLRelDfn> sdcRels = getSDCRelsOfRelType(relType);
      sdcRels.add(new MQLRelDfn(
          relType,
          prevMqlStatement,
          prevDirection == RelationshipLinker.Edge.From ? MQLRelDfn.Direction.FROM : MQLRelDfn.Direction.TO));
    }
  }

  /**
   * Add a new relation-path in sdcRel (temporary, until a business object is recognised) and
   * add the candidate paths to the list of possible routes. Note that localRelationship paths
   * need to be committed once a BO arrived to the extremity of the path using
   * {@link #appendPaths()}
   * @param rel
   */
  private void addSDCRelFromCandidates(Relationship rel) {
    Preconditions.checkNotNull(rel);
    MQLRelDfn.Direction rdirection = null;
    String mqlselect = null;
    if (rel.getRightConnection() == null) return;
    int i = 0;
    // If we have more than one relationship ID, we'll have to merge mulitple paths with another
    // multiple paths. To do that, we're using the localRelationshipPaths collection to check if
    // this is the first pass or not
    final boolean merge = this.localRelationshipPaths.size() != 0;
    for (String relType : rel.getTypes()) {
      Collection<String> paths = new ArrayList<>(2);
      // Note: The cases here are VOLONTARY not break; in order to process all case!!! Do not remove
      // the weird cases structure
      switch (rel.getRightConnectionType()) {
      default:
        throw new IllegalArgumentException("Unknown kind of edge: "
            + rel.getRightConnectionType());
      case Any:
      case To:
        if (rel.getRightConnection() == null) return;
        rdirection = MQLRelDfn.Direction.TO;
        mqlselect = "to." + consolidation.getSelectableForDocumentURI();
        paths.add(consolidation.getToType(relType));
        if (rel.getRightConnectionType() == RelationshipLinker.Edge.To) break;
      case From:
        if (rel.getRightConnection() == null) return;
        rdirection = MQLRelDfn.Direction.FROM;
        mqlselect = "from." + consolidation.getSelectableForDocumentURI();
        paths.add(consolidation.getFromType(relType));
      }
      if (merge) {
        Collection<String> prevPaths = this.localRelationshipPaths.get(i);
        Preconditions.checkNotNull(prevPaths);
        // Each earlier path is paired with each new one: [r] with [t, f] gives [r.t, r.f].
        if (prevPaths.size() == 0) prevPaths.addAll(paths);
        else {
          Collection<String> copy = new ArrayList<>(prevPaths);
          prevPaths.clear();
          for (String root : copy) {
            for (String leaf : paths) {
              prevPaths.add(root + '.' + leaf);
            }
          }
        }
      } else this.localRelationshipPaths.add(paths);
      Set<MQLRelDfn> sdcRels = getSDCRelsOfRelType(relType);
      sdcRels.add(new MQLRelDfn(relType, mqlselect, rdirection));
      i++;
    }
  }

  Set<MQLRelDfn> getSDCRelsOfRelType(String relationshipType) {
    Set<MQLRelDfn> sdcRels = indexingScope.sdcRels.get(relationshipType);
    if (sdcRels == null) {
      sdcRels = new HashSet<>();
      indexingScope.sdcRels.put(relationshipType, sdcRels);
    }
    return sdcRels;
  }

  private final IndexingScope indexingScope = new IndexingScope();
  private Field field;
  private EnoviaObject srcObjectType;

  /**
   * Cache that will store:
   * - Nexts paths to find the BO linked to srcObjectType (Field) from Relationship
   * - Previous node link to construct the different paths of the graph
   */
  private List<String> sdcPaths = null;
  /**
   * Temporary cache to store the series of nodes that constitutes <code>sdcPaths</code> elements.
   * In order to avoid any Cartesian explosion, a multiple-rel link in <code>Relationship</code> is
   * combined with already done work.
   */
  private final List<Collection<String>> localRelationshipPaths = new ArrayList<>();
  private String srcObjectTypeFields;
  private final SDCObjectGraphConfig consolidation;
  private final TransformContext context;
  private int generatedKeyId = 1;
  private final Function<String, String> metaRenamer;
  private final Map<String, Map<String, JPOHandler>> jpoHandler;
  /**
   * One shared, immutable entry. setValue always throws.
   */
  private final Entry<String, String> onlyForSDCField = new Entry<String, String>() {

    @Override
    public String getKey() {
      return "onlyForSDC";
    }

    @Override
    public String getValue() {
      return "true";
    }

    @Override
    public String setValue(String value) {
      throw new UnsupportedOperationException();
    }
  };
}
