package com.ibm.mqttdirect.security.access;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements a file based ACL repository.<br>
 * It is a singleton and is used by calling {@link #getRepository()}<br>
 * <br>
 * An ACL is a flat text file and contains a list
 * of user names and the allowed access.<br>
 * <br>
 * Example atop.acl:<br>
 * <code>
 * config1: tr: config1/#, config2/#<br>
 * config1: tw: config1/#<br>
 * config1: qr: config1/#, config2/#<br>
 * config1: qw: config1/#, config2/#<br>
 * alice: tr: alice/#, bob/#<br>
 * alice: tw: alice/#<br>
 * alice: qr: alice/#, bob/#<br>
 * alice: tw: alice/#<br>
 * </code><br>
 * Before the repository is first requested the file name
 * needs to be set by property:<br>
 * <code>
 * System.setProperty("ACL_FILE_NAME", "/opt/atop/atop.acl");
 * </code>
 */
public class AccessControlRepositoryImpl  implements IAccessControlRepository {
	
	/**
	 * Internal key suffixes: 'q' = queue, 't' = topic, 'r' = read, 'w' = write
	 */
	private static final String QUEUE_READ   = "qr";
	private static final String QUEUE_WRITE  = "qw";
	private static final String TOPIC_READ   = "tr";
	private static final String TOPIC_WRITE  = "tw";
	private static final String ACL_PATTERN = "^(.+):(.+):(.+)$";
	private static final Pattern pattern     = Pattern.compile(ACL_PATTERN);
	
	private static AccessControlRepositoryImpl repository = null;
	private        Hashtable table;
	private static long modified = -1;
	private static File file;
	private static String fname;
	
	/**
	 * Create the ACL repository and load it from file
	 * 
	 * @param fileName file name and location
	 * @throws IOException in case of problem while loading ACL from file
	 */
	private AccessControlRepositoryImpl(String fileName) throws IOException {
		fname = fileName;
		file = new File(fname);
		table = new Hashtable();
		loadAclFromFile(fname);
	}
	
	
	/**
	 * Load the ACL from a text file
	 * @param fname Text file with ACL
	 * @throws IOException
	 */
	private  void loadAclFromFile(String fname)
	throws IOException {
		
		modified = file.lastModified();

		FileReader  fileReader = null;
		try {
			fileReader = new FileReader(fname);

		 	BufferedReader br = new BufferedReader(fileReader);
		 	
		 	String line = null;
		 	int    i = 1;// line number, used by the error message below
		 	
		 	while ((line = br.readLine()) != null) {
	         	Matcher matcher = pattern.matcher(line);
	         	
	        	if (matcher.find()) {
	        		// this is a correct line, so put in repository
	        		String name  = matcher.group(1);
	        		String right = matcher.group(2).trim();
	        		String nameList[] = matcher.group(3).trim().split(",\\s*");
	        		
	        		if (right.equalsIgnoreCase(QUEUE_READ))
	        			table.put(name + QUEUE_READ,  nameList);
	        		else if (right.equalsIgnoreCase(QUEUE_WRITE))
	        			table.put(name + QUEUE_WRITE,  nameList);
	        		else if (right.equalsIgnoreCase(TOPIC_READ))
	        			table.put(name + TOPIC_READ,  nameList);
	        		else if (right.equalsIgnoreCase(TOPIC_WRITE))
	        			table.put(name + TOPIC_WRITE,  nameList);
	        	}
	        	else {
	        		System.err.println("Could not parse line " + i + " in ACL repository " + fname);
	        	}
	        	i++;
	      	}

		} catch (IOException ioe) {
			throw ioe;
		}
		finally {
			if (fileReader != null)
				fileReader.close();
		}
	}

	
	/**
	 * get singleton ACLFileRepostory instance, reloading the file if it changed
	 * @return the repository instance
	 * @throws IOException in case the ACL file cannot be read
	 */
	public synchronized static AccessControlRepositoryImpl getRepository()
	throws IOException {
		String fname = System.getProperty("ACL_FILE_NAME");

		if (fname == null)
			throw new IOException("Missing ACL_FILE_NAME property.");
		
		if (repository == null)
			repository = new AccessControlRepositoryImpl(fname);

		if (modified != file.lastModified())
			repository = new AccessControlRepositoryImpl(fname);
		
		return repository;
	}

	
	/**
	 * Get the queue ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Queue read ACLs entries
	 */
	public String[] getReadAccessQueues(String user) {
		return (String[])table.get(user + QUEUE_READ);
	}

	/**
	 * Get the topic ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Topic read ACLs entries
	 */
	public String[] getReadAccessTopics(String user) {
		return (String[])table.get(user + TOPIC_READ);
	}

	/**
	 * Get the queue ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Queue write ACLs entries
	 */
	public String[] getWriteAccessQueues(String user) {
		return (String[])table.get(user + QUEUE_WRITE);
	}

	/**
	 * Get the topic ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Topic write ACLs entries
	 */
	public String[] getWriteAccessTopics(String user) {
		return (String[])table.get(user + TOPIC_WRITE);
	}
}
