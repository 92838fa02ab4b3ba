/*
 * Right-side counterpart of LeftLink, which also limits the bound object to the expected business
 * object types.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast.binder;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.EnoviaObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.visitor.Visitor;

public class RightLink extends RelationshipLinker {
	
	
	public RightLink(Edge kind, Relationship relationship, String ...expectedBO) {
		super(kind, relationship, expectedBO);
	}
		
	public void bind(EnoviaObject exp) {
		relationship.setRight(kind, exp);
	}
		
	/**
	 * Mutates b's object: its restricted types become expectedBO, or null when expectedBO is
	 * empty, before it is set as the right side.
	 */
	@Override
	public void bind (Bindable b) {
		relationship.setRight(kind, b.getObject().withRestrictedTypes(expectedBO));
		b.bind(relationship);
	}


	@Override
	public void accept(Visitor v) throws Exception {
		v.visitRightLink(this);
		
	}


	@Override
	public RelationshipLinker copy() {
		return new RightLink(kind, new Relationship(relationship), expectedBO);
	}
}
