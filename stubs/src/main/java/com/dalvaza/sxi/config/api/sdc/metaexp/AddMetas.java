// Stand-in for the search host's config API, which can't be had here: adds the values of an
// expression to a meta of the document.
package com.dalvaza.sxi.config.api.sdc.metaexp;

public class AddMetas extends AggExp {
  public AddMetas(String meta, AggExp value) {
    this.meta = meta;
    this.value = value;
  }

  @Override
  public String toString() {
    return "addMetas(" + meta + ", " + value + ")";
  }

  private final String meta;
  private final AggExp value;
}
