package com.ibm.micro.trace.core;

/**
 * A trace point sink. Each point names its level (a bit: 1, 2, 4, ... 64), the object
 * that traced it and a number; it is kept only when its bit is on in the trace level.
 */
public interface Trace {

	public void traceNoArgs(byte level, Object source, short id);

	public void traceOneArg(byte level, Object source, short id, Object arg1);

	public void traceTwoArgs(byte level, Object source, short id, Object arg1, Object arg2);

	public void traceThreeArgs(byte level, Object source, short id, Object arg1, Object arg2, Object arg3);

	public void traceFourArgs(byte level, Object source, short id, Object arg1, Object arg2, Object arg3, Object arg4);

	public void traceManyArgs(byte level, Object source, short id, Object[] args);

	public void setTraceLevel(byte level);

	public byte getTraceLevel();
}
