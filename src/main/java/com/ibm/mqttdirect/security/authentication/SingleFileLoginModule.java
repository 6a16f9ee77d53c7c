package com.ibm.mqttdirect.security.authentication;

import com.ibm.mqttdirect.security.access.AccessControlRepositoryImpl;
import com.ibm.mqttdirect.security.access.IAccessControlRepository;

import java.io.IOException;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This <code>LoginModule</code> implementation provides authentication of the client's user and password against the information held in a local password file in the format of "/etc/shadow".
 * 
 * <p>This login module requires the support of a Callback Handler, such as the BrokerAuthenticationCallbackHandler
 * that provides callbacks for username, password and certificates obtained from the StackParameters.
 * 
 * <p>The UserName callback is used to obtain the client's username. This values is used to find the correct entry
 * in the /etc/shadow file - if the file is setup using normal procedures.
 * 
 * <p>The Password callback is then used to obtain the cleartext password sent by the client that is then hashed
 * using the MD5-crypt scheme and then compared with the value in the /etc/shadow file.
 * Be warned that the format of the shdow file varies between different Unix and Linux derivations
 * 
 * After the login module has beem committed (i.e. has found an ID and password match) it tries to obtain any access
 * roles for the user. This is implementated by queries to a repository, implemented by 
 * {@link com.ibm.mqttdirect.security.access.AccessControlRepositoryImpl}
 */
public class SingleFileLoginModule implements LoginModule {
	/* Required for this LoginModule, from JAAS */
    private Subject subject;
    private Context iContext;
    private CallbackHandler callbackHandler;

    // flag to indicate is the stack has been successfully authenticated
    private boolean succeeded = false;
    // flag to indicate if authentication has been committed
    private boolean commitSucceeded = false;

    // The user record that is used to cross check the password and obtain user access rights
    private UserRecord user;
    // The Principal added to the Subject on commit
    private SingleFilePrincipal principal;
    // A configured interface to a repository that contains the access rights for
    // the named Principal
    private IAccessControlRepository aclRepository;

    /*
     * This method is called by LoginContext to set the LoginModule's mandated
     * objects which can be used in LoginModule implementation.
     *
     * Variables are stored as instance variables. The "shared state" and the "options" variables are ignored.
     * 
     * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    public void initialize(Subject s, CallbackHandler cb, Map sharedMap, Map options) {
        subject = s;
        callbackHandler = cb;

        try {
            iContext = PasswordContextFactory.getPasswordContext();
            aclRepository = AccessControlRepositoryImpl.getRepository();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This method is called by LoginContext to authenticate Subject.
     *
     * Callbacks are used to obtain Username and Password for authentication
     * check. <code>succeeded<code> is updated according to the result of
     * authentication.
     */
    public boolean login() throws LoginException {
        if (iContext == null || aclRepository == null) {
            throw new LoginException("Login module not initialized");
        }
        try {
        	// Get name and password
            NameCallback nameCb = new NameCallback("User id ? ");
            PasswordCallback passwordCb = new PasswordCallback("Password ? ", true);

            Callback[] cb = new Callback[2];
            cb[0] = nameCb;
            cb[1] = passwordCb;
            callbackHandler.handle(cb);

            String name = nameCb.getName();
            if (name == null) {
                throw new LoginException("No name supplied");
            }
            user = (UserRecord) iContext.lookup(name);

            char[] password = passwordCb.getPassword();
            if (password == null)
                throw new LoginException("No password supplied");
            String digest = LinuxPasswordStore.hash(password, user.salt);
            for (int i = 0; i < password.length;  i++)
            	password[i] = 0;
            password = null;
            passwordCb = null;
            succeeded = user.digest.equals(digest);
            return succeeded;
        } catch (UnsupportedCallbackException e) {
            e.printStackTrace();
            throw new LoginException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoginException();
        } catch (NamingException e) {
            e.printStackTrace();
            throw new LoginException();
        }
    }

    /**
     * Adds a principal carrying the user's access rights to the Subject.
     */
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }

        // Create a SingleFilePrincipal field.
        principal = new SingleFilePrincipal(user);
        // Take the User Name and query the Access Control Repository for access rights
        String[] qr = aclRepository.getReadAccessQueues(user.name);
        if (qr != null)
        for  (int i = 0; i < qr.length; i++) {
            principal.addQueueReadPermission(qr[i]);
        }
        String[] qw = aclRepository.getWriteAccessQueues(user.name);
        if (qw != null)
        for  (int i = 0; i < qw.length; i++) {
            principal.addQueueWritePermission(qw[i]);
        }
        String[] tr = aclRepository.getReadAccessTopics(user.name);
        if (tr != null)
        for  (int i = 0; i < tr.length; i++) {
            principal.addTopicReadPermission(tr[i]);
        }
        String[] tw = aclRepository.getWriteAccessTopics(user.name);
        if (tw != null)	
        for  (int i = 0; i < tw.length; i++) {
            principal.addTopicWritePermission(tw[i]);
        }

        /*
         * add the principal representing the user
         * to the Subject if not already added.
         */
        if (!subject.getPrincipals().contains(principal)) {
            subject.getPrincipals().add(principal);
        }

        commitSucceeded = true;
        return true;
    }

    /*
     * This method is called by LoginContext when at least one of the
     * LoginModule in the login Configuration for the application fails. In this
     * method, if this LoginModule was committed its principal is removed
     * from the Subject, otherwise its state is reset.
     */
    public boolean abort() throws LoginException {
        if (!succeeded) {
            return false;
        } else if (commitSucceeded) {
            logout();
        } else {
            succeeded = false;
        }
        return true;
    }

    /*
     * Removes the principal this LoginModule has set from the Subject
     * and resets its state.
     */
    public boolean logout() throws LoginException {

        subject.getPrincipals().remove(principal);

        principal = null;
        user = null;

        commitSucceeded = false;
        succeeded = false;

        return true;
    }
}
