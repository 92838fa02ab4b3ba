// Stand-in for the ENOVIA file server client, which can't be had here: copies the files that a
// ticket names from the folder that the file: URL names on this machine.
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

public class FcsClient {
  public static void checkout(String ticket, String url, String cookie, HashMap<String, String> args,
      OutputStreamSource out, String mcsUrl) throws IOException {
    if (ticket == null || ticket.isEmpty())
      throw new IOException("Empty checkout ticket");
    Path store = Paths.get(URI.create(url));
    for (String name : ticket.split("\n")) {
      byte[] content = Files.readAllBytes(store.resolve(name));
      try (OutputStream stream = out.getOutputStream(name)) {
        stream.write(content);
      }
    }
  }
}
