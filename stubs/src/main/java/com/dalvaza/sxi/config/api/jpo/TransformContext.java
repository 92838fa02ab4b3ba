// Stand-in for the search host's config API, which can't be had here: what a JPO handler and the
// indexing scope deduction are given.
package com.dalvaza.sxi.config.api.jpo;

import com.dalvaza.sxi.config.api.sdc.SDCObjectGraphConfig;

public class TransformContext {
  public TransformContext(SDCObjectGraphConfig sdcPathMapper) {
    this.sdcPathMapper = sdcPathMapper;
  }

  public SDCObjectGraphConfig getSDCPathMapper() {
    return sdcPathMapper;
  }

  private final SDCObjectGraphConfig sdcPathMapper;
}
