package com.ibm.micro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Custom classloader for loading pojo services
 */

public class MBClassLoader extends ClassLoader {
	// directory where classes live
	private final File myDir;

	/**
	 * Class files are looked up as name plus this extension directly under myDir. A dotted name is
	 * not turned into subdirectories.
	 */
	private static final String CLASS_EXT = ".class";
	private static final String CLASSES_DIR = "classes";

	/** Separator value for the OS */
	public final String separator = File.separator; // "\\" or "/"

	/**
	 * Construct a classloader loading classes from the broker's classes directory
	 * @param brokerName the name of the broker's home
	 */
	public MBClassLoader(String brokerName) {
		// classes are kept in [broker home]/classes
		myDir = new File(brokerName + File.separator + CLASSES_DIR);
	}

	/**
	 * The parent must itself be an MBClassLoader, or the cast throws ClassCastException. The new
	 * loader uses the parent's directory.
	 */
	public MBClassLoader(ClassLoader parentLoader) {
		super( parentLoader );
		myDir = ( (MBClassLoader) parentLoader).myDir;
	}

	/**
	 * This makes a sibling loader with the same parent. A class already defined in this loader can
	 * then be defined again in a fresh one.
	 */
	public MBClassLoader newLoader() {
		return new MBClassLoader(getParent());
	}

	/**
	 * Load a class from the classes directory of the broker
	 */
	public Class loadMBClass(String name) throws ClassNotFoundException {

		// Every failure, including a missing file, an I/O error or a defineClass error, comes out
		// as ClassNotFoundException carrying only the message text.
		try {
			String file = myDir.getPath() + File.separator + name + CLASS_EXT;
			if( !new File(file).exists() )
				throw new ClassNotFoundException(name);
			byte data[] = loadClassData(file);
			return defineClass(name, data, 0, data.length);

		}
		catch (Throwable e) {
			throw new ClassNotFoundException( e.getMessage() );
		}
	}

	/**
	 * This returns false on any failure rather than throwing. The directory is created on demand
	 * before the write.
	 */
	public boolean saveMBClass(byte[] data, String name) {
		try {
			if( !myDir.exists() )
				myDir.mkdirs();
			saveClassData(data, myDir.getAbsolutePath() + separator + name + CLASS_EXT);
		} catch ( Exception e ) {
			return false;
		}
      	return true;
	}

	/**
	 * The buffer is sized from available() and filled by a single read call.
	 */
	private byte[] loadClassData(String filename) throws IOException {
		FileInputStream in = new FileInputStream(filename);
		try {
			byte data[] = new byte[in.available()];
			in.read(data);
			return data;
		} finally {
			in.close();
		}
	}

	/**
	 * An existing file with the same name is overwritten.
	 */
	private void saveClassData(byte[] data, String filename) throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

}
