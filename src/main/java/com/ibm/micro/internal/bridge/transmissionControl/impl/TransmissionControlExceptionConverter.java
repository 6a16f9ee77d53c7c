/*
 * Maps a transmission control exception onto a BridgeException that carries a numeric message code
 * and, where the source exception holds details, an array of message inserts. The single static
 * method tests the input against each known exception type in turn, copies that type's fields into
 * the inserts, and falls back to code 4000 for anything unmatched. Whatever branch is taken, the
 * original exception is attached as the cause. The result is returned rather than thrown, so the
 * caller decides whether to throw it.
 */
package com.ibm.micro.internal.bridge.transmissionControl.impl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.transmissionControl.TransmissionControlException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterAllNotFirstException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterEmptyException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterNegativeException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterNullException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterTooHighException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterTooLowException;
import com.ibm.micro.internal.transmissionControl.exceptions.DispatcherStartException;
import com.ibm.micro.internal.transmissionControl.exceptions.ObjectNotStartedException;
import com.ibm.micro.internal.transmissionControl.exceptions.ObjectStartedException;
import com.ibm.micro.internal.transmissionControl.exceptions.ObjectUninitialisedException;
import com.ibm.micro.internal.transmissionControl.exceptions.TimerIndexOutOfBoundsException;
import com.ibm.micro.internal.transmissionControl.exceptions.TransmissionControlEventHandlerMissingException;
import com.ibm.micro.internal.transmissionControl.exceptions.TransmissionControlNotStartedException;
import com.ibm.micro.internal.transmissionControl.exceptions.TransmissionStateEventUnexpectedException;
import com.ibm.micro.internal.transmissionControl.exceptions.UnrecognisedSubClassException;

/** Transmission Control Exception Converter Class- converts transmission control exceptions to 
 * bridge exceptions.
 *
 */
public class TransmissionControlExceptionConverter {

	/**
	 * Tests run top to bottom and the first match wins, so if one listed type extended another,
	 * the earlier test would claim it. A null argument fails every instanceof test and takes the
	 * 4000 branch.
	 */
	public static BridgeException convertException(final TransmissionControlException tce)
	{

		// Each branch assigns be exactly once, so it is definitely assigned by the time initCause
		// is called.
		BridgeException be;
		if (tce instanceof ConnectionStartTimeParameterNullException)
		{
		 	ConnectionStartTimeParameterNullException e =  (ConnectionStartTimeParameterNullException)tce;
		    // Primitive int fields are boxed with new Integer because the inserts are an Object
		    // array.
		    be = new BridgeException(4002L,new Object[]{new Integer(e.getParameterName())});
		}
		else if (tce instanceof ConnectionStartTimeParameterEmptyException)
		{
		 	ConnectionStartTimeParameterEmptyException e =  (ConnectionStartTimeParameterEmptyException)tce;
		    be = new BridgeException(4003L,new Object[]{new Integer(e.getParameterName())});
		}
		else if (tce instanceof ConnectionStartTimeParameterAllNotFirstException)
		{
		 	ConnectionStartTimeParameterAllNotFirstException e =  (ConnectionStartTimeParameterAllNotFirstException)tce;
		    // The inserts keep the getter order: all name, array name, index, then the array
		    // itself.
		    be = new BridgeException(4004L,new Object[]{e.getAllName(),e.getArrayName(), new Integer(e.getIndex()),e.getArray()});
		}
		else if (tce instanceof ConnectionStartTimeParameterNegativeException)
		{
		 	ConnectionStartTimeParameterNegativeException e =  (ConnectionStartTimeParameterNegativeException)tce;
		    // Same layout as 4004, but led by the offending value instead of the all name.
		    be = new BridgeException(4005L,new Object[]{new Integer(e.getValue()),e.getArrayName(), new Integer(e.getIndex()),e.getArray()});
		}
		else if (tce instanceof TransmissionControlNotStartedException)
		{
		    // These states carry no details, so the code alone identifies them: 4006 here, and
		    // likewise 4011, 4012, 4013, 4015 and 4016 below.
		    be = new BridgeException(4006L);
		}
		else if (tce instanceof UnrecognisedSubClassException)
		{
		 	UnrecognisedSubClassException e =  (UnrecognisedSubClassException)tce;
		    be = new BridgeException(4007L,new Object[]{e.getSubClass(),e.getSuperClass()});
		}
		else if (tce instanceof TransmissionStateEventUnexpectedException)
		{
		 	TransmissionStateEventUnexpectedException e =  (TransmissionStateEventUnexpectedException)tce;
		    be = new BridgeException(4008L,new Object[]{new Integer(e.getRetryInterval()),new Integer(e.getRetryDuration())});
		}
		else if (tce instanceof ConnectionStartTimeParameterTooLowException)
		{
		 	ConnectionStartTimeParameterTooLowException e =  (ConnectionStartTimeParameterTooLowException)tce;
		    // For example, a too-low value with its array name, index and array yields code 4009
		    // with five inserts, the fifth being the minimum. The too-high branch below mirrors it
		    // with code 4010 and the maximum.
		    be = new BridgeException(4009L,new Object[]{new Integer(e.getValue()),e.getArrayName(), new Integer(e.getIndex()),e.getArray(),new Integer(e.getMin())});
		}
		else if (tce instanceof ConnectionStartTimeParameterTooHighException)
		{
		 	ConnectionStartTimeParameterTooHighException e =  (ConnectionStartTimeParameterTooHighException)tce;
		    be = new BridgeException(4010L,new Object[]{new Integer(e.getValue()),e.getArrayName(), new Integer(e.getIndex()),e.getArray(),new Integer(e.getMax())});
		}
		else if (tce instanceof ObjectUninitialisedException)
		{
		    be = new BridgeException(4011L);
		}
		else if (tce instanceof ObjectNotStartedException)
		{
		    be = new BridgeException(4012L);
		}
		else if (tce instanceof TransmissionControlEventHandlerMissingException)
		{
		    be = new BridgeException(4013L);
		}
		else if (tce instanceof TimerIndexOutOfBoundsException)
		{
		 	TimerIndexOutOfBoundsException e =  (TimerIndexOutOfBoundsException)tce;
		    be = new BridgeException(4014L,new Object[]{new Integer(e.getIndex())});
		}
		else if (tce instanceof DispatcherStartException)
		{
		    be = new BridgeException(4015L);
		}
		else if (tce instanceof  ObjectStartedException)
		{
		    be = new BridgeException(4016L);
		}
		else
		{
			// Any other TransmissionControlException subclass gets the generic code 4000 with no
			// inserts.
			be = new BridgeException(4000L);
		}
		
		// Attaching the source keeps its stack trace and type reachable from the returned
		// exception.
		be.initCause(tce);
		
		return be;
	}
}
