/*
 * Collects, per Enovia type name, the changes to make to the MQL indexing statements: boFields and
 * relFields map a type to a FieldChanges holding fields to add, fields to remove and aggregation
 * rules, while sdcRels maps a relationship type to its MQLRelDfn entries.
 * registerObjectForIndexing, removeField and addAggregationRule fill the maps, and the public
 * relFields and sdcRels can also be written to directly. compile must then run with the type
 * hierarchy to push each business-object type's changes down to its subtypes. After that,
 * getOriginBO follows the origin links that compile leaves behind, and print dumps the whole
 * scope.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import com.dalvaza.codelibrary.connector.enovia.ExportClassHierarchy.TypeHierarchy;
import com.dalvaza.codelibrary.connector.enovia.mql.MQLRelDfn;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.EnoviaObject;
import com.dalvaza.sxi.config.api.sdc.metaexp.AggExp;
import com.google.common.base.Preconditions;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

/**
 * Defines for each BO and each rel, what are the changes to the MQL statements that must be
 * applied.
 *
 * - Field addition
 * - field deletion (for example, a field will now be aggregated using SDC)
 * - Aggregation rule addition
 *
 */
public class IndexingScope {
  /**
   * A field to add to a type's statements. Equality and hash use only name and mqlselect, so two
   * Fields that differ only in their extra attributes count as one in a HashSet, and the one added
   * first is kept.
   */
  public static class Field {

    public final String name;
    public final String mqlselect;

    /**
     * All three arguments must be non-null; Preconditions throws NullPointerException on a null.
     */
    public Field(String name, String mqlselect, Iterable<Entry<String, String>> attributes) {
      super();
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(mqlselect);
      Preconditions.checkNotNull(attributes);
      this.name = name;
      this.mqlselect = mqlselect;
      this.attributes = attributes;
    }

    public Field(String name, String mqlSelect) {
      this(name, mqlSelect, Collections.<Entry<String, String>>emptyList());
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mqlselect == null) ? 0 : mqlselect.hashCode());
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      Field other = (Field) obj;
      if (mqlselect == null) {
        if (other.mqlselect != null) return false;
      } else if (!mqlselect.equals(other.mqlselect)) return false;
      if (name == null) {
        if (other.name != null) return false;
      } else if (!name.equals(other.name)) return false;
      return true;
    }

    /**
     * Additional attributes to set in the field.
     */
    public Iterable<Entry<String, String>> getAdditionalAttributes() {
      return attributes;
    }
    private final Iterable<Entry<String, String>> attributes;
  }

  /**
   * Lists business-object types, then relationship types, then SDC relationships. Only
   * business-object entries show the subtype flag. Type order follows HashMap iteration and is
   * unspecified, while aggregation rules come out sorted by their string form.
   */
  public void print(PrintStream printer) {
    printer.println("BO");
    for (Entry<String, FieldChanges> e : boFields.entrySet()) {
      printer.println("  "
          + e.getKey()
          + (e.getValue().indexChildTypes ? " (with subtypes)" : " (without subtypes)"));
      for (Field f : e.getValue().additions) {
        printer.println("    name=\"" + f.name + "\" select=\"" + f.mqlselect + "\"");
      }
      for (FieldChange fieldName : e.getValue().deletions) {
        printer.println("    Remove: " + fieldName.name);
      }
      for (AggExp agg : e.getValue().aggregationRules) {
        printer.println("    AGG: " + agg);
      }
    }
    printer.println("Rel");
    for (Entry<String, FieldChanges> e : relFields.entrySet()) {
      printer.println("  " + e.getKey());
      for (Field f : e.getValue().additions) {
        printer.println("    name=\"" + f.name + "\" select=\"" + f.mqlselect + "\"");
      }
      for (FieldChange fieldName : e.getValue().deletions) {
        printer.println("    Remove: " + fieldName.name);
      }
      for (AggExp agg : e.getValue().aggregationRules) {
        printer.println("    AGG: " + agg);
      }
    }
    printer.println("SDC Rel");
    for (Entry<String, Set<MQLRelDfn>> e : this.sdcRels.entrySet()) {
      printer.println("  Rel: " + e.getKey());
      for (MQLRelDfn rel : e.getValue()) {
        printer.println("    "
            + ((rel.direction == MQLRelDfn.Direction.FROM) ? "from->" : "to->")
            + rel.type
            + ": "
            + rel.MQLSelect);
      }
    }
  }

  /**
   * A field to remove. Equality covers all three strings, any of which may be null, so removing
   * the same field name under two objectTypeFields values gives two distinct entries.
   */
  public static class FieldChange {
    public FieldChange(String objectTypeFields, String name, String selectable) {
      super();
      this.objectTypeFields = objectTypeFields;
      this.name = name;
      this.selectable = selectable;
    }

    public final String objectTypeFields;
    public final String name;
    public final String selectable;

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      result =
          prime * result + ((objectTypeFields == null) ? 0 : objectTypeFields.hashCode());
      result = prime * result + ((selectable == null) ? 0 : selectable.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      FieldChange other = (FieldChange) obj;
      if (name == null) {
        if (other.name != null) return false;
      } else if (!name.equals(other.name)) return false;
      if (objectTypeFields == null) {
        if (other.objectTypeFields != null) return false;
      } else if (!objectTypeFields.equals(other.objectTypeFields)) return false;
      if (selectable == null) {
        if (other.selectable != null) return false;
      } else if (!selectable.equals(other.selectable)) return false;
      return true;
    }
  }

  /**
   * The change set for one type name. merge and copy let compile spread one type's changes to its
   * subtypes.
   */
  public static class FieldChanges {
    public Set<FieldChange> getDeletions() {
      return deletions;
    }

    public final Set<Field> additions = new HashSet<>();
    private final Set<FieldChange> deletions = new HashSet<>();
    /**
     * The comparator makes the TreeSet order and deduplicate rules by toString, so two distinct
     * AggExp objects that print alike are stored once.
     */
    public final Set<AggExp> aggregationRules = new TreeSet<>(new Comparator<AggExp>() {
      @Override
      public int compare(AggExp o1, AggExp o2) {
        return o1.toString().compareTo(o2.toString());
      }
    });

    /**
     * Set to false by the compilation step for types whose subtypes are in the indexing scope.
     */
    public boolean indexChildTypes = true;
    
    /**
     * Type whose changes were copied to create this object (set only for BO)
     */
    public String origin = null; 

    /**
     * Compares only the three sets; indexChildTypes and origin play no part in equality.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      FieldChanges other = (FieldChanges) obj;
      if (additions == null) {
        if (other.additions != null) return false;
      } else if (!additions.equals(other.additions)) return false;
      if (aggregationRules == null) {
        if (other.aggregationRules != null) return false;
      } else if (!aggregationRules.equals(other.aggregationRules)) return false;
      if (deletions == null) {
        if (other.deletions != null) return false;
      } else if (!deletions.equals(other.deletions)) return false;
      return true;
    }

    /**
     * 
     * Enrich the current object with the items contained by fc.
     * 
     * @param fc
     * @return true if the current object has changed
     */
    public boolean merge(FieldChanges fc) {
      // Returns true only when at least one new item was added, and compile re-queues a subtype
      // only in that case. indexChildTypes and origin are left untouched.
      boolean hasChanged = false;
      for (Field add : fc.additions) {
        if (!additions.contains(add)) {
          additions.add(add);
          hasChanged = true;
        }
      }
      for (FieldChange del : fc.deletions) {
        if (!deletions.contains(del)) {
          deletions.add(del);
          hasChanged = true;
        }
      }
      for (AggExp agg : fc.aggregationRules) {
        if (!aggregationRules.contains(agg)) {
          aggregationRules.add(agg);
          hasChanged = true;
        }
      }
      return hasChanged;
    }

    /**
     * 
     * @return a copy of the additions and deletions of this object, with the given origin.
     * @param origin
     */
    public FieldChanges copy(String origin) {
      // Only additions, deletions and the subtype flag are carried over; aggregation rules are
      // not. The set elements are shared with this object, not cloned.
      FieldChanges cp = new FieldChanges();
      for (Field add : additions) {
        cp.additions.add(add);
      }
      for (FieldChange del : deletions) {
        cp.deletions.add(del);
      }
      cp.indexChildTypes = this.indexChildTypes;
      cp.origin = origin;
      return cp;
    }
  }

  /**
   * Worklist propagation. Example: hierarchy A→B→C with A and C in boFields. A has C below it, so
   * A.indexChildTypes becomes false and its direct sub B gets a copy with origin "A" and is
   * queued. When B is processed, C lies below it, so B's flag turns false and C merges B's
   * changes; C is queued again only if something new was added. Every key except "all" must be
   * present in typeHierarchy.
   */
  public IndexingScope compile(Map<String, TypeHierarchy> typeHierarchy) {
    Queue<String> bos = new LinkedList<>(boFields.keySet());
    while (!bos.isEmpty()) {
      String bo = bos.poll();
      // The "all" key has no hierarchy entry and is never split.
      if (bo.equals("all")) continue;
      TypeHierarchy hierarchy = typeHierarchy.get(bo);
      // A type is split only if some descendant at any depth already has an entry. Its own entry
      // is kept, but its flag is cleared.
      if (hasSubTypeInIndexingScope(hierarchy, typeHierarchy)) {
        FieldChanges bofc = boFields.get(bo);
        bofc.indexChildTypes = false;
        for (String sub : hierarchy.subs) {
          FieldChanges subfc = boFields.get(sub);
          if (subfc == null) {
            subfc = bofc.copy(bo);
            // The new subtype entry is a leaf for now and indexes its own children until it is
            // processed itself.
            subfc.indexChildTypes = true;
            boFields.put(sub, subfc);
            bos.add(sub);
          } else if (subfc.merge(bofc)) {
            bos.add(sub);
          }
        }
      }
    }
    return this;
  }

  /**
   * Depth-first search over the descendants, which stops at the first subtype found as a key in
   * boFields. Every sub name must resolve in typeHierarchy, or the recursive call receives null.
   */
  private boolean hasSubTypeInIndexingScope(
      TypeHierarchy bo,
      Map<String, TypeHierarchy> typeHierarchy) {
    boolean result = false;
    for (String sub : bo.subs) {
      if (boFields.containsKey(sub)) {
        result = true;
        break;
      }
      if (hasSubTypeInIndexingScope(typeHierarchy.get(sub), typeHierarchy)) {
        result = true;
        break;
      }
    }
    return result;
  }
  
  
  /**
   * Equality compares the three maps and relies on FieldChanges.equals for their values.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    IndexingScope other = (IndexingScope) obj;
    if (boFields == null) {
      if (other.boFields != null) return false;
    } else if (!boFields.equals(other.boFields)) return false;
    if (relFields == null) {
      if (other.relFields != null) return false;
    } else if (!relFields.equals(other.relFields)) return false;
    if (this.sdcRels == null) {
      if (other.sdcRels != null) return false;
    } else if (!sdcRels.equals(other.sdcRels)) return false;
    return true;
  }

  /**
   * Remove field in the indexing scope (aggregated field).
   * 
   * @param type The object type that contains the field
   */
  void removeField(EnoviaObject type, String typeFields, com.dalvaza.sxi.config.api.xml.Field field) {
    // BusinessObject instances write to boFields and any other EnoviaObject writes to relFields.
    // The deletion is recorded under each of the object's type names, creating an empty
    // FieldChanges where one is missing; a repeated deletion is absorbed by the set.
    Map<String, FieldChanges> space;
    if (type instanceof BusinessObject)
      space = boFields;
    else
      space = relFields;
    for (String objectType : type.getTypes()) {
      FieldChanges fields = space.get(objectType);
      if (fields == null) {
        fields = new FieldChanges();
        space.put(objectType, fields);
      }
      fields.deletions.add(new FieldChange(typeFields, field.getName(), field.getSelectable()));
    }
  }

  /**
   * Add the logic to reverse a rel to an aggregated field.
   * 
   * @param type
   *          The object type that contains the field
   * @param aggRule
   */
  public void addAggregationRule(EnoviaObject type, AggExp aggRule) {
    // Same routing and per-type creation as removeField, but the rule goes into the sorted
    // aggregationRules set.
    Map<String, FieldChanges> space = relFields;
    if (type instanceof BusinessObject) space = boFields;
    for (String objectType : type.getTypes()) {
      FieldChanges fields = space.get(objectType);
      if (fields == null) {
        fields = new FieldChanges();
        space.put(objectType, fields);
      }
      fields.aggregationRules.add(aggRule);
    }
  }

  /**
   * Get the transitive owner of a BO logic change rule
   * @param origin
   * @return the BO that is the owner of a BO logic change rule
   */
  public String getOriginBO(String origin) {
    // Follows origin links until an entry has no origin or the name is unknown. Example: B copied
    // from A gives getOriginBO("B") → "A". A name that is not in boFields is returned unchanged.
    FieldChanges cfg = boFields.get(origin);
    while (cfg != null && cfg.origin != null) {
      origin = cfg.origin;
      cfg = boFields.get(origin);
    }
    return origin;
  }

  public Map<String, FieldChanges> getBusinessObjectFields() {
    return boFields;
  }

  public Map<String, FieldChanges> getRelationshipsFields() {
    return relFields;
  }

  /**
   * Declare a BO as a BO that needs to be indexed.
   * @param object
   */
  public void registerObjectForIndexing(EnoviaObject object) {
    // Only adds an empty FieldChanges where none exists, so changes already recorded for a type
    // are preserved.
    Map<String, FieldChanges> allChanges; 
    if (object instanceof BusinessObject)
      allChanges = boFields;
    else
      allChanges = relFields;
    
    for (String objectType : object.getTypes()) {
      FieldChanges typeChanges = allChanges.get(objectType);
      if (typeChanges == null) {
        allChanges.put(objectType, new FieldChanges());
      }
    }
  }
  
  /**
   * Relationship type name → MQL relationship definitions. The field is public and mutable, and
   * print reads it.
   */
  public Map<String, Set<MQLRelDfn>> sdcRels = new HashMap<>();
  /**
   * Business-object type name → pending changes. compile adds entries here for subtypes and
   * updates existing ones.
   */
  private final Map<String, FieldChanges> boFields = new HashMap<>();
  /**
   * Relationship type name → pending changes. The field is public, and compile never touches it.
   */
  public Map<String, FieldChanges> relFields = new HashMap<>();
}
