package com.ibm.micro.internal.bridge.transmissionControl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.tc.TCException;

/**
 * Converts transmission control exceptions to bridge exceptions.
 */
public class TCExceptionConverter {

	/**
	 * Maps the exception's type to the bridge message 4000 plus the type (4000 for an internal
	 * error, 4012 transmission control not started, 4015 dispatcher start, 4016 already
	 * started, ...), with the exception as the cause.
	 */
	public static BridgeException convertException(TCException e) {
		BridgeException be = new BridgeException(4000L + e.getType());
		be.initCause(e);
		return be;
	}
}
