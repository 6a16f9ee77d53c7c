/*
 * Describes an MQJMS connection, marked by the class name "MQJMS", whose queue manager, channel,
 * sync queue, broker version and dead-letter queue are stored as string properties. Optional
 * getters fall back to defaults: channel SYSTEM.DEF.SVRCONN, sync queue fmb.sync.q, dead-letter
 * queue SYSTEM.DEAD.LETTER.QUEUE and broker version 1. validate checks host and port only for
 * connections that are not local.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.MQJMSConnectionDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class MQJMSConnectionDefinitionImpl extends TCPConnectionDefinitionImpl implements MQJMSConnectionDefinition {

	public static final String			QUEUEMANAGER					= "queueManager";
	public static final String			CHANNEL							= "channel";
	public static final String			SYNCQ							= "syncQName";
	public static final String			BROKER_VERSION						= "brokerVersion";

	private static final String			DEAD_LETTER_QUEUE 			= "deadLetterQueue";

	protected MQJMSConnectionDefinitionImpl(AdminProperties response) {
		super(response);
	}

	public MQJMSConnectionDefinitionImpl(String name) throws AdminException {
		super(name);
		setClassName("MQJMS");
	}

	public String getQueueManager() throws AdminException {
		return getProperty(QUEUEMANAGER);
	}

	public void setQueueManager(String queueManager) throws AdminException {
		setProperty(QUEUEMANAGER, queueManager);
	}

	public String getChannel() {
		return getProperty(CHANNEL,"SYSTEM.DEF.SVRCONN");
	}

	public void setChannel(String channel) throws AdminException {
		setProperty(CHANNEL, channel);
	}

	protected AdminRequest validate() throws AdminException {

		boolean local = isLocal();

		// host and port are only needed for a remote queue manager
		if (!local){
			getPort();
			getHost();
		}
		
		return super.validate();	
	}

	@Override
	public void setSyncQName(String syncQname) throws AdminException {
		setProperty(SYNCQ, syncQname);
	}

	@Override
	public String getSyncQName() {
		return getProperty(SYNCQ,"fmb.sync.q");
	}
	
	public void setBrokerVersion(int version) throws AdminException{
		// Only 1 and 2 are accepted, and the value is stored as decimal text; for example, 2
		// becomes "2", which getBrokerVersion parses back.
		if(version != 1 && version != 2){
			throw new AdminException(BridgeImpl.INVALID_PROPERTY_VALUE + BROKER_VERSION);
		}
		setProperty(BROKER_VERSION, String.valueOf(version));
	}
	
	public int getBrokerVersion(){
		try {
			// Returns 1 when the property is unset, and also when reading the stored text fails
			// with AdminException.
			return getIntProperty(BROKER_VERSION, String.valueOf(1));
		} catch (AdminException e) {
			return 1;
		}
	}
	
	public void setDeadLetterQName(String queueName) throws AdminException{
		setProperty(DEAD_LETTER_QUEUE, queueName);
	}
	
	public String getDeadLetterQName(){
		return getProperty(DEAD_LETTER_QUEUE, "SYSTEM.DEAD.LETTER.QUEUE");
	}


}
