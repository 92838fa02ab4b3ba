/*
 * Contract for something that can attach an EnoviaObject and expose the object it holds.
 */
package com.dalvaza.codelibrary.connector.enovia.mql.ast.binder;

import com.dalvaza.codelibrary.connector.enovia.mql.ast.EnoviaObject;

public interface Bindable {
	public void bind (EnoviaObject exp);
	public EnoviaObject getObject();
}
