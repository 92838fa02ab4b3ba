// Stand-in for the ENOVIA client API, which can't be had here: a connection to the stand-in
// server. The URL is kept but never reached; connect loads the schema file that the system
// property matrix.schema names (see Schema). Passwords are not checked: sign-in is not rebuilt.
package matrix.db;

import matrix.util.MatrixException;

public class Context {
  public Context(String url) {
    this(new Session(url));
  }

  /** A context on the same session as the one that getSession was called on. */
  public Context(Session session) {
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
  }

  public void connect() throws MatrixException {
    if (session.url == null || session.url.isEmpty())
      throw new MatrixException("No server URL given");
    if (user == null || user.isEmpty())
      throw new MatrixException("No user name given");
    if (session.schema == null)
      session.schema = Schema.load();
    connected = true;
  }

  public boolean isConnected() {
    return connected;
  }

  public void start(boolean update) throws MatrixException {
    schema();
  }

  public void start(boolean update, boolean wait, boolean history) throws MatrixException {
    schema();
  }

  public void abort() throws MatrixException {
    schema();
  }

  public void shutdown() throws MatrixException {
    schema();
    connected = false;
  }

  /** The server's schema; refused on a context that is not connected. */
  Schema schema() throws MatrixException {
    if (!connected)
      throw new MatrixException("Context is not connected");
    return session.schema;
  }

  private final Session session;
  private String user = null;
  private boolean connected = false;
}
