// Stand-in for the search host's config API, which can't be had here: turns the arguments of a
// JPO (a program that computes a field) into the aggregation rule that computes it in the host.
package com.dalvaza.sxi.config.api.jpo;

import com.dalvaza.sxi.config.api.sdc.metaexp.AggExp;

import java.util.List;

public interface JPOHandler {
  AggExp parse(TransformContext context, List<String> arguments);
}
