/*
 * Base for expression nodes that carry a list of type names, an optional attribute or JPO, and
 * optional restricted types; setters return this so calls can be chained.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast;

import java.util.ArrayList;
import java.util.Collection;

public abstract class EnoviaObject extends MQLExp {
	private Attribute attribute = null;
	private Collection<String> types = null;
	private JPO jpo  = null;
	
	/**
	 * Null means no restriction; withRestrictedTypes never stores an empty array.
	 */
	public String[] restrictedTypes = null;
	

		
	public EnoviaObject() {
	}
	
	public EnoviaObject(Iterable<String> type) {
		this.restrictedTypes = null;
		setTypes(type);
	}
	
	public EnoviaObject(Attribute attribute) {
		this.restrictedTypes = null;
		this.attribute = attribute;		
	}
	
	public EnoviaObject(JPO jpo) {
		this.restrictedTypes = null;
		this.jpo = jpo;		
	}

	public EnoviaObject(Iterable<String> type, Attribute attribute) {
		this.restrictedTypes = null;
		setTypes(type);
		setAttribute(attribute);
	}
	
	/**
	 * Takes over the types collection and attribute of o; the JPO and restricted types are not
	 * carried over.
	 */
	public EnoviaObject(EnoviaObject o) {
		this.restrictedTypes = null;
		types=o.types;
		attribute=o.attribute;
	}
	
	public EnoviaObject setAttribute(Attribute attribute) {
		this.attribute=attribute;
		return this;
	}
	
	public Attribute getAttribute() {
		return attribute;
	}
	
	public JPO getJPO() {
		return jpo;
	}
	
	public Iterable<String> getTypes() {
		return types;
	}
	
	/**
	 * Appends rather than replaces, creating the list on the first element, so an empty iterable
	 * leaves types null; for example setTypes of [A] then [B] gives [A, B].
	 */
	public EnoviaObject setTypes(Iterable<String> type) {
		for (String str: type) {
			if (types==null) {
				types= new ArrayList<String>();
			}
			types.add(str);
		}
		return this;		
	}
	
	public EnoviaObject withRestrictedTypes(String ...types) {
		if (types.length == 0) {
			restrictedTypes = null;
		} else {
			this.restrictedTypes = types;
		}
		return this;
	}

	/**
	 * Equality rests on class, attribute and JPO only; types and restricted types are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EnoviaObject other = (EnoviaObject) obj;
		if (attribute == null) {
			if (other.attribute != null) {
				return false;
			}
		} else if (!attribute.equals(other.attribute)) {
			return false;
		}
		if (jpo == null) {
			if (other.jpo != null) {
				return false;
			}
		} else if (!jpo.equals(other.jpo)) {
			return false;
		}
		return true;
	}


}
