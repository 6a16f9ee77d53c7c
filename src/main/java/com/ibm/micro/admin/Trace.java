package com.ibm.micro.admin;

/**
 * Obtain information about the status and internals of the broker
 */
public interface Trace {
	
	/**
	 * Each level is the previous one shifted left with one more low bit set (1, 3, 7, 15, 31, 63,
	 * 127), so every level includes all bits of the lower ones.
	 */
	public static final byte TRACE_LEVEL_MIN  = 1;
	/**
	 * 3 is binary 11: the minimum bit plus one.
	 */
	public static final byte TRACE_LEVEL_LVL1 = 3;
	/**
	 * 7 is binary 111.
	 */
	public static final byte TRACE_LEVEL_LVL2 = 7;
	/**
	 * 15 is binary 1111.
	 */
	public static final byte TRACE_LEVEL_LVL3 = 15;
	/**
	 * 31 is binary 11111.
	 */
	public static final byte TRACE_LEVEL_LVL4 = 31;
	/**
	 * 63 is binary 111111.
	 */
	public static final byte TRACE_LEVEL_LVL5 = 63;
	/**
	 * 127 sets all seven low bits and is the largest positive byte value; zero, not one of these
	 * constants, turns trace off.
	 */
	public static final byte TRACE_LEVEL_MAX  = 127;
	
    /**
     * Starts a trace to file within the data directory
     *
     * @param prefix the trace file descriptor
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    String getTraceToFile(String prefix)
    throws BrokerNotConnectedException, AdminException;

    /**
     * Performs first failure data capture.
     *
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    void performFFDC()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Set trace level. Zero indicates turn off trace
     *
     * @param level trace level, TRACE_LEVEL_LVLn or TRACE_LEVEL_MAX
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    void setTraceLevel(byte level)
    throws BrokerNotConnectedException, AdminException;

    /**
     * Get trace level. Zero indicates trace is off
     *
     * @return level trace level, TRACE_LEVEL_LVLn or TRACE_LEVEL_MAX
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    byte getTraceLevel()
    	throws BrokerNotConnectedException, AdminException;
    
}
