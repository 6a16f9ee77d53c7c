/*
 * Stand-in for the outside topic and selector matching library: message templates, read from a
 * message catalogue given by the host. It is itself a ResourceBundle, so a log can be built on it.
 */
package com.ibm.ws.sib.matchspace.utils;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class TraceTemplates extends ResourceBundle {

	/**
	 * @param catalogue the catalogue every template is looked up in
	 */
	public TraceTemplates(ResourceBundle catalogue) {
		setParent(catalogue);
	}

	protected Object handleGetObject(String key) {
		// nothing of its own: getObject goes on to the catalogue (the parent)
		return null;
	}

	public Enumeration getKeys() {
		return parent.getKeys();
	}
}
