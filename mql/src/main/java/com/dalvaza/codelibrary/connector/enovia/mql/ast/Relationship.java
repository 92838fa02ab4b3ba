/*
 * Models a relationship node joining two EnoviaObjects, each side tagged with an Edge kind, along
 * with from and to cardinalities, candidate business objects and a generic-arc flag. Linkers in
 * the binder package fill the left and right sides, and the copy constructor lets a linker
 * duplicate the node when a new business object is navigated to. Cardinality and edge getters
 * demand that values were set first, and equality walks the connected objects with a guard against
 * re-entering itself.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast;

import com.dalvaza.codelibrary.connector.enovia.ExportClassHierarchy.TypeHierarchy;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker.Edge;
import com.dalvaza.codelibrary.connector.enovia.mql.visitor.Visitor;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class Relationship extends EnoviaObject {
	public enum Cardinality { ONE, MANY }
	
	private EnoviaObject  leftConnection = null;
	private EnoviaObject  rightConnection = null;
	
	private Edge leftConnectionType = null;
	private Edge rightConnectionType = null;
	
	
	
	public Relationship(Iterable<String> type, JPO jpo) {
		super(jpo);
		setTypes(type);
	}
	
	public Relationship(Attribute attribute) {
		super(attribute);
	}
	
	public Relationship(Iterable<String> type, Attribute attribute) {
		super(type,attribute);
	}
	public Relationship(Iterable<String> type) {
		super(type);
	}
	
	/**
	 * Copies both sides, their edge kinds and cardinalities; the connected objects themselves are
	 * shared, and the candidate list starts empty.
	 */
	public Relationship(Relationship relationship) {
		super(relationship);
		rightConnection=relationship.rightConnection;
		rightConnectionType=relationship.rightConnectionType;
		leftConnection=relationship.leftConnection;
		leftConnectionType =relationship.leftConnectionType;
		toCardinality=relationship.toCardinality;
		fromCardinality=relationship.fromCardinality;
	}

	/**
	 * Narrows the return type so chained calls keep Relationship.
	 */
	@Override
	public Relationship setAttribute(Attribute attribute) {
		super.setAttribute(attribute);
		return this;
	}
	
	public Relationship setRight(Edge kind, EnoviaObject right) {
		this.rightConnection=right;
		this.rightConnectionType=kind;
		return this;
	}
	public Relationship setLeft(Edge kind, EnoviaObject left) {
		this.leftConnection=left;
		this.leftConnectionType=kind;
		return this;
	}
	
	/**
	 * Both stay null until set, and their getters throw NullPointerException through checkNotNull
	 * if read before that.
	 */
	private Cardinality fromCardinality = null;
	private Cardinality toCardinality = null;
	public Relationship setToCardinality(Cardinality toCardinality) {
		Preconditions.checkNotNull(toCardinality);
		this.toCardinality = toCardinality;
		return this;
	}
	public Cardinality getToCardinality() {
		Preconditions.checkNotNull(toCardinality);
		return toCardinality;
	}
	
	public Relationship setFromCardinality(Cardinality fromCardinality) {
		Preconditions.checkNotNull(fromCardinality);
		this.fromCardinality = fromCardinality;
		return this;
	}
	public Cardinality getFromCardinality() {
		Preconditions.checkNotNull(fromCardinality);
		return fromCardinality;
	}
	
	
	private final List<BusinessObject>  candidates = new ArrayList<BusinessObject>();
	/**
	 * Candidates are checked in order and the first match decides: if a candidate has a type in
	 * hierarchy.tops, obj is dropped; if it has one in hierarchy.subs, obj takes that candidate's
	 * slot; if no candidate matches, obj is appended. Each existing candidate must have types set,
	 * since getTypes returns null until then and the loop would throw.
	 */
	public void addCandidate(BusinessObject obj, TypeHierarchy hierarchy) {
		for (int i=0;i<candidates.size(); i++) {
			BusinessObject candidate = candidates.get(i);
			for (String s: candidate.getTypes())
			if (hierarchy.tops.contains(s)) {
				// existing candidate is an ancestor keep it and return
				return;
			}
			
			for (String s: candidate.getTypes())
				if (hierarchy.subs.contains(s)) {
					// new candidate is an ancestor, replace old candidate by this one
					candidates.set(i, obj);
					return;
				}
		}
		// Nothing compatible, add the new object
		candidates.add(obj);
	}	

	
	public List<BusinessObject>  getCandidates() {
		return candidates;
	}

	
	@Override
	public void accept(Visitor v) throws Exception {
		v.visitRelationship(this);
	}
	
	/**
	 * Reentry guard: a nested call to equals on this instance while a comparison is running
	 * returns true, which stops cycles through the connected objects from recursing without end;
	 * finally clears it on every exit.
	 */
	private boolean inEquals = false;
	@Override
	public boolean equals(Object obj) {
		if (inEquals) {
			inEquals = false;
			return true;
		}
		inEquals = true;
		try {
			if (this == obj) {
				return true;
			}
			// The superclass check rejects null and a class mismatch, so obj is non-null from here
			// on.
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Relationship other = (Relationship) obj;
			if (rightConnection == null) {
				if (other.rightConnection != null) {
					return false;
				}
			} else if (!rightConnection.equals(other.rightConnection)) {
				return false;
			}
			if (leftConnection == null) {
				if (other.leftConnection != null) {
					return false;
				}
			} else if (!leftConnection.equals(other.leftConnection)) {
				return false;
			}
			if (rightConnectionType == null) {
				if (other.rightConnectionType != null) {
					return false;
				}
			} else if (!rightConnectionType.equals(other.rightConnectionType)) {
				return false;
			}
			if (leftConnectionType == null) {
				if (other.leftConnectionType != null) {
					return false;
				}
			} else if (!leftConnectionType.equals(other.leftConnectionType)) {
				return false;
			}
			return true;
		} finally {
			inEquals = false;
		}
	}
	public EnoviaObject getLeftConnection() {
		return leftConnection;
	}
	
	public EnoviaObject getRightConnection() {
		return rightConnection;
	}	
	
	/**
	 * Throws NullPointerException if this side was never given an edge kind.
	 */
	public Edge getLeftConnectionType() {
		Preconditions.checkNotNull(leftConnectionType);
		return this.leftConnectionType;
	}
	public Edge getRightConnectionType() {
		Preconditions.checkNotNull(rightConnectionType);
		return this.rightConnectionType;
	}
	
	public void setLeftConnectionType(Edge kind) {
		this.leftConnectionType=kind;
	}

	public void setRightConnectionType(Edge kind) {
		this.rightConnectionType=kind;
	}
	/**
	 * Set only through the two-argument setTypes; false by default.
	 */
	private boolean useGenericArc= false;
	/**
	 * whether a relationship uses a generic arc physical implementation that needs specific treatment.
	 */
	public boolean getUseGenericArcType() {
		return useGenericArc;
	}
	public Relationship setTypes(Iterable<String> type,boolean useGenericArc) {
		setTypes(type);
		this.useGenericArc = useGenericArc;
		return this;
	}
		
}
