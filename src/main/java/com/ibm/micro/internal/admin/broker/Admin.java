package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.security.access.AccessCtrlHandle;
import com.ibm.micro.internal.security.access.Environment;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.ws.objectManager.Transaction;

/**
 * The admin component as the publish/subscribe engine sees it: it is handed every message
 * published on a "$SYS" topic.
 */
public interface Admin {
	public void handleMessage(Transaction transaction, ManagedMessage message, AccessCtrlHandle[] accessCtrlHandles, Environment environment)
			throws BrokerComponentException;
}
