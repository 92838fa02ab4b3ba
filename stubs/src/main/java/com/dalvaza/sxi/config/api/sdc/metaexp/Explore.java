// Stand-in for the search host's config API, which can't be had here: the documents reached by
// following SDC arcs, "." between arcs and "-" before an arc followed backwards.
package com.dalvaza.sxi.config.api.sdc.metaexp;

public class Explore extends AggExp {
  public Explore(String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    return "explore(" + path + ")";
  }

  private final String path;
}
