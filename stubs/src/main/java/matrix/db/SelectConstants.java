// Stand-in for the ENOVIA client API, which can't be had here.
package matrix.db;

public interface SelectConstants {
  /** Joins the values of one select; a plain control character, so it is safe as a regular expression. */
  String cSelectDelimiter = "\u0007";
}
