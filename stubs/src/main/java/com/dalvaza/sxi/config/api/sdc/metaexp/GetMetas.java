// Stand-in for the search host's config API, which can't be had here: the values of a meta of the
// documents that a path leads to.
package com.dalvaza.sxi.config.api.sdc.metaexp;

public class GetMetas extends AggExp {
  public GetMetas(String meta, Explore path) {
    this.meta = meta;
    this.path = path;
  }

  @Override
  public String toString() {
    return "getMetas(" + meta + ", " + path + ")";
  }

  private final String meta;
  private final Explore path;
}
