/*
 * Checked exception carrying a relationship type name that was not found; getRelationship throws
 * it.
 */
package com.dalvaza.codelibrary.connector.enovia;

public class UnknownRelationshipType extends Exception {
    public UnknownRelationshipType(String type) {
        super("Unknown relationship type '" + type + '\'');
        this.type = type;
    }
    public String getType() {
        return this.type;
    }
    private final String type;
    private static final long serialVersionUID = 3970952775353616765L;
}
