/*
 * Checked exception carrying a business object type name that was not found; getBusType throws it.
 */
package com.dalvaza.codelibrary.connector.enovia;

public class UnknownBusinessObjectType extends Exception {
    public UnknownBusinessObjectType(String type) {
        super("Unknown business object type '" + type + '\'');
        this.type = type;
    }
    public String getType() {
        return this.type;
    }
    private final String type;
    private static final long serialVersionUID = 3970952775353616765L;
}
