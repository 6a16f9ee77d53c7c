/*
 * Captures first-failure data when a component's log hands a failure to this handler. It does so
 * only while the broker runs and its DumpDir property is set. It writes a text file naming the
 * thread, the exception and its stack frames, then passes the same stream and time stamp to
 * VersionSupport.javaDump.
 */
package com.ibm.micro.diagnostics;

import com.ibm.micro.Microbroker;
import com.ibm.micro.VersionSupport;
import com.ibm.micro.eventlog.common.FFDC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * First failure data capture for the Microbroker: writes a dump of the JVM, the broker's
 * threads and its trace into the broker's dump directory.
 */
public class MbFFDC implements FFDC {

	private Microbroker microbroker = null;

	public MbFFDC(Microbroker microbroker) {
		this.microbroker = microbroker;
	}

	public void performFFDC(Thread theThread, Throwable theException, boolean fatal) {
		if (!microbroker.isRunning()) {
			return;
		}
		long dumpTime = System.currentTimeMillis();
		String dumpDir = microbroker.getBrokerProperties().getProperty("DumpDir");
		if (dumpDir == null) {
			return;
		}
		FileOutputStream dumpFile = null;
		try {
			// The name comes from the capture time, so a time of 1000 gives ffdc1000.txt.
			dumpFile = new FileOutputStream(new File(dumpDir, "ffdc" + dumpTime + ".txt"));
			dumpFile.write(("Thread: " + theThread + "\n").getBytes());
			if (theException != null) {
				dumpFile.write(("Exception: " + theException + "\n").getBytes());
				StackTraceElement[] st = theException.getStackTrace();
				for (int i = 0; i < st.length; i++) {
					dumpFile.write(("    at " + st[i] + "\n").getBytes());
				}
			}
			VersionSupport.javaDump(dumpTime, microbroker, dumpFile);
		} catch (IOException ioe) {
			// A failed write is logged as message 1200, not thrown back to the failing component.
			Microbroker.log.error(1200L, new Object[] { ioe });
		} finally {
			// The close runs in finally, so the file is released even after a failed write.
			if (dumpFile != null) {
				try {
					dumpFile.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
}
