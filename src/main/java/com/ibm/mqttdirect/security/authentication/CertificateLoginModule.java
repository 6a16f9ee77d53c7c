package com.ibm.mqttdirect.security.authentication;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class CertificateLoginModule implements LoginModule {
    private CallbackHandler callbackHandler;

    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    private Certificate[] certificateChain;

    private CertificatePrincipal principal;
    private Subject subject;
    private Context iContext;

    /*
     * This method is called by LoginContext to set the LoginModule's mandated
     * objects which can be used in LoginModule implementation.
     *
     * Variables are stored as instance variables. The "shared state" and the
     * "options" variables are ignored.
     */
    public void initialize(Subject s, CallbackHandler cb, Map sharedMap, Map options) {
        subject = s;
        callbackHandler = cb;

        try {
            iContext = PasswordContextFactory.getPasswordContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This method is called by LoginContext to authenticate Subject.
     *
     * A callback is used to obtain the certificate chain for the authentication
     * check. <code>succeeded<code> is updated according to the result of
     * authentication.
     */
    public boolean login() throws LoginException {
        System.out.println("Trying to authenticate with certificate ...");
        try {
            CertificateCallback certCallback = new CertificateCallback();
            Callback[] cb = new Callback[1];
            cb[0] = certCallback;
            callbackHandler.handle(cb);

            certificateChain = certCallback.getCertificateChain();

            if (certificateChain != null && certificateChain.length > 0) {
                Principal p = ((X509Certificate) certificateChain[0]).getSubjectDN();
                // the subject of the client's own (first) certificate must be a known user in the password context
                String name = p.getName();
                UserRecord user = (UserRecord) iContext.lookup(name);
                succeeded = user != null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException();
        }
        System.out.println("result == " + succeeded);
        return succeeded;
    }

    /*
     * This method is called by LoginContext when the authentication is
     * completed. It's called only if the whole authentication is
     * successfully completed. In this method, this LoginModule is committed.
     */
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }

        principal = new CertificatePrincipal(certificateChain);

        if (!subject.getPrincipals().contains(principal)) {
            subject.getPrincipals().add(principal);
        }
        if (!subject.getPublicCredentials().contains(certificateChain)) {
            subject.getPublicCredentials().add(certificateChain);
        }

        commitSucceeded = true;
        return true;
    }

    /*
     * This method is called by LoginContext when at least one of the
     * LoginModule in the login Configuration for the application fails.
     * In this method, this LoginModule is aborted.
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
     * Removes the principal and the certificate chain this LoginModule has
     * set from the Subject and resets its state.
     */
    public boolean logout() throws LoginException {
        subject.getPrincipals().remove(principal);
        subject.getPublicCredentials().remove(certificateChain);

        principal = null;
        certificateChain = null;

        commitSucceeded = false;
        succeeded = false;

        return true;
    }
}
