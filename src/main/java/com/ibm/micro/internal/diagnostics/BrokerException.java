package com.ibm.micro.internal.diagnostics;

/**
 * <p>generic MicroBroker exception, attempts to emulate JRE >= 1.4 with internalised exception strings</p>
 */
public class BrokerException extends Exception {
	
	/** <p>detect whether we can support recursive exceptions - this is for micro edition support only</p>
	 */
	private static boolean RECURSIVE_EXCEPTIONS = false;
	static {
		// Probes for Throwable.getCause by reflection so the class still loads on runtimes without
		// it; when found, the runtime prints the cause itself and the manual "Caused by" output
		// below is skipped.
		try {			
			Throwable.class.getMethod("getCause",null);	
			RECURSIVE_EXCEPTIONS = true;	
		} catch (NoSuchMethodException nsme) {
			// not supported
		}
	}
	
	/** <p>message id that is the basis of the exception</p> */	
	private long msgId = 0;
	/** <p>any inserts that should be added to the message once generated</p> */	
	private Object[] inserts = null;
	/** <p>the throwable that was originally thrown, helps with debugging micro edition</p> */
	private Throwable cause = null;

	/**
	 * <p>throw MicroBroker exception wrapping a cause, whose string is used as the message</p>
	 * 
	 * @param theCause
	 */
	public BrokerException(Throwable theCause) {
		// A message id of 0 with no inserts marks an exception whose text comes only from the
		// cause.
		this( 0, null, theCause );			
	}
	
	/** <p>throw MicroBroker exception with a message nid to be localised by the MessageCatalogue</p> */
	public BrokerException( long theMsgId, Object[] theInserts ) {
		this( theMsgId, theInserts, null );
	}
	/** <p>throw MicroBroker exception with a message id to be localised and a
	 * potential cause</p>
	 * 
	 * @param theCause
	 */
	public BrokerException( long theMsgId, Object[] theInserts, Throwable theCause ) {
		
		// The superclass message is the cause's toString, or null when there is no cause.
		super(theCause == null ? null : theCause.toString() );			
	
		this.msgId = theMsgId;
		this.inserts = theInserts;
		this.cause = theCause;
	}
	
	/**
	 * <p>get the cause held by this exception</p>
	 */
	public Throwable getCause() {
		return cause;
	}
	
	/** <p>set the cause, allowed only once and never to this exception itself</p> */
    public synchronized Throwable initCause(Throwable theCause) {
    	
    	// The cause can be set only once, including by a constructor with a non-null cause; a
    	// second attempt throws IllegalStateException.
    	if ( cause != null ) {
    		throw new IllegalStateException();
    	}
    	
    	// An exception cannot be its own cause, which would make the cause chain loop forever.
    	if ( theCause == this ) {
    		throw new IllegalArgumentException();
    	}
    	
    	cause = theCause;
    	
    	return this;
    }

	/** <p>get message id, so that the message ultimately can be internalised</p> */
	public long getMsgId() {
		return msgId;
	}	
	
	/** <p>get any inserts for the message id that have been provide</p> */
	public Object[] getInserts() {
		return inserts;
	}
	
	/** <p>we >= 1.4 spec, but the micro edition (for mobile CDC) doesn't do it </p> */
	public void printStackTrace() {
		printStackTrace(System.err);		
	}
	
	/** <p>we >= 1.4 spec, but the micro edition (for mobile CDC) doesn't do it </p> */
	public void printStackTrace(java.io.PrintStream pStream) {
		java.io.PrintWriter pw = new java.io.PrintWriter(pStream);
		printStackTrace(pw);
		// The PrintWriter is flushed rather than closed, since closing it would also close the
		// stream passed in.
		pw.flush();
	} 
	
	/** <p>we >= 1.4 spec, but the micro edition (for mobile CDC) doesn't do it </p> */
	public void printStackTrace(java.io.PrintWriter pWriter) {
		super.printStackTrace(pWriter);
		// Only prints the cause by hand where the runtime lacks getCause; otherwise
		// super.printStackTrace has already printed it and it would appear twice.
		if ( !RECURSIVE_EXCEPTIONS && cause != null ) {
			pWriter.print("Caused by: ");
			cause.printStackTrace(pWriter);
		}
	}
}
