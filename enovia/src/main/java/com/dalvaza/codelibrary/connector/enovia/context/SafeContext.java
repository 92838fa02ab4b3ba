/*
 * Wraps a Matrix Context so that callers connect, start transactions, run commands, check out
 * files and close the session through one object. Failures of abort and shutdown are logged
 * instead of thrown. The held Context can be swapped by impersonate, and every later call then
 * acts on the new one. File checkout goes through FcsClient's six-argument checkout, found by
 * reflection on first use and cached per instance, with the ticket and cookie masked in the log.
 * SafeContextR2009 overrides the version-dependent calls runCommand, startTransaction, the list
 * checkout and isV6R2009.
 */
package com.dalvaza.codelibrary.connector.enovia.context;

import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.OutputStreamSource;
import com.matrixone.fcs.mcs.Checkout;
import com.matrixone.search.index.impl.IndexingUtils;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.apache.log4j.Logger;

public class SafeContext {

  /**
   * Only stores the arguments; no connection or transaction is opened here.
   */
  protected SafeContext(Context context, boolean willUpdate, Logger logger) {
    this.context = context;
    this.willUpdate = willUpdate;
    this.logger = logger;
  }
  
  /**
   * Sets the credentials on the held context before connecting. An UnsatisfiedLinkError, raised
   * when the native libraries cannot be loaded, is rethrown as IllegalStateException so callers
   * get an ordinary exception with a setup hint.
   */
  public void connect(String user, String password) throws MatrixException {
      context.setUser(user);
      context.setPassword(password);
      try {
         context.connect();
      } catch (UnsatisfiedLinkError e) {
        throw new IllegalStateException("Could not load Matrix native libraries. DATADIR/config/DeploymentInternal.xml seems to not be properly set. Please refer to the Enovia SBA connector documentation.", e);
      }
  }

  public void startTransaction() throws MatrixException {
    // willUpdate goes in as the first flag, so the transaction is opened for update or not as
    // chosen at construction; the R2009 subclass uses the one-argument start instead.
    context.start(willUpdate, false, false);
  }

  public Reader runCommand(String command) throws MatrixException {
    // Returns the command output as a stream; the R2009 subclass buffers it into a string instead.
    return IndexingUtils.runCommandStream(context, command);
  }

  public boolean isV6R2009() {
    return false;
  }

  /**
   * Shuts down the current connection and reconnects on the same Context object with the given
   * credentials. Shutdown failures of any kind are only logged, so the reconnect in finally always
   * runs, and a failure of connect itself propagates.
   */
  public void reset(String webapp, String user, String password) throws MatrixException {
    try {
      context.shutdown();
    } catch (Throwable t) {
      logger.error("While closing matrix connection: " + t.getLocalizedMessage());
      if (logger.isDebugEnabled())
        logger.debug("Stack trace:\n" + getStackTrace(t));
    } finally {
      connect(user, password);
    }
  }
  
  /**
   * Opens a new Context on the current session for username without setting a password, then
   * replaces the held context, so later calls such as runCommand, checkout, abort and shutdown act
   * as that user.
   */
  public void impersonate(String username) throws MatrixException {
    Context userCtx = new Context(context.getSession());
    userCtx.setUser(username); 
    userCtx.connect();
    context = userCtx;
  }

  /**
   * Failures are logged, never thrown, so callers can abort from cleanup code; the stack trace is
   * built only when debug logging is on.
   */
  public void abort() {
    try {
      context.abort();
    } catch (Throwable t) {
      logger.error("While aborting matrix connection: " + t.getLocalizedMessage());
      if (logger.isDebugEnabled())
        logger.debug("Stack trace:\n" + getStackTrace(t));
    }
  }
  
  public void shutdown() {
    try {
      logger.debug("Release matrix context");
      // Only a connected context is shut down; as in abort, errors are logged rather than
      // propagated.
      if (context.isConnected())
        context.shutdown();
    } catch (Throwable t) {
      logger.error("While closing matrix connection: " + t.getLocalizedMessage());
      if (logger.isDebugEnabled())
        logger.debug("Stack trace:\n" + getStackTrace(t));
    }
  }

  public Context getContext() {
    return context;
  }
  
  protected boolean willUpdate() {
    return willUpdate;
  }

  /**
   * Renders the full stack trace into a string for the debug log.
   */
  protected static String getStackTrace(Throwable throwable) {
    Writer result = new StringWriter();
    PrintWriter printWriter = new PrintWriter(result);
    throwable.printStackTrace(printWriter);
    return result.toString();
  }

  public TicketWrapper checkout(ArrayList<BusinessObjectProxy> listRels)
      throws MatrixException
  {
    // Passes a trailing true that the R2009 override omits, because that override calls the
    // seven-argument Checkout.doIt.
    return Checkout.doIt(getContext(), false, "", null, null, listRels, true, true);
  }

  /**
   * Quotes a non-null value for the log line, e.g. abc is logged as "abc"; null stays the bare
   * word null.
   */
  private String paramToStr(String param) {
      if (param != null)
          return '"' + param + '"';
      return "null";
  }

  // Hides the value of a sensitive parameter in log output
  private String maskParam(String param) {
      if (param != null)
          return "\"***\"";
      return "null";
  }

  /**
   * Formats the map for logging, e.g. {"k": "v", } with a separator after every entry, and {} when
   * empty; the map must not be null.
   */
  private String hashMapToStr(Map<String, String> map) {
      StringBuilder s = new StringBuilder();
      s.append("{");
      for (Map.Entry<String, String> e : map.entrySet()) {
          s.append("\"" + e.getKey() + "\": \"" + e.getValue() + "\", ");
      }
      s.append("}");
      return s.toString();
  }

  public void checkout(String ticketStr, String url, String cookieStr, HashMap<String, String> args, OutputStreamSource outSrc, String mcsUrl)
          throws Exception
  {
      // The reflective lookup runs only on the first call and is cached in fcsMethod for later
      // calls on this instance.
      if (fcsMethod == null)
          fcsMethod = findProperFCSCheckoutMethod();


      try {
          StringBuilder s = new StringBuilder();

          // The ticket and cookie are masked so their values stay out of this log line; the other
          // arguments are logged as given.
          s.append(paramToStr(null)).append(", ").append(maskParam(ticketStr)).append(", ")
                  .append(paramToStr(url)).append(", ").append(maskParam(cookieStr)).append(", ")
                  .append(hashMapToStr(args)).append(", ").append(paramToStr(mcsUrl));

          logger.info("Calling checkout(" + s.toString() + ')');
          // The null receiver means the found checkout is invoked as a static method, with the
          // arguments in the order of its six parameters.
          fcsMethod.invoke(null, ticketStr, url, cookieStr, args, outSrc, mcsUrl);
      } catch (IllegalArgumentException iae) {
          // Reflection failures are wrapped in RuntimeException because they come from the call
          // mismatching the found method, not from the checkout itself.
          throw new RuntimeException(iae);
      } catch (IllegalAccessException i) {
          throw new RuntimeException(i);
      } catch(InvocationTargetException t) {
          // Rethrows the checkout's own exception or error instead of the reflective wrapper.
          if (t.getTargetException() instanceof Error)
              throw (Error) t.getTargetException();
          throw (Exception) t.getTargetException();
      }

  }

  // Looks up the six-argument FcsClient.checkout by reflection
  private Method findProperFCSCheckoutMethod()
  {
      // getMethods includes inherited public methods in no fixed order. If several six-parameter
      // checkout overloads exist, the one picked is therefore not fixed, and only the name and
      // parameter count are checked, not the types.
      Method[] methods = FcsClient.class.getMethods();
      for (Method m : methods)
      {
          if (m.getName().equals("checkout") && m.getGenericParameterTypes().length == 6) {
              // Log params
              StringBuilder s = new StringBuilder();
              boolean isFirst = true;
              for (Type t : m.getGenericParameterTypes()) {
                  if (!isFirst) s.append(", ");
                  isFirst = false;
                  s.append(t);
              }
              // Logs the chosen signature so the overload actually used can be seen.
              logger.info("Checkout method used: checkout(" + s + ')');
              return m;
          }
      }
      // Reached when no public checkout with six parameters exists; this is fatal for file
      // checkout.
      throw new RuntimeException("Could not find proper checkout method in class com.matrixone.client.fcs.FCSClient");
  }

  /**
   * Per-instance cache of the reflective lookup; null until the first file checkout.
   */
  private Method fcsMethod = null;
  /**
   * Not final because impersonate replaces it.
   */
  private Context context;
  private final boolean willUpdate;
  private final Logger logger;
}
