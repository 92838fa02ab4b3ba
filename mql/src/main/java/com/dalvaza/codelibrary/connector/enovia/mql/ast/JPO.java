/*
 * Tree node for a program call that keeps the class name, method name and argument list exactly as
 * given, and sends visitors to visitJPO. equals and hashCode use all three fields, with null equal
 * only to null. Two calls that differ only in one argument, such as "kg" against "g", are
 * therefore unequal.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast;

import com.dalvaza.codelibrary.connector.enovia.mql.visitor.Visitor;

import java.util.List;

/**
 * A call of a program (JPO): its class, its method and its arguments.
 */
public class JPO extends MQLExp {
	private final String clazz;
	private final String method;
	private final List<String> arguments;

	public JPO(String clazz, String method, List<String> arguments) {
		this.clazz = clazz;
		this.method = method;
		// The list is kept as passed, not copied, so a later change by the caller shows through
		// getArguments and alters hashCode.
		this.arguments = arguments;
	}

	public String getClazz() {
		return clazz;
	}

	public String getMethod() {
		return method;
	}

	public List<String> getArguments() {
		return arguments;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visitJPO(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the three field hashes with factor 31; a list's hash depends on the order of
		// its elements.
		result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
		result = prime * result + ((clazz == null) ? 0 : clazz.hashCode());
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Classes must match exactly, so an instance of a subclass is never equal to a plain JPO.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		JPO other = (JPO) obj;
		return (clazz == null ? other.clazz == null : clazz.equals(other.clazz))
				&& (method == null ? other.method == null : method.equals(other.method))
				&& (arguments == null ? other.arguments == null : arguments.equals(other.arguments));
	}
}
