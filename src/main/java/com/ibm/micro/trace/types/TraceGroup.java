/*
 * Gathers trace points from many named traces into one bounded in-memory list of formatted lines.
 * newPerThreadTrace hands out GroupTrace views that forward every call to the synchronized record
 * method. record drops points whose level bit is off in the shared traceLevel, formats the rest,
 * and keeps at most MAX_ENTRIES, discarding the oldest. dumpTrace writes the kept lines, oldest
 * first, under the same lock, so no point is added while a dump runs.
 */
package com.ibm.micro.trace.types;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.LinkedList;

import com.ibm.micro.trace.core.Trace;

/**
 * A group of traces sharing one trace level and one in-memory buffer of the most recent
 * trace points, which <code>dumpTrace</code> writes out.
 */
public class TraceGroup {

	/**
	 * When a point is added to a list already holding 10000 lines, the oldest one is removed.
	 */
	private static final int MAX_ENTRIES = 10000;

	/**
	 * Zero by default, so nothing is recorded until a level is set.
	 */
	private byte traceLevel = 0;
	private final LinkedList entries = new LinkedList();

	public TraceGroup() {
	}

	public synchronized void setTraceLevel(byte level) {
		traceLevel = level;
	}

	public synchronized byte getTraceLevel() {
		return traceLevel;
	}

	public Trace newPerThreadTrace(String name) {
		return new GroupTrace(name);
	}

	public void disposeTrace(Trace trace) {
	}

	public void dumpTrace(String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			dumpTrace(out);
		} finally {
			// Closes the file even when writing fails.
			out.close();
		}
	}

	public void dumpTrace(OutputStream os) throws IOException {
		PrintStream ps = new PrintStream(os, true);
		synchronized (this) {
			java.util.Iterator it = entries.iterator();
			while (it.hasNext()) {
				ps.println(it.next());
			}
		}
		ps.flush();
	}

	private synchronized void record(String name, byte level, Object source, short id, Object[] args) {
		// Bitwise test: with traceLevel 6 (bits 2 and 4), a level-4 point is kept and a level-1
		// point is dropped.
		if ((level & traceLevel) == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		// Each line holds the time in milliseconds since the epoch, the thread name, the trace
		// name, the level, the source's class name (empty for a null source) and the id.
		sb.append(new Date().getTime()).append(' ').append(Thread.currentThread().getName()).append(' ').append(name)
				.append(' ').append(level).append(' ')
				.append(source == null ? "" : source.getClass().getName()).append(' ').append(id);
		// Arguments print as " [a, b]"; an empty array adds nothing, and a null element prints as
		// "null".
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				sb.append(i == 0 ? " [" : ", ").append(args[i]);
			}
			if (args.length > 0) {
				sb.append(']');
			}
		}
		entries.addLast(sb.toString());
		if (entries.size() > MAX_ENTRIES) {
			entries.removeFirst();
		}
	}

	private class GroupTrace implements Trace {
		private final String name;

		GroupTrace(String name) {
			this.name = name;
		}

		public void traceNoArgs(byte level, Object source, short id) {
			record(name, level, source, id, null);
		}

		public void traceOneArg(byte level, Object source, short id, Object arg1) {
			record(name, level, source, id, new Object[] { arg1 });
		}

		public void traceTwoArgs(byte level, Object source, short id, Object arg1, Object arg2) {
			record(name, level, source, id, new Object[] { arg1, arg2 });
		}

		public void traceThreeArgs(byte level, Object source, short id, Object arg1, Object arg2, Object arg3) {
			record(name, level, source, id, new Object[] { arg1, arg2, arg3 });
		}

		public void traceFourArgs(byte level, Object source, short id, Object arg1, Object arg2, Object arg3, Object arg4) {
			record(name, level, source, id, new Object[] { arg1, arg2, arg3, arg4 });
		}

		public void traceManyArgs(byte level, Object source, short id, Object[] args) {
			record(name, level, source, id, args);
		}

		/**
		 * Setting the level through any trace changes it for the whole group.
		 */
		public void setTraceLevel(byte level) {
			TraceGroup.this.setTraceLevel(level);
		}

		public byte getTraceLevel() {
			return TraceGroup.this.getTraceLevel();
		}
	}
}
