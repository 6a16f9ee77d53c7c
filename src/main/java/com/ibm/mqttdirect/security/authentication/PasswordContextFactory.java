package com.ibm.mqttdirect.security.authentication;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The PasswordFactory creates a file based Naming Context from a password file in the format of /etc/shadow.
 * This class does not use any JNDI environment parameters. The name of the password file is found by looking at the
 * System property called PASSWORD_FILE_NAME.
 * The PasswordFactory keeps a single context and recreates it when the password file has been modified.
 * 
 * It is used directly by the classes that extend the authentication interface:
 * <ul>
 * <li> SingleFileLoginModule</li>
 * <li> CertificateLoginModule</li>
 * </ul>
 * 
 * The context is obtained as follows:
 * <pre>
 * <code>Context passwordContext = PasswordContextFactory.getPasswordContext();</code>
 * </pre>
 * 
 * The entries in the password files are UserRecords. This is a group of data that allows the password to be checked.
 */
public final class PasswordContextFactory {
    private static Context context;
    private static File file;

    public PasswordContextFactory() throws IOException {
		super();
		synchronized (PasswordContextFactory.class) {
			loadFile();
			// Force the next getPasswordContext call to rebuild from the loaded file
			context = null;
		}
    }

    private static long modified = -1l;
    private static final void loadFile() throws IOException {
        String fileName = System.getProperty("PASSWORD_FILE_NAME");
        System.out.println("Password file == " + fileName);
        if (fileName == null) {
            throw new IOException("Need to set property PASSWORD_FILE_NAME");
        }
        file = new File(fileName);
        modified = file.lastModified();
    }

    public static final synchronized Context getPasswordContext() throws IOException, NamingException {
        if (context == null || modified != file.lastModified()) {
        	// Load the actual file, just to be sure
            loadFile();
            // Parses the file and creates the set of user records indexed on IDs
            LinuxPasswordStore store = new LinuxPasswordStore();
            Hashtable userRecords = store.createUserRecordsFromFile(file);
            // Create a hash table that links to the context definition.
            Hashtable tab = new Hashtable();
            tab.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.mqttdirect.security.authentication.SingleFileInitialContextFactory");
            // Put the existing set of user records in the table
            tab.put("USER_RECORDS", userRecords);
            // Create the context
            context = new InitialContext(tab);
        }
        return context;
    }
}
