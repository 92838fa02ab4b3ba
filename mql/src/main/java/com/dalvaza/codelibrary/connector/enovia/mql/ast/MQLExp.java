/*
 * Root of the MQL expression tree, dispatching to a Visitor through accept.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast;

import com.dalvaza.codelibrary.connector.enovia.mql.visitor.Visitor;

public abstract class MQLExp {
	
	public abstract void accept(Visitor v) throws Exception;

}
