/*
 * Walks a parsed query tree without acting on any node, so a subclass overrides only the nodes it
 * needs. Links pass the visit to the object they hold, and a relationship passes it to its right
 * connection. Attributes and JPOs end the walk.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.visitor;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.Attribute;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.EnoviaObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.JPO;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.LeftLink;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RightLink;

/** Default implementation of the visitor. Each node passes the visit down to its children. */
public class DefaultVisitor implements Visitor {

  @Override
  public void visitAttribute(Attribute e) {
    // Nothing.
  }

  @Override
  public void visitJPO(JPO jpo) {
    // Nothing.
  }

  @Override
  public void visitLeftLink(LeftLink link) throws Exception {
    link.getObject().accept(this);
  }

  @Override
  public void visitBusinessObject(BusinessObject businessObject) throws Exception {
    // Candidate links, when there are any, replace the object's own linker, so the walk follows
    // the expanded routes rather than the written one. The original linker is visited only when
    // there are no candidates.
    boolean hasCandidate = false;
    for (RelationshipLinker rel : businessObject.getCandidates()) {
      hasCandidate = true;
      rel.accept(this);
    }
    if (!hasCandidate) {
      RelationshipLinker rel = businessObject.getRelationShipLinker();
      if (rel != null) {
        rel.accept(this);
      }
    }
  }

  @Override
  public void visitRightLink(RightLink link) throws Exception {
    link.getObject().accept(this);
  }

  @Override
  public void visitRelationship(Relationship relationship) throws Exception {
    EnoviaObject right = relationship.getRightConnection();
    if (right != null) {
      right.accept(this);
    }
  }
}
