/*
 * Leaf of the MQL tree that holds one select string and sends visitors to visitAttribute. Equality
 * and hash follow that string alone, so two Attributes made from the same select are equal.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast;

import com.dalvaza.codelibrary.connector.enovia.mql.visitor.Visitor;

/**
 * The MQL select that an object is tested on, such as "name" or "attribute[Weight]".
 */
public class Attribute extends MQLExp {
	private final String attribute;

	public Attribute(String attribute) {
		this.attribute = attribute;
	}

	public String getAttribute() {
		return attribute;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visitAttribute(this);
	}

	@Override
	public int hashCode() {
		// A null select hashes to 0 and equals only another null select.
		return (attribute == null) ? 0 : attribute.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Classes must match exactly, so an instance of a subclass is never equal to a plain
		// Attribute.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Attribute other = (Attribute) obj;
		return (attribute == null) ? other.attribute == null : attribute.equals(other.attribute);
	}
}
