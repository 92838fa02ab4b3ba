package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.Attribute;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.JPO;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.LeftLink;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RightLink;

/**
 * One callback per MQL syntax-tree node type. Implementations must provide all six methods, since
 * none has a default body. Each method declares a checked Exception, so whatever drives a
 * traversal must catch or declare it. The two sides of a relationship pattern such as *.USES.*
 * arrive as separate calls, visitLeftLink and visitRightLink, rather than as one.
 */
public interface Visitor {

	/**
	 * Method used to introspect all the elements that are in the BusinessObject : {@link Attribute} and {@link LeftLink}
	 *
	 * @param obj The root BusinessObject
	 * @throws Exception TODO : Use a meaningful exception
	 */
	void visitBusinessObject(final BusinessObject obj) throws Exception;

	/**
	 * Method used to introspect the right side of a relationship. (e.g in *.USES.*, this method will be called for the {@link RightLink}
	 *
	 * @param obj the Root element
	 * @throws Exception TODO : Use a meaningful exception
	 */
	void visitRightLink(final RightLink obj) throws Exception;

	/**
	 * Method used to introspect all the elements that are in the Relationship : {@link Attribute} and {@link RightLink}
	 *
	 * @param obj the Root element
	 * @throws Exception TODO : Use a meaningful exception
	 */
	void visitRelationship(final Relationship obj) throws Exception;

	/**
	 * Method used to introspect the left side of a relationship. (e.g in *.USES.*, this method will be called for the {@link LeftLink}
	 *
	 * @param obj the Root element
	 * @throws Exception TODO : Use a meaningful exception
	 */
	void visitLeftLink(final LeftLink obj) throws Exception;

	/**
	 * Method used to introspect a {@link JPO}
	 *
	 * @param obj the JPO
	 * @throws Exception TODO : Use a meaningful exception
	 */
	void visitJPO(final JPO obj) throws Exception;

	/**
	 * Method used to introspect an {@link Attribute}
	 *
	 * @param obj the Attribute
	 * @throws Exception TODO : Use a meaningful exception
	 */
	void visitAttribute(final Attribute obj) throws Exception;
}
