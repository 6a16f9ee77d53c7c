package com.ibm.micro.internal.clients.persistence;

import java.util.Enumeration;
import java.util.Hashtable;

import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;

/**
 * Conversions of message properties between the JMS (typed attribute) form and the broker's
 * form, a table of plain values.
 */
public class ManagedProperties {
	/**
	 * @param jmsProperties properties keyed by name, each a typed attribute (or already a value)
	 * @return the same properties with plain values
	 */
	public static Hashtable convertJMStoBroker(Hashtable jmsProperties) {
		if (jmsProperties == null) {
			return null;
		}
		Hashtable typed = new Hashtable();
		Hashtable plain = new Hashtable();
		for (Enumeration e = jmsProperties.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = jmsProperties.get(key);
			if (value instanceof MQTTTypedAttribute) {
				typed.put(key, value);
			} else {
				plain.put(key, value);
			}
		}
		if (typed.size() > 0) {
			plain.putAll(MQTTTypedAttributeEncoder.convertFromTypedAttributeValues(typed));
		}
		return plain;
	}

	/**
	 * @param brokerProperties properties keyed by name, plain values or typed attributes
	 * @return the same properties as typed attributes
	 */
	public static Hashtable convertBrokerToJMS(Hashtable brokerProperties) {
		return MQTTTypedAttributeEncoder.convertToTypedAttributeValues(brokerProperties);
	}
}
