// Stand-in for the search host's config API, which can't be had here: an aggregation rule, written
// out by toString.
package com.dalvaza.sxi.config.api.sdc.metaexp;

public abstract class AggExp {
  @Override
  public abstract String toString();
}
