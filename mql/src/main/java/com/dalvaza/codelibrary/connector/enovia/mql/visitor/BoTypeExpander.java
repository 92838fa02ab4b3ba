/*
 * Narrows the business object and relationship types in a parsed MQL query tree against a schema.
 * It prunes types that cannot match and records candidate links for relationships written without
 * a type. expand starts the walk at a root node and returns the shared sounds flag. Each check
 * overwrites that flag with its own verdict, and the caller reads it right after the nested call
 * that set it. visitBusinessObject builds trial relationships for untyped links, visitRelationship
 * explores each relationship type's endpoint types, and sounds(bo) visits each candidate endpoint
 * again, so the walk recurses down the query chain.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.dalvaza.codelibrary.connector.enovia.ExportClassHierarchy;
import com.dalvaza.codelibrary.connector.enovia.RelationshipsGraph;
import com.dalvaza.codelibrary.connector.enovia.UnknownBusinessObjectType;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Attribute;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.EnoviaObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.LeftLink;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** Visitor used to expand generic types of business objects when it is possible. */
public class BoTypeExpander extends DefaultVisitor {

  /**
   * Keyed by business type name; gives subs for subTypes and tops for isA. A missing key makes isA
   * fail its null check and makes subTypes throw UnknownBusinessObjectType.
   */
  private final Map<String, ExportClassHierarchy.TypeHierarchy> typeHierarchy;
  /**
   * Schema source for business types, with their from and to relationships and super type, and for
   * relationship definitions, with the types allowed on their from and to sides.
   */
  private final RelationshipsGraph relationshipsGraph;

  public BoTypeExpander(
      Map<String, ExportClassHierarchy.TypeHierarchy> typeHierarchy,
      RelationshipsGraph relationshipsGraph) {
    this.relationshipsGraph = relationshipsGraph;
    this.typeHierarchy = typeHierarchy;
  }

  /**
   * Returns whatever the last check wrote into sounds; type lists and candidate sets in the tree
   * are modified in place along the way.
   */
  public boolean expand(EnoviaObject object) throws Exception {
    object.accept(this);
    return sounds;
  }

  @Override
  public void visitAttribute(Attribute e) {
    // Attributes are read from their owner by checkAttribute, so a visit that reaches one directly
    // is treated as a broken tree.
    throw new RuntimeException("Should not be there!");
  }

  /** Expand a business object route. */
  @Override
  public void visitBusinessObject(BusinessObject businessObject) throws Exception {
    // Each listed type is processed in turn; a missing type list or a null entry fails fast with
    // NullPointerException.
    for (final String boType : checkNotNull(businessObject.getTypes())) {
      checkNotNull(boType);
      RelationshipLinker rel = businessObject.getRelationShipLinker();
      if (rel != null) {
        checkNotNull(rel.getObject());
        // Only left links are expected here, matching the LeftLink instances built below.
        checkState(rel instanceof LeftLink);

        // An untyped relationship is expanded: each relationship the schema allows for boType in
        // the link's direction, including those inherited from super types, becomes a typed trial
        // link.
        if (rel.getObject().getTypes() == null) {

          for (RelationshipsGraph.Rel possibleRelation : getPossibleRelationships(boType, rel.kind)) {
            Relationship possibleRel =
                new Relationship(rel.getObject())
                    .setTypes(Arrays.asList(possibleRelation.name), true);

            Iterable<? extends RelationshipLinker> explorationPaths = null;

            // Any is split into a From trial and a To trial, each with its own Relationship, so
            // what is found in one direction is not recorded on the other's object.
            switch (rel.kind) {
              case From:
              case To:
                explorationPaths = Arrays.asList(new LeftLink(rel.kind, possibleRel));
                break;
              case Any:
                explorationPaths =
                  Arrays.asList(
                      new LeftLink(RelationshipLinker.Edge.From, possibleRel),
                      new LeftLink(RelationshipLinker.Edge.To, new Relationship(rel.getObject())
                          .setTypes(Arrays.asList(possibleRelation.name), true)));
                break;
              default:
                throw new IllegalArgumentException("Unexpected edge kind: " + rel.kind);
            }

            for (RelationshipLinker link : explorationPaths) {
              // A direction in which the schema does not allow boType is not explored.
              if (!Iterables.contains(getPossibleRelationships(boType, link.kind), possibleRelation)) {
                continue;
              }
              // The trial is bound to this object and visited; the visit leaves its verdict in
              // sounds, which decides whether the link is kept as a candidate.
              link.bind(businessObject);
              link.accept(this);
              if (sounds) {
                businessObject.addCandidate(link);
              }
            }

          }
          // The object sounds when at least one link was kept, whichever link was explored last.
          sounds = businessObject.getCandidates().iterator().hasNext();
        } else {
          // A typed relationship is explored as written, and its verdict stays in sounds.
          rel.accept(this);
        }
      } else if (businessObject.getJPO() != null) {
        // nothing.
      } else {
        // An object at the end of the chain with no condition is checked against the name
        // attribute, so a type survives only if its schema type has name.
        Attribute attr = businessObject.getAttribute();
        if (attr == null) {
          businessObject.setAttribute(new Attribute("name"));
        }
        // A type that cannot be resolved, or lacks the attribute, is removed, but the remaining
        // types are still tried. The object sounds if at least one type does. Only after all of
        // them is the last failure rethrown.
        Exception lastException = null;
        boolean localSounds = false;
        // An explicit iterator over the object's own list lets failing types be removed in place.
        for (Iterator<String> it = businessObject.getTypes().iterator(); it.hasNext(); ) {
          try {
            checkAttribute(businessObject, relationshipsGraph.getBusType(it.next()));
            localSounds |= sounds;
            if (!sounds) {
              it.remove();
            }
          } catch (Exception e) {
            it.remove();
            lastException = e;
          }
        }
        sounds = localSounds;
        if (lastException != null) {
          throw lastException;
        }
        // Every type was checked above, and some may have been removed from the list this loop
        // walks.
        break;
      }
    }
  }

  /** Restrain type by considering attribute condition. */
  private void checkAttribute(
      EnoviaObject eobject,
      final RelationshipsGraph.EnoviaType busType) {
    // Reports through sounds instead of a return value: true when busType has the attribute named
    // by the condition, and also true when there is no condition. A null type fails with
    // NullPointerException.
    checkNotNull(busType);
    final Attribute attr = eobject.getAttribute();
    if (attr != null) {
      String attribute = attr.getAttribute();
      sounds = busType.hasAttribute(attribute);
    } else {
      // sounds by default.
      sounds = true;
    }
  }

  /** This method returns true if the requested bo can expand to something significant. */
  private boolean sounds(BusinessObject bo) throws Exception {
    // Without a further link, each type is tested against the attribute, which must be set. With a
    // link, each type accepted by allowBusinessObject triggers a full visit of bo. Types that fail
    // are removed. The result, also stored in sounds, is true when any type passed. Types rejected
    // by allowBusinessObject stay in the list and do not affect the result.
    boolean localSounds = false;
    checkNotNull(bo.getTypes());
    if (bo.getRelationShipLinker() == null) {
      checkNotNull(bo.getAttribute());
      for (Iterator<String> it = bo.getTypes().iterator(); it.hasNext(); ) {
        sounds = true;
        checkAttribute(bo, relationshipsGraph.getBusType(it.next()));
        localSounds |= sounds;
        if (!sounds) {
          it.remove();
        }
      }
    } else {
      for (Iterator<String> it = bo.getTypes().iterator(); it.hasNext(); ) {
        if (allowBusinessObject(bo.getRelationShipLinker(), it.next())) {
          // Set beforehand because a branch of the visit can leave sounds untouched, such as an
          // object with a JPO, and then the type counts as sounding.
          sounds = true;
          bo.accept(this);
          localSounds |= sounds;
          if (!sounds) {
            it.remove();
          }
        }
      }
    }
    sounds = localSounds;
    return sounds;
  }

  /**
   * Tells whether boType, or any type below it, can sit on the linker's side of at least one of
   * the relationship's types. An untyped relationship accepts anything. Example: the From side
   * lists P, boType Q is not P and has no P in its tops, but Q's subtype R has P in its tops, so
   * the breadth-first walk reaches R and returns true.
   */
  private boolean allowBusinessObject(RelationshipLinker linker, String boType) throws Exception {
    checkNotNull(linker);
    checkNotNull(boType);
    Relationship rel = linker.getObject();
    checkNotNull(rel);
    if (rel.getTypes() == null) {
      return true;
    } else {
      for (String relType : rel.getTypes()) {
        RelationshipsGraph.Rel relInfo = getLinkInfo(relType);
        checkNotNull(relInfo);
        // BFS on the type
        Iterable<RelationshipsGraph.BO> allowedTypes = null;
        switch (linker.kind) {
          case From:
            allowedTypes = relInfo.from.types;
            break;
          case To:
            allowedTypes = relInfo.to.types;
            break;
          case Any:
            allowedTypes = Iterables.concat(relInfo.from.types, relInfo.to.types);
            break;
          default:
            throw new IllegalArgumentException("Unknown link type: " + linker.kind);
        }
        Queue<String> candidates = new LinkedList<String>();
        // Holds types already dequeued, so the downward walk does not loop back onto them.
        Set<String> seen = new HashSet<String>();
        candidates.add(boType);
        while (candidates.size() > 0) {
          String candidate = candidates.remove();
          seen.add(candidate);
          for (RelationshipsGraph.BO t : allowedTypes) {
            if (isA(candidate, t.name)) {
              return true;
            }
            // Go down the pyramid
            for (String st : subTypes(candidate)) {
              if (!seen.contains(st)) {
                candidates.add(st);
              }
            }
          }
        }
      }
      // Reached only when no relationship type accepts boType or any type reached below it.
      return false;
    }
  }

  /**
   * Returns the hierarchy's subs for the type; an unknown type throws UnknownBusinessObjectType
   * instead of giving an empty result.
   */
  private Collection<String> subTypes(String type) throws UnknownBusinessObjectType {
    ExportClassHierarchy.TypeHierarchy th = typeHierarchy.get(type);
    if (th == null) {
      throw new UnknownBusinessObjectType(type);
    }
    return th.subs;
  }

  private boolean businessTypeExists(String type) {
    return typeHierarchy.get(type) != null;
  }

  /**
   * True when type equals topType or topType is listed in type's tops. The test is one-way, so
   * isA(B, A) can be false while isA(A, B) is true. Type must be in the map even when it equals
   * topType, because the null check runs first.
   */
  private boolean isA(String type, String topType) {
    ExportClassHierarchy.TypeHierarchy th = typeHierarchy.get(type);
    checkNotNull(th);
    if (type.equals(topType)) {
      return true;
    } else {
      for (String t : th.tops) {
        if (t.equals(topType)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when an endpoint entry is the wildcard name all, or when one of bo's types and the entry
   * are related by isA in either direction. A null endpoint list gives false.
   */
  private boolean isBOCandidateForConnection(
      EnoviaObject bo,
      Iterable<RelationshipsGraph.BO> candidates) {
    boolean validType = false;
    if (candidates != null) {
      for (RelationshipsGraph.BO t : candidates) {
        if (t.name.equals("all")) {
          validType = true;
          break;
        }
        for (String type : bo.getTypes()) {
          if (isA(type, t.name) || isA(t.name, type)) {
            validType = true;
            break;
          }
        }
      }
    }
    return validType;
  }

  /**
   * Checks the object to the left of the relationship against the side named by the left
   * connection type. For Any, the type is narrowed to From or To when only one side accepts the
   * ancestor, and stays Any when both do. When no side matches, it throws IllegalArgumentException
   * naming the expected and actual types.
   */
  private void checkRelationshipAncestorType(
      Relationship relationship,
      final RelationshipsGraph.Rel info) throws Exception {
    // Ancestor?
    if (relationship.getLeftConnection() != null) {
      // Is the type of the ancestor ok
      EnoviaObject ancestor = relationship.getLeftConnection();
      checkNotNull(ancestor.getTypes());
      checkState(ancestor.getTypes().iterator().hasNext(), "ancestor has no type.");
      boolean validType = false;
      // bind source
      Iterable<RelationshipsGraph.BO> types = null;
      switch (relationship.getLeftConnectionType()) {
        case From:
          types = info.from.types;
          validType = isBOCandidateForConnection(ancestor, types);
          break;
        case To:
          types = info.to.types;
          validType = isBOCandidateForConnection(ancestor, types);
          break;
        case Any:
          types = Iterables.concat(info.from.types, info.to.types);
          if (isBOCandidateForConnection(ancestor, info.from.types)) {
            validType = true;
            if (!isBOCandidateForConnection(ancestor, info.to.types)) {
              relationship.setLeftConnectionType(RelationshipLinker.Edge.From);
            }
          } else if (isBOCandidateForConnection(ancestor, info.to.types)) {
            validType = true;
            relationship.setLeftConnectionType(RelationshipLinker.Edge.To);
          }
          break;
        default:
          throw new IllegalArgumentException("Unknown edge direction: " + relationship.getLeftConnectionType());
      }
      if (!validType) {
        throw new IllegalArgumentException(
            "Invalid ancestor business object: expecting either " +
                StringUtils.join(types.iterator(), ", ") +
                " but got '" +
                StringUtils.join(ancestor.getTypes().iterator(), ",") +
                '\'');
      }
    }
  }

  @Override
  public void visitRelationship(Relationship relationship) throws Exception {
    checkNotNull(relationship);
    // getLinkInfo throws for an unknown type. After the loop, sounds holds whatever the last
    // type's exploration wrote.
    for (String type : relationship.getTypes()) {
      exploreRelationPossibilities(relationship, getLinkInfo(type));
    }
  }

  /**
   * Gathers the relationships of the business type and of each super type, following getSuper
   * until null. The set removes duplicates inherited at several levels. The edge picks the from
   * list, the to list, or both.
   */
  private Iterable<? extends RelationshipsGraph.Rel> getPossibleRelationships(
      String boTypeName,
      RelationshipLinker.Edge edge) throws UnknownBusinessObjectType {
    checkNotNull(boTypeName);
    Set<RelationshipsGraph.Rel> relations = new HashSet<RelationshipsGraph.Rel>();
    for (RelationshipsGraph.BO type = relationshipsGraph.getBusType(boTypeName); type != null; type = (RelationshipsGraph.BO) type.getSuper()) {
      switch (edge) {
        case From:
          relations.addAll(type.from);
          break;
        case To:
          relations.addAll(type.to);
          break;
        case Any:
          relations.addAll(type.from);
          relations.addAll(type.to);
          break;
        default:
          throw new IllegalArgumentException("Unknown edge type: " + edge);
      }
    }
    return relations;
  }

  /**
   * Tries each business type on the relationship's to side as the object to its right, narrowed by
   * restricted types as described below. Each candidate that sounds is added together with the
   * hierarchy entry of its chosen type.
   */
  private void exploreToRelationship(
      final Relationship relationship,
      RelationshipsGraph.Rel info) throws Exception {
    for (RelationshipsGraph.BO type : info.to.types) {
      String typeName = type.name;
      String[] restrictedTypes = relationship.getRightConnection().restrictedTypes;
      if (restrictedTypes != null) {
        int unrelated = 0;
        for (String restrictedType : restrictedTypes) {
          // An unknown restricted type aborts the exploration. A restricted type below the
          // endpoint type replaces it, so the candidate is built with the narrower type. An
          // endpoint type that no restricted type is related to is skipped.
          if (!businessTypeExists(restrictedType)) {
            throw new UnknownBusinessObjectType(restrictedType);
          } else if (isA(restrictedType, type.name)) {
            typeName = restrictedType;
          } else if (!isA(type.name, restrictedType)) {
            ++unrelated;
          }
        }
        // Skipped only when every restricted type is unrelated. Example: with restricted {S, U},
        // where S has the endpoint type P in its tops and U is related to P in neither direction,
        // unrelated is 1 of 2, so P is kept and built as S.
        if (unrelated == restrictedTypes.length) {
          continue;
        }
      }
      BusinessObject b = new BusinessObject((BusinessObject) relationship.getRightConnection(), typeName);
      sounds = false;
      // sounds(b) both tests the candidate and prunes its type list before it is recorded.
      if (sounds(b)) {
        relationship.addCandidate(b, typeHierarchy.get(typeName));
      }
    }
  }

  /**
   * Same procedure as exploreToRelationship, applied to the business types on the relationship's
   * from side.
   */
  private void exploreFromRelationship(
      final Relationship relationship,
      RelationshipsGraph.Rel info) throws Exception {
    for (RelationshipsGraph.BO type : info.from.types) {
      //  Do we have a restricted type name?
      String typeName = type.name;
      String[] restrictedTypes = relationship.getRightConnection().restrictedTypes;
      if (restrictedTypes != null) {
        int unrelated = 0;
        for (String restrictedType : restrictedTypes) {
          if (!businessTypeExists(restrictedType)) {
            throw new UnknownBusinessObjectType(restrictedType);
          } else if (isA(restrictedType, type.name)) {
            typeName = restrictedType;
          } else if (!isA(type.name, restrictedType)) {
            ++unrelated;
          }
        }
        if (unrelated == restrictedTypes.length) {
          continue;
        }
      }
      BusinessObject b = new BusinessObject((BusinessObject) relationship.getRightConnection(), typeName);
      sounds = false;
      if (sounds(b)) {
        relationship.addCandidate(b, typeHierarchy.get(typeName));
      }
    }
  }

  /**
   * The ancestor check may throw or narrow the left connection type. A condition on the
   * relationship is tested against the relationship's own schema entry and ends the exploration. A
   * JPO also ends it and leaves sounds unchanged.
   */
  private void exploreRelationPossibilities(
      final Relationship relationship,
      RelationshipsGraph.Rel info) throws Exception {
    // Do we have an ancestor, thus restrict its type?
    checkRelationshipAncestorType(relationship, info);
    // Do we have a condition
    if (relationship.getAttribute() != null) {
      checkAttribute(relationship, info);
      return;
    } else if (relationship.getJPO() != null) {
      return;
    }
    checkNotNull(relationship.getRightConnection());
    // To explores only the to side and From only the from side; Any explores the to side and then
    // falls through into the from side.
    switch (relationship.getRightConnectionType()) {
      case To:
      case Any:
        exploreToRelationship(relationship, info);
        if (relationship.getRightConnectionType() == RelationshipLinker.Edge.To) {
          break;
        }
      case From:
        exploreFromRelationship(relationship, info);
        break;
      default:
        throw new IllegalArgumentException("Unexpected edge kind: " + relationship.getRightConnectionType());
    }

    // The candidate set belongs to the relationship and grows across its types, so this turns true
    // once any type has produced a candidate.
    sounds = relationship.getCandidates().size() != 0;
  }

  // ~ Getters ----------------------------------------------------------------

  private RelationshipsGraph.Rel getLinkInfo(String relationshipType) throws Exception {
    // An unknown relationship name is reported as an unchecked exception rather than returned as
    // null.
    checkNotNull(relationshipType);
    RelationshipsGraph.Rel result = relationshipsGraph.getRelationship(relationshipType);
    if (result == null) {
      throw new RuntimeException("Unknown relationship named " + relationshipType);
    }
    return result;
  }

  // ~ Instance fields --------------------------------------------------------

  private boolean sounds = true;
}
