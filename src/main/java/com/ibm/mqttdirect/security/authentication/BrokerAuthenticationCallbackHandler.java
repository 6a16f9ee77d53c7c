package com.ibm.mqttdirect.security.authentication;

import com.ibm.mqttdirect.core.StackParameters;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * <p>
 * Implement the utlity interface that handles a number of callback commands to
 * return things like user id, passowrd and certificates.
 * </p>
 * @see javax.security.auth
 */
public class BrokerAuthenticationCallbackHandler implements CallbackHandler {

	/**
	 * The value class that carries the information required by the Callback handler.
	 */
	protected StackParameters params;

	/**
	 * Creates an instance of the callback handler that will do work and return
	 * information in the parameters in the speicifed value object.
	 * 
	 * @param params an instance of the StackParameters used by the broker.
	 * 
	 * @see com.ibm.mqttdirect.core.StackParameters
	 */
	public BrokerAuthenticationCallbackHandler(StackParameters params) {
		super();
		this.params = params;
	}

	/**
	 * This is called by the <code>login</code> method of an instance of
	 * the <code>LoginModule</code> provided by the application that controls whjch
	 * authentication procedure is to be called. It, the login module,
	 * will make callbacks for username, password or certificate.
	 * <p>
	 * This implementation supplies the name and password and client certificate
	 * from the <code>StackParameters</code> object supplied on construction
	 * 
	 * @param cb the arry of callbacks to process, from the <code>login</code> Method.
	 * @see javax.security.auth.spi.LoginModule#login()
	 */
	public void handle(Callback[] cb) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < cb.length; i++) {
			if (cb[i] instanceof NameCallback) {
				NameCallback nb = (NameCallback) cb[i];
				if (params != null) {
					nb.setName((String) params.getStackParamValue("clientname"));
				} else {
					nb.setName(null);
				}
			}
			if (cb[i] instanceof PasswordCallback) {
				PasswordCallback pb = (PasswordCallback) cb[i];
				if (params != null) {
					char[] password = (char[]) params.getStackParamValue("clientpasswd");
					pb.setPassword(password);
					password = null;
				} else {
					pb.setPassword(null);
				}
				pb = null;
			}
			if (cb[i] instanceof CertificateCallback) {
				CertificateCallback certb = (CertificateCallback) cb[i];
				if (params != null) {
					Certificate[] certificate = (Certificate[]) params.getStackParamValue("peercertificates");
					certb.setCertificateChain(certificate);
					certificate = null;
				} else {
					certb.setCertificateChain(null);
				}
			}

		}
	}
}
