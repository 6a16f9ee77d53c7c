/*
 * Stand-in for the outside topic and selector matching library: holds the trace the library is
 * given by its host (the broker assigns its own Trace here).
 */
package com.ibm.ws.sib.matchspace.utils;

import com.ibm.micro.trace.core.Trace;

public class TraceFactory {

	/** The host's trace; null until the host sets it. */
	public static Trace trace = null;
}
