package com.ibm.micro.eventlog;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.logging.Logger;
import com.ibm.micro.trace.core.Trace;

/**
 * The event log of one component. Each message is looked up by its number in the
 * component's message catalogue (a <code>ResourceBundle</code> keyed by the number),
 * its inserts are put in with <code>MessageFormat</code>, and the line is written to
 * standard error with a time stamp, the severity and the component's name.
 * Failures handed to <code>ffdc</code> are passed on to the FFDC handler, if one is set.
 */
public class ComponentLog implements IComponentLog, Logger {

	private static final String INFO = "I";
	private static final String WARNING = "W";
	private static final String ERROR = "E";

	private ResourceBundle catalog;
	private String name;
	private FFDC ffdcHandler = null;
	private Trace trace = null;
	private PrintStream out = System.err;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public ComponentLog(ResourceBundle catalog, String name) {
		this.catalog = catalog;
		this.name = name;
	}

	public void setFfdc(FFDC ffdcHandler) {
		this.ffdcHandler = ffdcHandler;
	}

	public void setTrace(Trace trace) {
		this.trace = trace;
	}

	public String getCatalogName() {
		return name;
	}

	public void info(long msgId) {
		write(INFO, msgId, null, null);
	}

	public void info(long msgId, Object[] inserts) {
		write(INFO, msgId, inserts, null);
	}

	public void info(long msgId, Object[] inserts, Throwable t) {
		write(INFO, msgId, inserts, t);
	}

	public void warning(long msgId) {
		write(WARNING, msgId, null, null);
	}

	public void warning(long msgId, Object[] inserts) {
		write(WARNING, msgId, inserts, null);
	}

	public void warning(long msgId, Object[] inserts, Throwable t) {
		write(WARNING, msgId, inserts, t);
	}

	public void error(long msgId) {
		write(ERROR, msgId, null, null);
	}

	public void error(long msgId, Object[] inserts) {
		write(ERROR, msgId, inserts, null);
	}

	public void error(long msgId, Object[] inserts, Throwable t) {
		write(ERROR, msgId, inserts, t);
	}

	public void ffdc(Throwable t) {
		ffdc(Thread.currentThread(), t, false);
	}

	public void ffdc(Throwable t, boolean fatal) {
		ffdc(Thread.currentThread(), t, fatal);
	}

	public void ffdc(Thread thread, Throwable t) {
		ffdc(thread, t, false);
	}

	public void ffdc(long msgId, Object[] inserts, Throwable t) {
		ffdc(msgId, inserts, t, false);
	}

	public void ffdc(long msgId, Object[] inserts, Throwable t, boolean fatal) {
		write(ERROR, msgId, inserts, t);
		ffdc(Thread.currentThread(), t, fatal);
	}

	public void ffdc(Thread thread, Throwable t, boolean fatal) {
		if (t != null) {
			synchronized (this) {
				out.println(stamp(ERROR) + "FFDC " + t);
				t.printStackTrace(out);
			}
		}
		if (ffdcHandler != null) {
			ffdcHandler.performFFDC(thread, t, fatal);
		}
	}

	public synchronized void close() {
		out.flush();
	}

	/**
	 * @return the text of message <code>msgId</code> with its inserts, or the number and the
	 * inserts where the catalogue has no such message
	 */
	public String format(long msgId, Object[] inserts) {
		String key = String.valueOf(msgId);
		String text = null;
		if (catalog != null) {
			try {
				text = catalog.getString(key);
			} catch (MissingResourceException mre) {
				text = null;
			}
		}
		if (text == null) {
			StringBuffer sb = new StringBuffer(key);
			if (inserts != null) {
				for (int i = 0; i < inserts.length; i++) {
					sb.append(i == 0 ? " " : ", ").append(inserts[i]);
				}
			}
			return sb.toString();
		}
		if (inserts == null || inserts.length == 0) {
			return text;
		}
		return MessageFormat.format(text, inserts);
	}

	/**
	 * @return the text of message <code>msgId</code> with its inserts
	 */
	public String formatMessage(long msgId, Object[] inserts) {
		return format(msgId, inserts);
	}

	private String stamp(String severity) {
		synchronized (dateFormat) {
			return dateFormat.format(new Date()) + " " + severity + " " + name + " ";
		}
	}

	private void write(String severity, long msgId, Object[] inserts, Throwable t) {
		String line = stamp(severity) + msgId + ": " + format(msgId, inserts);
		synchronized (this) {
			out.println(line);
			if (t != null && severity != INFO) {
				out.println("    " + t);
			}
		}
	}

	/**
	 * Traces the point: the id is a trace point number.
	 * @see Logger#fine(String, String, String, Object[])
	 */
	public void fine(String className, String methodName, String id, Object[] inserts) {
		if (trace != null) {
			trace.traceManyArgs((byte) 1, className, Short.parseShort(id), inserts);
		}
	}

	/**
	 * Traces the point at the detailed level: the id is a trace point number.
	 * @see Logger#finest(String, String, String, Object[])
	 */
	public void finest(String className, String methodName, String id, Object[] inserts) {
		if (trace != null) {
			trace.traceManyArgs((byte) 16, className, Short.parseShort(id), inserts);
		}
	}

	/**
	 * Logs message id (a number of the catalogue) as a warning.
	 * @see Logger#warning(String, String, String, Object[])
	 */
	public void warning(String className, String methodName, String id, Object[] inserts) {
		warning(Long.parseLong(id), inserts);
	}

	/**
	 * Logs message id (a number of the catalogue) as an error.
	 * @see Logger#severe(String, String, String, Object[])
	 */
	public void severe(String className, String methodName, String id, Object[] inserts) {
		error(Long.parseLong(id), inserts);
	}
}
