package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.ListenerDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implementation of the listener definition
 */
public class ListenerDefinitionImpl implements ListenerDefinition {
	/**
	 * Holds every parameter as a string; Hashtable rejects null keys and values, so a null name or
	 * description throws.
	 */
	private Hashtable params = new Hashtable();

	/**
	 * Creates a ListenerDefinitionImpl object with the name, type, stack
	 * manager and description preset
	 * 
	 * @param name the name of the listener.
	 * @param type the class of the listener instance to create.
	 * @param stackManagerName the name of the stack manager for the listener.
	 * @param stackDescription the description of the stack for the listener.
	 */
	public ListenerDefinitionImpl(String name, String type,
			String stackManagerName, String stackDescription) {
		putParameter("ListenerName", name);
		putParameter("StackType", type);
		putParameter("StackMgr", stackManagerName);
		putParameter("StackDescription", stackDescription);
	}

	/**
	 * Creates a ListenerDefinitionImpl using a listener name and a set of other
	 * properties. This is used when creating the ListenerDefinition from the
	 * properties returned in the getListener() call.
	 * 
	 * @param name the name of the listener.
	 * @param props the set of parameters of the listener.
	 */
	public ListenerDefinitionImpl(String name,
			AdminProperties props) {
		// Set first so a ListenerName entry in props would overwrite it.
		putParameter("ListenerName", name);
		Iterator myIter = props.getProperties();
		while (myIter.hasNext()) {
			// Every nested property is assumed to be a string; another type throws
			// ClassCastException.
			StringAdminProperty element = (StringAdminProperty) myIter.next();
			putParameter(element.getName(), element.getString());
		}

	}

	public int getQuiesceTimeout() throws AdminException {
		String millisecs = getParameter("QuiesceTimeout");
		// An absent timeout is an error rather than a default; a non-numeric value throws
		// NumberFormatException.
		if (millisecs == null)
			throw new AdminException("Quiesce timeout not set");
		else
			return Integer.parseInt(millisecs);
	}

	public void setQuiesceTimeout(int millisecs) {
		putParameter("QuiesceTimeout", Integer.toString(millisecs));
	}

	public String getName() {
		return getParameter("ListenerName");
	}

	public void putParameter(String name, String value) {
		params.put(name, value);
	}

	public String getParameter(String name) {
		return (String) params.get(name);
	}

	/**
	 * Sets the details of the listener definition on the supplied set of admin
	 * properties
	 * 
	 * @param properties The admin properties object to receive the listeners
	 *            details.
	 */
	protected void setAdminParameters(AdminProperties properties) {
		// Parameters are sent in Hashtable order, which is unspecified.
		Enumeration aParam = params.keys();
		while (aParam.hasMoreElements()) {
			String element = (String) aParam.nextElement();
			properties
					.addProperty(new StringAdminProperty(element, (String) params
							.get(element)));
		}
	}

	public Enumeration getParameters() {
		return params.keys();
	}

}
