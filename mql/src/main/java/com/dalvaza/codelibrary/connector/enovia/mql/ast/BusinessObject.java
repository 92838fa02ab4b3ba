/*
 * Represents a business object node of an MQL expression tree, optionally attached to one side of
 * a relationship through a RelationshipLinker, and collects candidate linkers alongside. Visitors
 * reach it through accept.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker;
import com.dalvaza.codelibrary.connector.enovia.mql.visitor.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusinessObject extends EnoviaObject {
	public BusinessObject() {
		super();
	}

	public BusinessObject(Attribute attribute) {
		super(attribute);
	}

	public BusinessObject(JPO jpo) {
		super(jpo);
	}

	/**
	 * Binding here makes the linker's relationship point its left or right side at this new
	 * object.
	 */
	public BusinessObject(RelationshipLinker rel) {
		relationshipLinker = rel;
		rel.bind(this);
	}

	/**
	 * Builds a node of the given type reached from navigated; its linker is copied and rebound so
	 * the copied relationship refers to this node, not to navigated.
	 */
	public BusinessObject(BusinessObject navigated, String type) {
		super(navigated);
		setTypes(Arrays.asList(type));
		if (navigated.relationshipLinker != null) {
			relationshipLinker = navigated.relationshipLinker.copy();
			relationshipLinker.bind(this);
		}
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visitBusinessObject(this);
	}	

	/**
	 * Adds the linker to the inherited attribute and JPO comparison; candidates take no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BusinessObject other = (BusinessObject) obj;
		if (relationshipLinker == null) {
			if (other.relationshipLinker != null) {
				return false;
			}
		} else if (!relationshipLinker.equals(other.relationshipLinker)) {
			return false;
		}
		return true;
	}

	private RelationshipLinker relationshipLinker = null;

	public RelationshipLinker getRelationShipLinker() {
		return relationshipLinker;
	}
	
	private final List<RelationshipLinker>  candidates = new ArrayList<RelationshipLinker>();
	public void addCandidate(RelationshipLinker rel) {
		candidates.add(rel);
	}
	
	public Iterable<RelationshipLinker>  getCandidates() {
		return candidates;
	}
	
}
