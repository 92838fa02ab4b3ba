// Stand-in for the ENOVIA indexing API, which can't be had here: runs MQL on the stand-in server.
package com.matrixone.search.index.impl;

import java.io.Reader;
import java.io.StringReader;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class IndexingUtils {
  public static String runCommand(Context context, String command) throws MatrixException {
    MQLCommand mql = new MQLCommand();
    mql.executeCommand(context, command);
    if (!mql.getError().isEmpty())
      throw new MatrixException(mql.getError());
    return mql.getResult();
  }

  public static Reader runCommandStream(Context context, String command) throws MatrixException {
    return new StringReader(runCommand(context, command));
  }
}
