// Stand-in for the ENOVIA indexing API, which can't be had here: the chain of a type's ancestors,
// asked of the stand-in server by MQL.
package com.matrixone.search.index.impl;

import java.util.LinkedList;

import matrix.db.Context;
import matrix.db.SelectConstants;
import matrix.util.MatrixException;

public class TypeLineage {
  /** From the root type down to the type itself, joined by cSelectDelimiter; null for an unknown type. */
  public static String getLineage(Context context, String type) throws MatrixException {
    if (IndexingUtils.runCommand(context, "list type \"" + type + "\" select name dump").isEmpty())
      return null;
    LinkedList<String> chain = new LinkedList<>();
    for (String t = type; !t.isEmpty(); t = IndexingUtils.runCommand(context, "list type \"" + t + "\" select derived dump").trim())
      chain.addFirst(t);
    return String.join(SelectConstants.cSelectDelimiter, chain);
  }
}
