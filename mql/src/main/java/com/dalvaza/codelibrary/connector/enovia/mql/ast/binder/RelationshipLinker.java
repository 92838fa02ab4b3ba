package com.dalvaza.codelibrary.connector.enovia.mql.ast.binder;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.MQLExp;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;

import java.util.Arrays;

/**
 * Links an object to one end of a relationship: kind is the end the object takes, and expectedBO
 * the types allowed at the far end. LeftLink and RightLink choose the side of the relationship.
 */
public abstract class RelationshipLinker extends MQLExp implements Bindable {
	public enum Edge { From, To, Any }

	public final Edge kind;
	protected final Relationship relationship;
	protected final String[] expectedBO;

	public RelationshipLinker(Edge kind, Relationship relationship, String ...expectedBO) {
		this.kind = kind;
		this.relationship = relationship;
		this.expectedBO = expectedBO;
	}

	@Override
	public Relationship getObject() {
		return relationship;
	}

	public abstract void bind(Bindable b);

	/**
	 * A linker of the same side on a copy of the relationship.
	 */
	public abstract RelationshipLinker copy();

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RelationshipLinker other = (RelationshipLinker) obj;
		return kind == other.kind
				&& (relationship == null ? other.relationship == null : relationship.equals(other.relationship))
				&& Arrays.equals(expectedBO, other.expectedBO);
	}
}
