/*
 * Describes an MQTT bridge connection as named properties. It adds a broker and a keepalive to the
 * host and port of its TCP parent. validate calls the getters that each case needs and discards
 * their values, so any exception they raise stops validation before the parent builds the request.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.MQTTConnectionDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class MQTTConnectionDefinitionImpl  extends TCPConnectionDefinitionImpl implements
		MQTTConnectionDefinition {

	public static final String BROKER = "broker";
	public static final String KEEPALIVE = "keepalivesecs";
	
	protected MQTTConnectionDefinitionImpl(AdminProperties response) {
		super(response);
	}
	
	public MQTTConnectionDefinitionImpl(String name) throws AdminException {
		super(name);
		// Tags the definition with the class string MQTT, which PipeDefinitionImpl compares when
		// it rebuilds a connection from stored properties.
		this.setClassName("MQTT");
	}
	
	public String getBroker() throws AdminException {
		return getProperty(BROKER);
	}

	public void setBroker(String broker) throws AdminException {
		this.setProperty(BROKER, broker);
	}

	public short getKeepalive() throws AdminException {
		return getShortProperty(KEEPALIVE);	
	}

	public void setKeepalive(short keepalive) throws AdminException {
		// Stored as a decimal string, so 30 becomes "30", which getShortProperty reads back.
		this.setProperty(KEEPALIVE, String.valueOf(keepalive));
	}
	
	/*
	 * Validate the possible presence and values of keys in the connection definition
	 */
	protected AdminRequest validate() throws AdminException {
		// A local connection is checked for a broker and a remote one for host and port; keepalive
		// is checked in both cases.
		boolean local = isLocal();
		if (!local) {
			getPort();
			getHost();
		} else {			
			getBroker();
		}
			
		getKeepalive();
		return super.validate();
	}
	
}
