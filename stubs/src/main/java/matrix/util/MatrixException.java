// Stand-in for the ENOVIA client API, which can't be had here: the error its calls throw.
package matrix.util;

public class MatrixException extends Exception {
  public MatrixException(String message) {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
