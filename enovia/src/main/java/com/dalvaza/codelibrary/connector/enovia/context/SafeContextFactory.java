/*
 * Decides once per factory whether contexts are wrapped as SafeContext or SafeContextR2009, by
 * probing whether the Matrix library offers the three-argument Context.start, and then builds each
 * wrapper with that cached choice.
 */
package com.dalvaza.codelibrary.connector.enovia.context;

import matrix.db.Context;

import org.apache.log4j.Logger;

public class SafeContextFactory
{
  public SafeContext create(Context context, boolean willUpdate, Logger logger) throws Exception {

    // If start fails with anything but NoSuchMethodError, the exception propagates and builder
    // stays null, so the next call probes again.
    if (builder == null) {
      // A missing start(boolean, boolean, boolean) selects the R2009 builder
      try {
        context.start(willUpdate, true, false);
        builder = new Builder();
      } catch (NoSuchMethodError e) {
        builder = new R2009Builder();
      } finally {
        try {
          // Closes the probe transaction whichever branch ran, ignoring any exception from the
          // abort.
          context.abort();
        } catch (Exception e) {}
      }
    }

    return builder.createSafeContext(context, willUpdate, logger);
  }

  private static class Builder {
    public SafeContext createSafeContext(Context context, boolean willUpdate, Logger logger) {
      return new SafeContext(context, willUpdate, logger);
    }
  }

  private static class R2009Builder extends Builder {
    @Override
    public SafeContext createSafeContext(Context context, boolean willUpdate, Logger logger) {
      return new SafeContextR2009(context, willUpdate, logger);
    }
  }

  private Builder builder = null;
}
