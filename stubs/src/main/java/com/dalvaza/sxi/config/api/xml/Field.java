// Stand-in for the search host's config API, which can't be had here: a field of an object type
// that the host indexes.
package com.dalvaza.sxi.config.api.xml;

import java.util.List;
import java.util.Map.Entry;

public interface Field {
  String getName();

  /** The MQL select that gives the field's value. */
  String getSelectable();

  Iterable<Entry<String, String>> getAdditionalAttributes();

  Iterable<Entry<String, List<Entry<String, String>>>> getAdditionalElements();

  ObjectTypeFields getTopObject();
}
