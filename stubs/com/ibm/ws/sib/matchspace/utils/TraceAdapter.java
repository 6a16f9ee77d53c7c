/*
 * Stand-in for the outside topic and selector matching library: holds the message templates the
 * library's messages are looked up in (set by its host).
 */
package com.ibm.ws.sib.matchspace.utils;

public class TraceAdapter {

	/** The host's message templates; null until the host sets them. */
	public static TraceTemplates traceTemplates = null;
}
