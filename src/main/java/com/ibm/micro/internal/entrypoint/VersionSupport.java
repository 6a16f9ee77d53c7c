package com.ibm.micro.internal.entrypoint;

import com.ibm.micro.eventlog.ComponentLog;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <p>captures static methods that might optionally exists and are known only to JVM version specifics</p>
 */

public class VersionSupport {		
	
	/**
	 * <p>java-vm specific support, this might be available depending on the JVM</p>
	 */
	private static Method ibmHeapDumpMethod = null;
	
	/**
	 * <p>java-vm specific support, this might be available depending on the JVM</p>
	 */
	private static Method ibmJavaDumpMethod = null;
	
	/**
	 * <p>method to force the JVM to create a dump of state based on IBM JVM behaviour</p>
	 */
	public static void javaDump(long dumpTime, FileWriter dumpFileWriter, ComponentLog log) {		
		
		StringBuffer errorMsg = new StringBuffer("");
		
		// With no dump file, the JVM property and IBM dump steps are skipped altogether.
		if ( dumpFileWriter == null ) {
			log.error(1000, new Object[] {"Dump file null reference"});
			return;
		}
		
		// write the JVM properties to the ffdc file, logging any failure to do so
		try {
			dumpFileWriter.write("JVM properties:\n");
			Properties p = java.lang.System.getProperties();
			for (Enumeration jvm_prop_keys = p.keys(); jvm_prop_keys.hasMoreElements(); ) {
				dumpFileWriter.write("    ");
				String key = (String)jvm_prop_keys.nextElement();
				dumpFileWriter.write(key);
				dumpFileWriter.write('=');
				// Assumes every system property key and value is a String; any other type throws
				// ClassCastException.
				dumpFileWriter.write((String)p.get(key));
				// Writing 10 writes a newline character.
				dumpFileWriter.write(10);
			}
		} catch (IOException ioe) {
			// log to cover for coming FFDC
			log.error(1000, new Object[] {ioe});
		}
				
		// Runs even when writing properties failed, so the JVM dumps are still attempted.
		tryIbmJvmDump(dumpFileWriter, log);
	}
	
	/**
	 * <p>does any ibm specific jvm specific support to generate dumps</p>
	 */
	public static void tryIbmJvmDump(FileWriter dumpFileWriter, ComponentLog log) {
	
		/**
		 * <p>java-vm specific support, this might be available depending on the JVM</p>
		 */		
		if ( ibmJavaDumpMethod != null || ibmHeapDumpMethod != null ) {
			try {
				if ( ibmHeapDumpMethod != null ) {
					// Invoked as a static no-argument method, so the target and the arguments are
					// both null.
					ibmHeapDumpMethod.invoke(null,null);
				}
				if ( ibmJavaDumpMethod != null ) {
					ibmJavaDumpMethod.invoke(null,null);
				}
				// The IBM JVM dumps go to the working directory, so its path is logged and
				// recorded.
				log.error(1003, new Object[] {System.getProperty("user.dir")});										
				if ( dumpFileWriter != null ) {
					dumpFileWriter.write("\nGenerated an IBM JVM dump (Files Snap*, heapdump* and javacore*) in ");
					dumpFileWriter.write(System.getProperty("user.dir"));					
				}
			} catch (Exception e) {
			}		
		}
	}
	
	/**
	 * <p>Initialise reflection support for the IBM JVM specific dump functionality.</p>
	 */
	static {						
		try {
			Class dumpClass = Class.forName("com.ibm.jvm.Dump");
			// If HeapDump is missing, the exception is thrown before JavaDump is looked up, so
			// both stay null.
			ibmHeapDumpMethod = dumpClass.getMethod("HeapDump", null);
			ibmJavaDumpMethod = dumpClass.getMethod("JavaDump", null);
		} catch (NoSuchMethodException nsme) {			
		} catch (ClassNotFoundException cnfe) {			
		}
	}
}
