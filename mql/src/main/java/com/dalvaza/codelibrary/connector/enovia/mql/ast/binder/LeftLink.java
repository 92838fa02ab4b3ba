/*
 * Attaches business objects to the left side of a relationship; binding a Bindable links both
 * ways, and copy duplicates the relationship for a new node.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast.binder;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.EnoviaObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.visitor.Visitor;

public class LeftLink extends RelationshipLinker {
	
	public LeftLink(Edge kind, Relationship relationship, String ...expectedBO) {
		super(kind, relationship, expectedBO);
	}
	
	public void bind(EnoviaObject exp) {
		relationship.setLeft(kind, exp);
	}
	
	/**
	 * Sets the left side first, then lets b attach the relationship so each refers to the other.
	 */
	@Override
	public void bind (Bindable b) {
		relationship.setLeft(kind, b.getObject());
		b.bind(relationship);
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visitLeftLink(this);
		
	}

	@Override
	public RelationshipLinker copy() {
		return new LeftLink(kind, new Relationship(relationship), expectedBO);
	}
}
