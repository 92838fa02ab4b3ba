// Stand-in for the search host's config API, which can't be had here: how the host names the SDC
// graph of related objects. A relationship's two arcs are named "from_[REL]" and "to_[REL]";
// relationships with the generic arc implementation share the arcs of one generic name.
package com.dalvaza.sxi.config.api.sdc;

public class SDCObjectGraphConfig {
  public SDCObjectGraphConfig(String attributePrefix, String documentURISelectable, String genericArc) {
    this.attributePrefix = attributePrefix;
    this.documentURISelectable = documentURISelectable;
    this.genericArc = genericArc;
  }

  /** Put before an attribute's select to name the field that the SDC consolidates. */
  public String consolidatedAttributePrefix() {
    return attributePrefix;
  }

  /** The select, on an end of a relationship, of the URI of the document that stands for it. */
  public String getSelectableForDocumentURI() {
    return documentURISelectable;
  }

  public String getFromType(String relType) {
    return "from_[" + relType + "]";
  }

  public String getToType(String relType) {
    return "to_[" + relType + "]";
  }

  public String getGenericFromType() {
    return getFromType(genericArc);
  }

  public String getGenericToType() {
    return getToType(genericArc);
  }

  private final String attributePrefix;
  private final String documentURISelectable;
  private final String genericArc;
}
