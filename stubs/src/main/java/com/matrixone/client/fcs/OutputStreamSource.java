// Stand-in for the ENOVIA client API, which can't be had here: where a checkout writes each file.
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamSource {
  OutputStream getOutputStream(String fileName) throws IOException;
}
