/*
 * Adds per-client access checks to a broker connection. Before a publication or subscription is
 * created, the client's authenticated subject is checked against the access controller for that
 * topic, and a refusal or a controller failure becomes a BrokerComponentException. Sessions
 * created by this connection get an adapter that answers their destination checks with the same
 * controller and subject, mapping queue and topic actions to read or write operations. Once a
 * check passes, each overridden method hands off to the base connection.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.internal.security.access.AccessCtrlHandle;
import com.ibm.micro.internal.security.access.DecisionRequest;
import com.ibm.micro.spi.AccessController;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.security.access.AccessException;
import com.ibm.mqttdirect.security.access.AuthorizationException;
import com.ibm.mqttdirect.security.access.IClientAccessController;

import java.io.Serializable;
import java.util.Hashtable;

import javax.security.auth.Subject;

/********************************************************************************
 * SecureBrokerConnectionImpl
 *******************************************************************************/
public class SecureBrokerConnectionImpl extends BrokerConnectionImpl {

	/**
	 * Both fields are fixed at construction and shared by the checks here and by the adapter
	 * handed to each session.
	 */
	private final IClientAccessController accessController;
	private final Subject subject;

	/******************************************************************************
	 * SecureBrokerConnectionImpl
	 * @param cmp ClientManager
	 * @param me Messaging engine
	 * @param p Persistence
	 * @param log ComponentLog
	 * @param trc Trace
	 * @param ac IClientAccessController
	 * @param sub Subject
	 * @throws BrokerComponentException
	 *******************************************************************************/
	public SecureBrokerConnectionImpl(ClientManager cmp,
			MessagingEngine me, Persistence p, ComponentLog log,Trace trc, 
			IClientAccessController ac,Subject sub) throws BrokerComponentException {
		// The base connection is built first; access checks apply only through the overrides
		// below.
		super(cmp,me,p,log,trc);
		this.accessController = ac;
		this.subject = sub;
	}
	
	/*******************************************************************************
	* createSessionProvider
	* @param msgId - session ID
	* @param bsp - Broker service
	* @param transacted - Transaction flag
	* @param md - Message dispatcher
	* @param bc - Broker connection
	* @param clientID - Client ID
	* @param inLog Component log
	*******************************************************************************/
	protected SessionProvider createSessionProvider(int msgId,BrokerServiceProvider bsp,
			boolean transacted,MessageDispatcher md,BrokerConnection bc,String clientID,
			IComponentLog inLog,Trace trace) {
		// The secure session carries the same access controller and subject, so producers and
		// consumers are checked as well.
		// The session asks an access controller about each destination; here that is this
		// connection's controller, asked about its subject.
		AccessController controller = new AccessController() {
			// Returns 1 when access is granted and 0 when it is refused or the controller throws;
			// the handle argument is not consulted.
			public int checkAccess(AccessCtrlHandle handle, DecisionRequest req) {
				int operation;
				// Resource type 2 maps to queue operations, where action 8 is a read and any other
				// action is a write; any other resource type maps to topic operations, where
				// action 2 is a read. For example, resource type 2 with action 4 asks for
				// QUEUE_WRITE.
				if (req.resourceType == 2) {
					operation = (req.action == 8) ? IClientAccessController.QUEUE_READ : IClientAccessController.QUEUE_WRITE;
				} else {
					operation = (req.action == 2) ? IClientAccessController.TOPIC_READ : IClientAccessController.TOPIC_WRITE;
				}
				try {
					return accessController.isOk(subject, req.resourceName, operation) ? 1 : 0;
				} catch (AccessException ae) {
					// Inside the adapter a controller failure counts as a denial rather than being
					// thrown.
					return 0;
				}
			}
		};
		// The adapter is passed to the secure session along with a one-element handle array
		// holding null, which checkAccess above does not read.
		SecureSessionProvider sp = new SecureSessionProvider(msgId,bsp,transacted,md,bc,inLog,trace,
				controller, new AccessCtrlHandle[] {null}, null, clientID);		
		return sp;
	}
	
	public Publication createPublication(String clientAddress, String topic, int qos,
			boolean retained, int priority, Hashtable properties, PayloadBuffer buffer)
			throws BrokerComponentException {
		// The check runs before the base call, so no publication is created for an unauthorized
		// client; each publication overload below follows the same pattern.
		checkTopicWriteAccess(topic);
		return super.createPublication(clientAddress, topic, qos, retained, priority, properties, buffer);
	}

	public Publication createPublication(String clientAddress, String topic, int qos,
			boolean retained, int priority, MessageProperties properties, PayloadBuffer buffer)
			throws BrokerComponentException {
		checkTopicWriteAccess(topic);
		return super.createPublication(clientAddress, topic, qos, retained, priority, properties, buffer);
	}

	public Publication createPublication(String clientAddress, String topic, int qos,
			boolean retained, int priority, Hashtable properties, Serializable payload)
			throws BrokerComponentException {
		checkTopicWriteAccess(topic);
		return super.createPublication(clientAddress, topic, qos, retained, priority, properties, payload);
	}

	public Publication createPublication(String clientAddress, String topic, int qos,
			boolean retained, int priority, MessageProperties properties, Serializable payload)
			throws BrokerComponentException {
		checkTopicWriteAccess(topic);
		return super.createPublication(clientAddress, topic, qos, retained, priority, properties, payload);
	}

	public Publication createPublication(String clientAddress, String topic, int qos,
			boolean retained, int priority, Hashtable properties, MessagePayload messagePayload)
			throws BrokerComponentException {
		checkTopicWriteAccess(topic);
		return super.createPublication(clientAddress, topic, qos, retained, priority, properties, messagePayload);
	}

	public Publication createPublication(String clientAddress, String topic, int qos,
			boolean retained, int priority, MessageProperties properties, MessagePayload messagePayload)
			throws BrokerComponentException {
		checkTopicWriteAccess(topic);
		return super.createPublication(clientAddress, topic, qos, retained, priority, properties, messagePayload);
	}

	public Subscription createSubscription(String clientAddress, boolean durable, String topic,
			String selector, int qos, String context) throws BrokerComponentException {
		// Subscriptions need read access on the topic, checked before the base connection creates
		// anything; the other subscription overloads do the same.
		checkTopicReadAccess(topic);
		return super.createSubscription(clientAddress, durable, topic, selector, qos, context);
	}

	public Subscription createSubscription(String clientAddress, String topic, boolean noLocal,
			String selector, int qos, String context) throws BrokerComponentException {
		checkTopicReadAccess(topic);
		return super.createSubscription(clientAddress, topic, noLocal, selector, qos, context);
	}

	public Subscription createSubscription(String clientAddress, String topic, String id,
			boolean noLocal, String selector, int qos) throws BrokerComponentException {
		checkTopicReadAccess(topic);
		return super.createSubscription(clientAddress, topic, id, noLocal, selector, qos);
	}

	/**
	 * Checks that the client may publish to the topic, for example its will's.
	 */
	public void checkTopicPublishAccess(String topic) throws BrokerComponentException {
		// Public entry to the same write check used when creating publications.
		checkTopicWriteAccess(topic);
	}

	private void checkTopicWriteAccess(String topic) throws BrokerComponentException {		
		int op = 3; // publish access
		try {
			// A false answer becomes an AuthorizationException naming the topic, wrapped in
			// BrokerComponentException; unlike in the session adapter, a controller failure here
			// is thrown rather than treated as a denial.
			if(!accessController.isOk(subject,topic,op)) {
				throw new BrokerComponentException(
					new AuthorizationException("Client not authorized for write access on "+topic));
			}
		} catch (AccessException e) {
			throw new BrokerComponentException(e);
		}
	}
	
	private void checkTopicReadAccess(String topic) throws BrokerComponentException {		
		int op = 2; // subscribe access
		try {
			if(!accessController.isOk(subject,topic,op)) {
				throw new BrokerComponentException(
					new AuthorizationException("Client not authorized for read access on "+topic));
			}
		} catch (AccessException e) {
			throw new BrokerComponentException(e);
		}
	}
}
