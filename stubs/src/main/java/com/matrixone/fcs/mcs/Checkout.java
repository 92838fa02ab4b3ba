// Stand-in for the ENOVIA client API, which can't be had here: asks the server for a ticket to
// check out the files of the given proxies. The flags and the store names are not used here.
package com.matrixone.fcs.mcs;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public class Checkout {
  public static TicketWrapper doIt(Context context, boolean lock, String store, String location,
      String server, ArrayList<BusinessObjectProxy> proxies, boolean zip, boolean originalNames)
      throws MatrixException {
    return doIt(context, lock, store, location, server, proxies, zip);
  }

  public static TicketWrapper doIt(Context context, boolean lock, String store, String location,
      String server, ArrayList<BusinessObjectProxy> proxies, boolean zip) throws MatrixException {
    if (!context.isConnected())
      throw new MatrixException("Context is not connected");
    List<String> names = new ArrayList<>();
    for (BusinessObjectProxy proxy : proxies)
      names.add(proxy.getFileName());
    return new TicketWrapper(String.join("\n", names));
  }
}
