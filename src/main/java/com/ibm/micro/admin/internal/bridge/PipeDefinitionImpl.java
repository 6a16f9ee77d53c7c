/*
 * Builds and checks the definition of a bridge pipe, held as nested admin properties. These are a
 * connection node plus inbound and outbound direction nodes, each holding flows, default
 * transformations and notification settings. Connection, flow and notification setters validate
 * the supplied child definition and store the resulting properties under the matching key, while
 * getters read a node back and wrap it in the matching implementation class. validate requires a
 * connection and at least one flow, checks each flow's destination types against the connection
 * type, then delegates to the parent. Direction lookups go through getDirectionNode.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.DuplicateResourceException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.admin.bridge.ConnectionDefinition;
import com.ibm.micro.admin.bridge.DestinationDefinition;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.JNDIConnectionDefinition;
import com.ibm.micro.admin.bridge.NotificationDefinition;
import com.ibm.micro.admin.bridge.PipeDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinitionList;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;

import java.util.Iterator;
import java.util.Vector;

public class PipeDefinitionImpl extends SharedBridgeProperties implements
		PipeDefinition {

	private static final String CONNECTION = "connection";
	private static final String INBOUND = "inbound";
	private static final String OUTBOUND = "outbound";
	private static final String NOTIFICATION = "notification";
	protected static final String FLOW = "flow";
	private static final String EXISTS = "exists";
	private static final String RUNNING = "running";
		
	private AdminResponse response;

	/**
	 * Rebuilds the concrete connection class from the class string stored in the connection node,
	 * and an unknown string throws AdminException. An InvalidParameterException while reading is
	 * rethrown as a required-property error naming connection; other AdminExceptions pass through
	 * unchanged.
	 */
	public ConnectionDefinition getConnection() throws AdminException {
		try {
			AdminProperties props = getPropertiesArrayProperty(CONNECTION);

			if (props.getStringProperty("class").equals("MQTT")) {
				return new MQTTConnectionDefinitionImpl(props);
			} else if (props.getStringProperty("class").equals("SECMQTT")) {
				return new SecureMQTTConnectionDefinitionImpl(props);
			} else if (props.getStringProperty("class").equals("MQJMS")) {
				return new MQJMSConnectionDefinitionImpl(props);
			} else if (props.getStringProperty("class").equals("JNDI")) {
				return new JNDIConnectionDefinitionImpl(props);
			}
			else {
				throw new AdminException("Invalid connection type");
			}
		} catch (InvalidParameterException e) {
			throw new InvalidParameterException(BridgeImpl.PROPERTY_REQUIRED + CONNECTION);
		}
	}

	/**
	 * Dispatches on the type string to the matching implementation, whose validate returns the
	 * request stored under connection. The object is cast to the class its type names, so type and
	 * class must agree. Null is rejected before anything is stored.
	 */
	public void setConnection(ConnectionDefinition connection)
			throws AdminException {
		if (connection == null) {
			throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + CONNECTION);
		} else {
			AdminRequest request;
			if (connection.getType().equals("MQTT")) {
				request = ((MQTTConnectionDefinitionImpl)connection).validate();
			} else if (connection.getType().equals("SECMQTT")) {
				request = ((SecureMQTTConnectionDefinitionImpl)connection).validate();
			} else if (connection.getType().equals("MQJMS")) {
				request = ((MQJMSConnectionDefinitionImpl)connection).validate();
			} else if (connection.getType().equals("JNDI")) {
				request = ((JNDIConnectionDefinitionImpl)connection).validate();
			} else {
				throw new AdminException("Invalid connection type");
			}
			setPropertiesArrayProperty(CONNECTION , request);
		}
	}

	public String[] getInboundFlowNames() throws AdminException {
		return this.getFlowNames(INBOUND);
	}
	
	/**
	 * Lists one direction's flow names in the order the flow node iterates them. A missing
	 * direction node or flow node throws InvalidParameterException, which validate relies on to
	 * treat that direction as having no flows. An empty flow node gives an empty array.
	 */
	private String[] getFlowNames(String type) throws AdminException {
		AdminProperties direction = this.getDirectionNode(type,FLOW);
		AdminProperties flows = direction.getAdminPropertiesProperty(FLOW);
		
		if (flows == null) {
			throw new InvalidParameterException(BridgeImpl.PROPERTY_NOT_SET + FLOW);
		} else {
			Iterator i = flows.getProperties();
			Vector names = new Vector();
			while(i.hasNext()) {
				AdminPropertiesAdminProperty flow = (AdminPropertiesAdminProperty)i.next();
				names.add(flow.getName());
			}
			String[] namesS = new String[names.size()];
			for (int j=0; j<names.size(); j++) {
				namesS[j] = (String)names.elementAt(j);
			}
			return namesS;
		}
	}

	public String[] getOutboundFlowNames() throws AdminException {
		return this.getFlowNames(OUTBOUND);
	}

	public TransformationDefinitionList getDefaultInboundTransformations()
			throws AdminException {
		return getDefaultTransformationList(INBOUND);
	}

	public TransformationDefinitionList getDefaultOutboundTransformations()
			throws AdminException {
		return getDefaultTransformationList(OUTBOUND);
	}
	
	public void setDefaultInboundTransformations(
			TransformationDefinitionList transformationList)
			throws AdminException {
		this.setDefaultTransformationList(
				(TransformationDefinitionListImpl)transformationList,
				INBOUND);
		
	}

	public void setDefaultOutboundTransformations(
			TransformationDefinitionList transformationList)
			throws AdminException {
		this.setDefaultTransformationList(
				(TransformationDefinitionListImpl)transformationList,
				OUTBOUND);
	}

	/**
	 * Requires a readable connection and at least one flow. It then checks each flow's destination
	 * types against the connection type, and for JNDI connections the QoS 2 rule, before
	 * delegating to the parent.
	 */
	protected AdminRequest validate() throws AdminException {
		//get connection object
		ConnectionDefinition cd = getConnection();
		//need to get the flow names
		String[] namesOut = null;
		int outFlowSize = 0;
		int inFlowSize = 0;
		// outFlows records whether the outbound names could be read; namesOut stays null when they
		// could not, which skips the outbound loop below.
		boolean outFlows = true;
		//need to check at least one flow has been set
		 try {
			 namesOut = getOutboundFlowNames();
			 outFlowSize = namesOut.length;
		 } catch (AdminException e) {
			 outFlows = false;
		 }
		 try {
			 inFlowSize = getInboundFlowNames().length;
		 } catch (AdminException e) {}
		 
		 // For example, no outbound node plus an inbound node with two flows leaves outFlowSize 0
		 // and inFlowSize 2, so the check passes and only the inbound loop runs.
		 if ((outFlowSize==0) && (inFlowSize==0)) {
			 throw new InvalidParameterException("No flows are set, at least one flow must be added.");
		 }
		
		//need to validate inbound flows
		if (inFlowSize > 0) {
			// Names are read again here, because the earlier call only kept the count.
			String[] inFlowNames = this.getInboundFlowNames();
			for (int j=0; j<inFlowNames.length; j++) {		
				FlowDefinition fd = getInboundFlow(inFlowNames[j]);
				//check for invalid MQTT bridges
				if ((cd.getType().equalsIgnoreCase("MQTT")) || cd.getType().equalsIgnoreCase("SECMQTT")) {
					// Over MQTT or secure MQTT, every inbound source must be a topic; a single
					// non-topic source rejects the whole pipe.
					DestinationDefinition sourcedest[] = fd.getSources();
					for (int i=0; i<sourcedest.length;i++) {
						if (!sourcedest[i].getType().equals("TOPIC")) {
							throw new InvalidParameterException("MQTT bridge connections only support topic destinations as inbound flow sources.");
						}
					}
				}
				//check destinations
				DestinationDefinition dest;
				
				// An inbound flow without a target skips the target check, while a target of type
				// JNDI is rejected for every connection type.
				try {
					dest = fd.getTarget();
				} catch (InvalidParameterException ipe) {
					continue;
				}
				
				if (dest.getType().equals("JNDI")) {
					throw new InvalidParameterException("JNDI destinations are not supported as inbound flow targets.");
				}
			}
		}
		//need to validate outbound flows
		if (namesOut != null) {
			for (int i=0; i<namesOut.length; i++) {
				FlowDefinition fd = getOutboundFlow(namesOut[i]);
				//source destinations can not be JNDI
				DestinationDefinition localDests[] = fd.getSources();
				// Outbound sources may never be JNDI, whatever the connection type.
				for (int k=0; k<localDests.length; k++) {
					if (localDests[k].getType().equals("JNDI")) {
						throw new InvalidParameterException("JNDI destinations are not supported as outbound source destinations.");
					}
				}
				//check target destinations 
				DestinationDefinition dest = null;
				// When no target is set, MQTT and secure MQTT connections need every outbound
				// source to be a topic. Only InvalidParameterException is caught here; other
				// failures from getTarget propagate.
				try {
					dest = fd.getTarget();
				} catch (InvalidParameterException ilme) {
					//check for invalid MQTT bridges
					if ((cd.getType().equalsIgnoreCase("MQTT")) || cd.getType().equalsIgnoreCase("SECMQTT")) {
						DestinationDefinition sources[] = fd.getSources();
						for (int k=0; k<sources.length;k++) {
							if (!sources[k].getType().equals("TOPIC")) {
								throw new InvalidParameterException("MQTT bridge connections only support topic destinations as outbound flow sources if target is not set.");
							}
						}
					}
				}
				// With a target set, JNDI connections need a JNDI target, MQTT and secure MQTT
				// need a topic, and MQJMS accepts anything but JNDI. Any other connection type is
				// not checked.
				if (dest != null) {
					if (cd.getType().equalsIgnoreCase("JNDI")) {
						if (dest.getType().equals("JNDI")) {
							//this is OK
						} else {
							throw new InvalidParameterException("JNDI JMS bridge connections only support JNDI destinations as outbound flow targets.");
						}
					} else if ((cd.getType().equalsIgnoreCase("MQTT")) || cd.getType().equalsIgnoreCase("SECMQTT")) {
						if (dest.getType().equals("TOPIC")) {
							//this is OK
						} else {
							throw new InvalidParameterException("MQTT bridge connections only support topic destinations as outbound flow targets.");
						}
					} else if (cd.getType().equalsIgnoreCase("MQJMS")) {
						if (dest.getType().equals("JNDI")) {
							throw new InvalidParameterException("MQ JMS bridge connections do not support JNDI destinations as outbound flow targets.");
						} else {
							//this is OK
						}
					}
				}	
			}
		}
		
		//an outbound flow with a qos of 2 needs a sync queue key to be set
		//get the JMS connection definition
		if (cd.getType().equalsIgnoreCase("JNDI")) {
			// If reading the sync queue key throws, the QoS 2 check is skipped and validation goes
			// straight to the parent. Only a key that reads back as null can fail the check.
			String syncQKey = null;
			try {
				syncQKey = ((JNDIConnectionDefinition)cd).getSyncQKey();
			} catch (AdminException e) {
				return super.validate();
			}
	
			//If there is no key set then we can't do anything with outbound flows that have a qos of 2 (they must have a qos of 0 or 1)
			if (outFlows) {
				for (int i=0; i<outFlowSize; i++) {
					// Looks each outbound flow up again by name. With names a and b and b at QoS
					// 2, a null key throws when the loop reaches b.
					if (getOutboundFlow(namesOut[i]).getQos() == 2 ) {
						if (syncQKey == null) {
							throw new InvalidParameterException("The JMS connection does not have a sync queue key and an outbound flow has a QoS of 2.  A sync queue must be defined or choose a lesser QoS.");
						}
					}
				}
			}
		}
		return super.validate();
	}
	
	/**
	 * Reads the transformation child of one direction node and converts it into a list; a missing
	 * direction throws InvalidParameterException naming transformation.
	 */
	private TransformationDefinitionList getDefaultTransformationList(String type) throws AdminException{
		AdminProperties directionNode = this.getDirectionNode(type,"transformation");
		AdminProperties defaults = directionNode.getAdminPropertiesProperty("transformation");
		return this.getTransformationList(defaults);
	}
	
	/**
	 * Converts the list to properties, wraps them under transformation and stores them under the
	 * direction key given by type. Callers cast to TransformationDefinitionListImpl, so other list
	 * implementations are not accepted.
	 */
	private void setDefaultTransformationList(TransformationDefinitionListImpl transformationList, String type) throws AdminException {
		AdminProperties allTrans = this.setTransformationList(transformationList);
		AdminPropertiesAdminProperty defaults = new AdminPropertiesAdminProperty("transformation", allTrans);
		setPropertiesArrayProperty(type , defaults);
	}

	public PipeDefinitionImpl(String name) throws AdminException {
		super(name);
	}
	
	protected PipeDefinitionImpl(AdminProperties response) {
		super(response);
	}

		
	public FlowDefinition getInboundFlow(String name) throws AdminException {
		return this.getFlow(name,INBOUND);
	}
	
	public FlowDefinition getOutboundFlow(String name) throws AdminException {
		return this.getFlow(name,OUTBOUND);
	}
	
	/**
	 * Has two distinct failures: no flow node throws InvalidParameterException, while a flow node
	 * lacking the name throws ResourceNotFoundException. Both are AdminExceptions, and addFlow
	 * treats either one as the flow being absent.
	 */
	private FlowDefinition getFlow(String name,String type) throws AdminException {
		//get the direction node
		AdminProperties direction = this.getDirectionNode(type,FLOW);
		AdminProperties flows = direction.getAdminPropertiesProperty(FLOW);
		if (flows != null) {
			AdminProperties flowProps = flows.getAdminPropertiesProperty(name);
			if (flowProps == null) {
				throw new ResourceNotFoundException("Flow "+name+" does not exist");
			} else {
				return new FlowDefinitionImpl(flowProps);
			}
		} else {
			throw new InvalidParameterException(BridgeImpl.PROPERTY_REQUIRED + FLOW);
		}
	}
	
	/**
	 * Local settings live under the inbound node and remote ones under outbound. A missing
	 * direction or notification child throws InvalidParameterException.
	 */
	private NotificationDefinition getNotificationSettings(String type) throws AdminException {
		AdminProperties direction = this.getDirectionNode(type,NOTIFICATION);
		AdminProperties notificationSettings = direction.getAdminPropertiesProperty(NOTIFICATION);
		if (notificationSettings == null) {
			throw new InvalidParameterException(BridgeImpl.PROPERTY_NOT_SET + NOTIFICATION);
		} else {
			return new NotificationDefinitionImpl(notificationSettings);
		}
	}
	public NotificationDefinition getRemoteNotification() throws AdminException {
		return getNotificationSettings(OUTBOUND);
	}

	public NotificationDefinition getLocalNotification() throws AdminException {
		return getNotificationSettings(INBOUND);
	}

	public void removeOutboundFlow(String flowName) throws AdminException {
		this.removeFlow(flowName,"outbound");
	}
	
	public void removeInboundFlow(String flowName) throws AdminException {
			this.removeFlow(flowName,"inbound");
	}

	
	
	/**
	 * Removes the named entry from the flow node of the given direction, where type is used
	 * directly as the direction key. A missing flow node or entry throws
	 * ResourceNotFoundException; a missing direction node throws InvalidParameterException.
	 */
	public void removeFlow(String flowName, String type) throws AdminException {
		if (flowName == null) {
			throw new InvalidParameterException("flowName cannot be null");
		}
		//inbound/outbound node
		AdminProperties inboundNode = getDirectionNode(type,FLOW);	
		//flow node
		AdminProperties flowNode = inboundNode.getAdminPropertiesProperty(FLOW);
		if (flowNode!=null) {
			//my flow node
			AdminProperty myFlowNode = flowNode.getProperty(flowName);
			if (myFlowNode!=null) {
				flowNode.removeProperty(myFlowNode);
			} else {
				throw new ResourceNotFoundException(flowName+" can not be removed as it does not exist");
			}
		} else {
			throw new ResourceNotFoundException(flowName+" can not be removed as it does not exist");
		}
					
	}
	
	/**
	 * Any AdminException from reading the direction is replaced by an InvalidParameterException
	 * naming the property the caller wanted, such as flow or notification, not the direction
	 * itself.
	 */
	private AdminProperties getDirectionNode(String type,String property) throws AdminException {
		try {
			return getPropertiesArrayProperty(type);
		} catch (AdminException e) {
			throw new InvalidParameterException(BridgeImpl.PROPERTY_NOT_SET + property);
		}
	}

	public void addInboundFlow(FlowDefinition flow) throws AdminException {
		this.addFlow(flow,INBOUND);
	}

	public void addOutboundFlow(FlowDefinition flow) throws AdminException {
		this.addFlow(flow,OUTBOUND);
	}
	
	/**
	 * A flow is added only when the lookup fails, and any AdminException from getFlow, including a
	 * missing direction or flow node, counts as absent. A successful lookup sets exists, and
	 * DuplicateResourceException is thrown after the catch.
	 */
	private void addFlow(FlowDefinition flow,String type) throws AdminException {
		boolean exists = false;
		boolean match;
		if (flow == null) {
			throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + FLOW);
		} else {
			try {
				getFlow(flow.getName(),type);
				exists = true;
			} catch (AdminException ae) {
				//flow does not exist however if qos is 2 durable is mandatory
				if (flow.getQos() == 2) {
					// A new flow at QoS 2 must be durable, otherwise nothing is added.
					match = flow.isDurable();
					if (!match){
						throw new AdminException("Flow "+flow.getName()+"can not be added as the QoS is 2 but durable is false");
					}
				}
				
				//flow does not already exist - add it
				AdminProperties flowHolder = ((FlowDefinitionImpl)flow).validate();
				// Failures from the flow's validate propagate out of the catch before anything is
				// stored. The validated properties go under the flow's own name, which is the key
				// getFlowNames and getFlow later see.
				AdminPropertiesAdminProperty flowNameProp = new AdminPropertiesAdminProperty(flow.getName(),flowHolder);
				addFlowProperties(type,flowNameProp);
			}
			if (exists) {
				throw new DuplicateResourceException("Flow "+flow.getName()+" can not be added as it already exists");
			}
		}
		
	}

	public void setLocalNotification(NotificationDefinition status) throws AdminException {
		setNotificationSettings(status,INBOUND);
	}

	public void setRemoteNotification(NotificationDefinition status) throws AdminException {
		setNotificationSettings(status,OUTBOUND);
	}
	
	/**
	 * Validation fails when none of the three notification messages is set; otherwise the settings
	 * are wrapped under notification and stored in the inbound or outbound node.
	 */
	private void setNotificationSettings(NotificationDefinition status, String type) throws AdminException {
		if (status == null) {
			throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + NOTIFICATION);
		} else {
			AdminProperties settings = ((NotificationDefinitionImpl)status).validate();
			AdminPropertiesAdminProperty notification = new AdminPropertiesAdminProperty(
					NOTIFICATION, settings);

			setPropertiesArrayProperty(type, notification);
		}
	}

}
