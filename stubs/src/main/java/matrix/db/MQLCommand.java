// Stand-in for the ENOVIA client API, which can't be had here: runs MQL on the stand-in server.
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {
  /** Nothing to open or close: the stand-in server answers in process. */
  public void open(Context context) {
  }

  public void close(Context context) {
  }

  /** Refused on a context that is not connected; an MQL error is kept in getError. */
  public boolean executeCommand(Context context, String command) throws MatrixException {
    Schema schema = context.schema();
    try {
      result = schema.execute(command);
      error = "";
      return true;
    } catch (MatrixException e) {
      result = "";
      error = e.getMessage();
      return false;
    }
  }

  public String getResult() {
    return result;
  }

  public String getError() {
    return error;
  }

  private String result = "";
  private String error = "";
}
