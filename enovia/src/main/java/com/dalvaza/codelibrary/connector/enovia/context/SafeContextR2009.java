/*
 * Adapts SafeContext to the R2009 Matrix API: command output comes back buffered, transactions use
 * the one-argument start, and list checkout calls the seven-argument Checkout.doIt.
 */
package com.dalvaza.codelibrary.connector.enovia.context;

import com.matrixone.fcs.mcs.Checkout;
import com.matrixone.search.index.impl.IndexingUtils;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.apache.log4j.Logger;

public class SafeContextR2009 extends SafeContext {

  protected SafeContextR2009(Context context, boolean willUpdate, Logger logger) {
    super(context, willUpdate, logger);
  }

  @Override
  public Reader runCommand(String command) throws MatrixException {
    // The whole command output is read into memory before a Reader is returned, unlike the
    // streamed base version.
    return new StringReader(IndexingUtils.runCommand(getContext(), command));
  }

  @Override
  public boolean isV6R2009() {
    return true;
  }

  @Override
  public TicketWrapper checkout(ArrayList<BusinessObjectProxy> listRels)
      throws MatrixException
  {
    return Checkout.doIt(getContext(), false, "", null, null, listRels, true);
  }

  @Override
  public void startTransaction() throws MatrixException {
    // Only the update flag is passed; the base class's two extra flags are not used here.
    getContext().start(willUpdate());
  }
}
