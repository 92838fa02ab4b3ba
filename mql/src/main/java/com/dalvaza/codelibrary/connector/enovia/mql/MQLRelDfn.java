package com.dalvaza.codelibrary.connector.enovia.mql;

/**
 * One end of a relationship as the search host's SDC sees it: the relationship type, the MQL
 * select of the document at that end, and the end's direction.
 */
public class MQLRelDfn {
  public enum Direction { FROM, TO }

  public final String type;
  public final String MQLSelect;
  public final Direction direction;

  public MQLRelDfn(String type, String mqlSelect, Direction direction) {
    this.type = type;
    this.MQLSelect = mqlSelect;
    this.direction = direction;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((MQLSelect == null) ? 0 : MQLSelect.hashCode());
    result = prime * result + ((direction == null) ? 0 : direction.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    MQLRelDfn other = (MQLRelDfn) obj;
    return (type == null ? other.type == null : type.equals(other.type))
        && (MQLSelect == null ? other.MQLSelect == null : MQLSelect.equals(other.MQLSelect))
        && direction == other.direction;
  }
}
