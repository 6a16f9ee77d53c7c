package com.ibm.micro.eventlog.common;

/**
 * The event log of one component: messages are looked up by number in the component's
 * message catalogue and written with their inserts.
 */
public interface IComponentLog {

	public void info(long msgId);
	public void info(long msgId, Object[] inserts);
	public void info(long msgId, Object[] inserts, Throwable t);

	public void warning(long msgId);
	public void warning(long msgId, Object[] inserts);
	public void warning(long msgId, Object[] inserts, Throwable t);

	public void error(long msgId);
	public void error(long msgId, Object[] inserts);
	public void error(long msgId, Object[] inserts, Throwable t);

	public void ffdc(Throwable t);
	public void ffdc(Throwable t, boolean fatal);
	public void ffdc(Thread thread, Throwable t);
	public void ffdc(Thread thread, Throwable t, boolean fatal);
	public void ffdc(long msgId, Object[] inserts, Throwable t);
	public void ffdc(long msgId, Object[] inserts, Throwable t, boolean fatal);

	public String getCatalogName();
	public String formatMessage(long msgId, Object[] inserts);
	public void close();
}
