// Stand-in for the search host's config API, which can't be had here: the fields of one object
// type, which a Field belongs to. The project calls none of its members.
package com.dalvaza.sxi.config.api.xml;

public interface ObjectTypeFields {
}
