// Stand-in for the ENOVIA client API, which can't be had here: what a Context's session shares
// with the contexts made from it, the server URL and the schema loaded on connect.
package matrix.db;

public class Session {
  Session(String url) {
    this.url = url;
  }

  final String url;
  Schema schema;
}
