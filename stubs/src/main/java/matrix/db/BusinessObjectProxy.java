// Stand-in for the ENOVIA client API, which can't be had here: a file of a business object to
// check out.
package matrix.db;

public class BusinessObjectProxy {
  public BusinessObjectProxy(String fileName) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  private final String fileName;
}
