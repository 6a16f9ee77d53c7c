/*
 * Uses reflection to reach JVM facilities that may not exist on every platform: saving Properties,
 * registering and removing shutdown hooks, and writing diagnostic dumps. Each facility first tries
 * the standard method, then falls back to an alternative. javaDump first writes the JVM properties
 * and the threads of two broker thread groups to the dump file. It then calls tryMicrobrokerDump
 * and tryIbmJvmDump in that order, and both of those append a note to the same file.
 */
package com.ibm.micro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

public class VersionSupport {

  /**
   * Class objects filled in on first use by the ternary expressions below, so later lookups reuse
   * them instead of resolving the name again.
   */
  static Class outputStreamClass;
  static Class stringClass;
  static Class threadClass;
  
	/**
	 * Writes out the properties to the supplied stream 
	 * appropriate for the platform's Java Version
	 *
	 * @param props 
	 * @param file 
	 * @param comment 
	 */
  public static void storeProperties(Properties props, OutputStream file, String comment) {
    // Any exception here, including one thrown by store itself and wrapped in
    // InvocationTargetException, falls through to the older save(OutputStream, String) method.
    try {
      // Try the properties store method first, fall back to save
      Method store = props.getClass().getMethod("store",
         new Class[] {(outputStreamClass == null ? outputStreamClass = classForName("java.io.OutputStream") : outputStreamClass),
                      (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass)});
      store.invoke(props, new Object[] {file, comment});
    } catch (Exception e) {
    	try {
	    	Method save = props.getClass().getMethod("save",
	    			new Class[] {(outputStreamClass == null ? outputStreamClass = classForName("java.io.OutputStream") : outputStreamClass),
	    				(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass)});
	    	save.invoke(props, new Object[] {file, comment});
    	} catch (Exception ex) {
    		// When both methods fail, the error is only recorded through ffdc and is not rethrown,
    		// so the caller gets no sign that nothing was written.
    		Microbroker.log.ffdc( ex );
    	}
    }
  }
  
 public static void addShutdownHook(Thread t) {
   // The Runtime method is tried first; if it is missing or fails, the static addShutdownHook on
   // com.ibm.oti.vm.VM is tried; if both fail, only a debug warning is issued.
   try {
     // Try the Runtime addShutdownHook() method
     Runtime r = Runtime.getRuntime();
     Method m = r.getClass().getMethod("addShutdownHook", 
       new Class[] {(threadClass == null ? threadClass = classForName("java.lang.Thread") : threadClass)});
     m.invoke(r, new Object[] { t });
   } catch (Exception e1) {
     try {
       // try IBM classic VM method
       Class otiVM = Class.forName("com.ibm.oti.vm.VM");
       Method m = otiVM.getMethod("addShutdownHook", 
         new Class[] {(threadClass == null ? threadClass = classForName("java.lang.Thread") : threadClass)});
       // The receiver is null because the fallback method is static.
       m.invoke(null, new Object[] { t });
     } catch (Exception e2) {
       // Fail gracefully
       Debug.debug("WARNING: No shutdown hooks could be registered. Do not CTRL+C the Broker!");
     }
   }
 }
  
 public static void removeShutdownHook(Thread t) {
   // This mirrors addShutdownHook. A Runtime call that throws, for example IllegalStateException
   // while shutdown is already under way, arrives wrapped in InvocationTargetException and sends
   // control to the fallback.
   try {
     // Try the Runtime removeShutdownHook() method
     Runtime r = Runtime.getRuntime();
     Method m = r.getClass().getMethod("removeShutdownHook", 
       new Class[] {(threadClass == null ? threadClass = classForName("java.lang.Thread") : threadClass)});
     m.invoke(r, new Object[] { t });
   } catch (Exception e1) {
     try {
       // try IBM classic VM method
       Class otiVM = Class.forName("com.ibm.oti.vm.VM");
       Method m = otiVM.getMethod("removeShutdownHook", 
         new Class[] {(threadClass == null ? threadClass = classForName("java.lang.Thread") : threadClass)});
       m.invoke(null, new Object[] { t });
     } catch (Exception e2) {
       // Fail gracefully
       Debug.debug("WARNING: The shutdown hook could not be removed, it may not have been registered");
     }
   }
 }
 
 /**
  * Builds one line per public method, inherited methods included, in the form "  index =
  * signature", with the index counting from 0.
  */
 private static String getMethodList(Class cl) {
   StringBuffer buffer = new StringBuffer();
   buffer.append("Methods for class '" + cl.getName() + "':\n");
   Method[] list = cl.getMethods();
   for (int c = 0; c < list.length; c++) {
     buffer.append("  " + c + " = " + list[c].toString() + "\n");
   }
   return(buffer.toString());
 }
 
 /**
  * If dumpFile is null, error 1200 is logged and nothing else runs. If microbroker is null, only
  * the properties and thread listing are skipped, and the trace and JVM dumps are still attempted.
  */
 public static void javaDump(long dumpTime, Microbroker microbroker, FileOutputStream dumpFile) {
   StringBuffer dump = new StringBuffer("");
   
   //Local Dump
   if (dumpFile==null) {
     Microbroker.log.error(1200L, new Object[]{"DumpFile null reference"});
     return;
   }

   if (microbroker != null){
	   try {
	     dumpFile.write("JVM properties:\n".getBytes());
		 Properties p = System.getProperties();
		 Enumeration props_enum = p.keys();
		 while (props_enum.hasMoreElements()) {
		   dumpFile.write("    ".getBytes());
		   String n = (String)props_enum.nextElement();
		   dumpFile.write(n.getBytes());
		   dumpFile.write('=');
		   dumpFile.write(((String) p.get(n)).getBytes());
		   dumpFile.write('\n');
		 }
		 
		// On the first pass (j is 0) the core thread group is listed, and on the second the
		// peripheral group.
		for (int j=0;j<2;j++) {
	       ThreadGroup tGroup = (j==0 ?  microbroker.getBrokerProperties().getCoreThreadGroup() : microbroker.getBrokerProperties().getPeripheralThreadGroup());
	       dumpFile.write("Active Threads (".getBytes());
		   dumpFile.write(tGroup.getName().getBytes());
		   dumpFile.write("):\n".getBytes());
		   // The array is sized from activeCount, so threads started after that call are silently
		   // left out by enumerate.
		   Thread[] list = new Thread[tGroup.activeCount()];
		   int count = tGroup.enumerate(list);
		   // Threads that end before enumerate leave null slots past the returned count, which
		   // are not written.
		   for (int i=0; i<count; i++) {
	         dumpFile.write("    ".getBytes());
	         dumpFile.write(list[i].getName().getBytes());
	         dumpFile.write(": ".getBytes());
	         dumpFile.write(list[i].toString().getBytes());	         
	         dumpFile.write('\n');
		   }
	      }
	      
	    } catch (IOException ioe){
	    	Microbroker.log.error(1200L, new Object[]{ioe});
	    }
    } else {
      Microbroker.log.error(1200L, new Object[]{"Microbroker null reference"});

    }
    
    //Microbroker Dump
	tryMicrobrokerDump(dumpTime, microbroker, dumpFile);	
	
    //IBM style Dump
    tryIbmJvmDump(dumpFile);

 }
   
 
 public static void tryMicrobrokerDump(long dumpTime, Microbroker mb, FileOutputStream dumpFile) {
     //Microbroker Dump
     try {
	    // The name joins the catalog name, the dump time and ".trc"; for example, catalog "mb" and
	    // time 42 give "mb42.trc". With a null broker the parent directory is null, so the file
	    // resolves against the working directory.
	    String fileName = Microbroker.log.getCatalogName() + dumpTime + ".trc";
	    File traceFile = new File(mb == null ? null : mb.getBrokerProperties().getProperty("DumpDir"), fileName);
         
	        //Now dump the Trace
	     Microbroker.traceGroup.dumpTrace(traceFile.getAbsolutePath());
	     Microbroker.log.error(1208L, new Object[]{traceFile.getAbsolutePath()});         
		 String msg = "\nTrace recorded in file:"+traceFile.getAbsolutePath();
         
		 // On an IOException from the trace dump or from this write, a failure message is written
		 // instead; any error writing that message is dropped.
		 dumpFile.write(msg.getBytes());         
 } catch (IOException ioe){    
  	   try {
  	     String msg = "\nFailed to capture trace:"+ioe;
  	     dumpFile.write(msg.getBytes());         	
  	   } catch (IOException ioe1){}              
	 } 
  }
 
  public static void tryIbmJvmDump(FileOutputStream dumpFile) {
       try {
         // Try the IBM JVM Dump methods
        Class dumpClass = Class.forName("com.ibm.jvm.Dump");
        // A null parameter array selects the no-argument methods, and the heap dump runs before
        // the Java dump. Every exception, including a missing class, is swallowed, so on other
        // JVMs this method does nothing.
        Method m = dumpClass.getMethod("HeapDump",null);
        m.invoke(null, null);
        m = dumpClass.getMethod("JavaDump",null);
        m.invoke(null, null);
        Microbroker.log.error(1203L, new Object[]{System.getProperty("user.dir")});
        
        //Record where the dump went in the dump file
        if (dumpFile !=null) {
        	String dumpMsg = "\nGenerated an IBM JVM dump (Files Snap*, heapdump* and javacore*) in "+System.getProperty("user.dir");
            dumpFile.write(dumpMsg.getBytes());         
        }
       } catch (Exception e) {}
  }
  
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError. Being an Error, it
	 * escapes the callers' catch (Exception) blocks instead of triggering their fallbacks.
	 */
	static Class classForName(String className) {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	}
  
}
