/*
 * Builds broker connections that enforce security. Each connection first logs in through the
 * BrokerLogin JAAS configuration, using a callback handler built from the stack parameters. It
 * then gets an access controller for the resulting subject, and both are handed to a
 * SecureBrokerConnectionImpl.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.security.access.ClientAccessControllerFactory;
import com.ibm.mqttdirect.security.access.IClientAccessController;
import com.ibm.mqttdirect.security.authentication.BrokerAuthenticationCallbackHandler;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/********************************************************************************
 * SecureClientManagerProvider
 *  
 */
public class SecureClientManagerProvider extends ClientManagerProvider {
	
	/*******************************************************************************
	* createBrokerConnection
	* @param sp Stack parameters
	* 
	*******************************************************************************/
	public BrokerConnection createBrokerConnection(StackParameters sp) throws BrokerComponentException {
		SecureBrokerConnectionImpl bc = null;
		IClientAccessController ac = null;		
		LoginContext lc;
		try {
			lc = new LoginContext("BrokerLogin", new BrokerAuthenticationCallbackHandler(sp));
			// A failed login is wrapped and rethrown, and no connection is created.
			lc.login();
		} catch (LoginException le) {
			throw new BrokerComponentException(le);
		}
		final Subject sub = lc.getSubject();			
		// The subject from the successful login is the identity behind every access check this
		// connection makes.
		ac = ClientAccessControllerFactory.getInstance(sub);
		
		bc = new SecureBrokerConnectionImpl(this,messagingEngine, persistence, log, trace, ac, sub);
		return (BrokerConnection) bc;
	}
}
