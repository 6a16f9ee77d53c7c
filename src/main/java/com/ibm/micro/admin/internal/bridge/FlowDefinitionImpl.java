/*
 * Describes one bridge flow as admin properties: its sources, target, transformations, JMS
 * selector and delivery flags. Sources are stored as a nested property set whose entries are keyed
 * "0", "1" and so on, each holding a name, a source type and, for queues, an exclusive flag;
 * getSources turns these entries back into destination objects. The target is stored flat as two
 * strings. Getters for optional settings fall back to defaults (QoS 2, retain "asis", noLocal
 * false, durable true). validate requires the source property before the parent's checks build the
 * request.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.bridge.DestinationDefinition;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.QueueDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinitionList;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.Iterator;
import java.util.Vector;

public class FlowDefinitionImpl extends SharedBridgeProperties implements FlowDefinition {

	private static final String TARGET = "target";
	private static final String SOURCE = "source";
	private static final String TARGET_TYPE = "targetType";
	private static final String SOURCE_TYPE = "sourceType";
	private static final String EXCLUSIVE_FLAG = "exclusiveFlag";
	private static final String JMS_TYPE = "jmsType";
	private static final String JMS_SELECTOR = "jmsSelector";

	private static final String DEFAULT_QOS_STRING = "2";
	private static final String NO_LOCAL = "noLocal";
	private static final String DURABLE = "durable";

	public FlowDefinitionImpl(String name) throws AdminException {
		super(name);
	}

	protected FlowDefinitionImpl(AdminProperties response) {
		super(response);
	}

	public String getJmsSelector() {
		return getProperty(JMS_SELECTOR,"");
	}

	public void setJmsSelector(String selector) throws AdminException {
		setProperty(JMS_SELECTOR, selector);

	}

	public DestinationDefinition[] getSources() throws AdminException {
		// Each entry of this set is itself a property set for one source, laid out as setSources
		// writes it.
		AdminProperties sourceRoot = getPropertiesArrayProperty(SOURCE);
		// A missing source set counts as an error rather than an empty array; the else branch
		// throws PROPERTY_REQUIRED + "source".
		if (sourceRoot != null){
			Iterator it = sourceRoot.getProperties();
			Vector v = new Vector();

			while(it.hasNext()){
				AdminPropertiesAdminProperty index = (AdminPropertiesAdminProperty)it.next();
				AdminProperties values = index.getAdminProperties();

				String name = values.getStringProperty("name");
				String type = values.getStringProperty(SOURCE_TYPE);

				DestinationDefinition dd = null;
				// Type matching ignores case here, so "queue" and "QUEUE" both rebuild a queue
				// definition; a type other than QUEUE, TOPIC or JNDI leaves dd null, and that
				// entry is dropped.
				if (type.equalsIgnoreCase("QUEUE")){
					QueueDefinitionImpl qd = new QueueDefinitionImpl(name);
					// A definition read back from the broker holds the flag as the text "true" or
					// "false"; one built here holds it as a boolean.
					AdminProperty exclusive = values.getProperty(EXCLUSIVE_FLAG);
					// If neither form is present, the queue keeps whatever exclusive setting its
					// constructor gave it.
					if (exclusive instanceof BooleanAdminProperty)
						qd.setExclusive(((BooleanAdminProperty)exclusive).getBoolean());
					else if (exclusive != null)
						qd.setExclusive(Boolean.valueOf(((StringAdminProperty)exclusive).getString()).booleanValue());
					dd = qd;
				}
				else if(type.equalsIgnoreCase("TOPIC")){
					dd = new TopicDefinitionImpl(name);			
				}
				else if(type.equalsIgnoreCase("JNDI")){
					dd = new JNDIDefinitionImpl(name);
				}

				if (dd != null){	
					v.add(dd);
				}
			}
			// The Vector is copied into an array sized after skipped entries are dropped; for
			// example, three stored entries with one unknown type give a two-element array.
			int size = v.size();
			DestinationDefinition[] sources = new DestinationDefinition[size];
			for (int i = 0; i < size; i++){
				sources[i] = (DestinationDefinition)v.elementAt(i);
			}

			return sources;
		}
		else throw new InvalidParameterException(BridgeImpl.PROPERTY_REQUIRED + SOURCE);
	}

	public TransformationDefinitionList getTransformations() throws AdminException {
		AdminProperties admprops = null;
		try{
			admprops = getPropertiesArrayProperty("transformation");
		}
		catch (com.ibm.micro.admin.InvalidParameterException e){
			TransformationDefinitionList tdl = new TransformationDefinitionListImpl();
			return tdl;	
		}

		return super.getTransformationList(admprops);
	}

	public void setTransformations(TransformationDefinitionList transformationList) throws AdminException {
		// The list must be a TransformationDefinitionListImpl, such as one from
		// BridgeImpl.createTransformationDefinitionList; the parent turns it into a property set
		// that is stored under "transformation".
		AdminProperties allTrans = super.setTransformationList((TransformationDefinitionListImpl)transformationList);
		setPropertiesArrayProperty("transformation", allTrans);
	}

	protected AdminRequest validate() throws AdminException {
		// getSources throws when no sources were set, so such a flow fails validation before the
		// parent builds a request.
		getSources();
		return super.validate();
	}

	public String getRetain() {
		return getRetain("asis");
	}

	public int getQos() {
		try {
			// If reading the stored value throws, the default QoS of 2 is returned, so no
			// AdminException reaches the caller.
			return getQos(DEFAULT_QOS_STRING);
		} catch (AdminException e) {
			return 2;
		}
	}

	public void setSources(DestinationDefinition[] destinations) throws AdminException {

		if (destinations == null)
			throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + SOURCE);

		AdminProperties sourceProps = new AdminProperties();

		// Each destination becomes an entry keyed by its array position; for an exclusive queue Q1
		// of type "QUEUE" followed by topic T1, the entries are "0" = {name Q1, sourceType QUEUE,
		// exclusiveFlag true} and "1" = {name T1, sourceType TOPIC}.
		for (int i = 0; i < destinations.length; ++i) {

			// A null element rejects the whole array, and nothing is stored, because sourceProps
			// is handed over only after the loop.
			if (destinations[i]==null){
				throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + SOURCE);
			}

			StringAdminProperty name = new StringAdminProperty("name",destinations[i].getName());
			StringAdminProperty type = new StringAdminProperty(SOURCE_TYPE, destinations[i].getType());

			AdminProperties sourceIndexProps = new AdminProperties();
			sourceIndexProps.addProperty(name);
			sourceIndexProps.addProperty(type);

			// Unlike in getSources, this comparison is case-sensitive, so only a type of exactly
			// "QUEUE" gets an exclusive flag, and such a destination must implement
			// QueueDefinition.
			if (destinations[i].getType().equals("QUEUE")){
				BooleanAdminProperty exclusive = new BooleanAdminProperty(EXCLUSIVE_FLAG, ((QueueDefinition)destinations[i]).isExclusive());
				sourceIndexProps.addProperty(exclusive);
			}

			AdminPropertiesAdminProperty indexProp = new AdminPropertiesAdminProperty(Integer.toString(i),sourceIndexProps);
			sourceProps.addProperty(indexProp);

		}
		setPropertiesArrayProperty(SOURCE, sourceProps );
	}

	public void setTarget(DestinationDefinition targetDestination) throws AdminException {

		if (targetDestination == null)
			throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + TARGET);

		// Only the name and type are stored, so a queue target's exclusive flag is not kept, and
		// getTarget rebuilds the destination from these two strings alone.
		String targetResourceName = targetDestination.getName();
		String type = targetDestination.getType();

		setProperty(TARGET, targetResourceName);
		setProperty(TARGET_TYPE, type);	
	}

	public DestinationDefinition getTarget() throws AdminException {
		String target = getProperty(TARGET);
		String type = getProperty(TARGET_TYPE);
		
		// The type is matched ignoring case, and any value other than QUEUE, TOPIC or JNDI ends in
		// AdminException("Target type undefined").
		if(type.equalsIgnoreCase("QUEUE")){
			QueueDefinitionImpl qd = new QueueDefinitionImpl(target);
			return qd;
		}
		else if(type.equalsIgnoreCase("TOPIC")){
			TopicDefinitionImpl td = new TopicDefinitionImpl(target);
			return td;
		}
		else if(type.equalsIgnoreCase("JNDI")){
			JNDIDefinitionImpl jd = new JNDIDefinitionImpl(target);
			return jd;
		}
		
		throw new AdminException("Target type undefined");
	}

	public boolean isNoLocal() {
		boolean returnValue;

		try {
			// The second argument is the default used when the property is unset; if reading
			// fails, false is returned as well, so no AdminException reaches the caller.
			returnValue = getBooleanProperty(NO_LOCAL, "false");
		} catch (AdminException e) {
			returnValue = Boolean.valueOf("false").booleanValue();
		}
		return returnValue;
	}

	public void setNoLocal(boolean noLocal) throws AdminException {
		// Stored as the text "true" or "false", which getBooleanProperty reads back.
		setProperty(NO_LOCAL, Boolean.toString(noLocal));
	}

	public boolean isDurable() {
		boolean returnValue;

		try {
			// Durable defaults to true, both when the property is unset and when reading it fails.
			returnValue = getBooleanProperty(DURABLE, "true");
		} catch (AdminException e) {
			returnValue = (Boolean.valueOf("true")).booleanValue();
		}
		return returnValue;
	}

	public void setDurable(boolean durable) throws AdminException {
		setProperty(DURABLE, Boolean.toString(durable));
	}

}
