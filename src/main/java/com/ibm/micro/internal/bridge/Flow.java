package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeQueueDestination;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.spi.BrokerComponentException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One flow of a pipe, read from its "flow" preference node: the sources it takes messages from,
 * the target it sends them to, its quality of service, retain setting and direction.
 */
public class Flow {

	private String name;
	private int qos;
	private String retain;
	private String jmsSelector;
	private String jmsType;
	private boolean inbound;
	private boolean noLocal;
	private boolean durable;
	/** the target, or null when the flow names none */
	private BridgeDestination target = null;
	/** the sources, in the order of their index */
	private BridgeDestination[] sources = new BridgeDestination[0];

	/**
	 * @param prefs the flow's node, with the "direction" key set by the pipe
	 */
	public Flow(BrokerPreferences prefs) throws BridgeException {
		name = prefs.get("name", prefs.name());
		qos = Integer.parseInt(prefs.get("qos", "2"));
		retain = prefs.get("retain", "asis");
		jmsSelector = prefs.get("jmsSelector", null);
		jmsType = prefs.get("jmsType", null);
		noLocal = "true".equals(prefs.get("noLocal", "false"));
		durable = "true".equals(prefs.get("durable", "false"));
		inbound = "inbound".equals(prefs.get("direction", null));
		String targetName = prefs.get("target", null);
		if (targetName != null) {
			target = createDestination(targetName, prefs.get("targetType", "TOPIC"), false);
		}
		if (prefs.nodeExists("source")) {
			BrokerPreferences sourceNode = prefs.node("source");
			try {
				String[] indexes = sourceNode.childrenNames();
				Arrays.sort(indexes, new Comparator() {
					public int compare(Object a, Object b) {
						int x = Integer.parseInt((String) a);
						int y = Integer.parseInt((String) b);
						return x < y ? -1 : (x == y ? 0 : 1);
					}
				});
				sources = new BridgeDestination[indexes.length];
				for (int i = 0; i < indexes.length; i++) {
					BrokerPreferences source = sourceNode.node(indexes[i]);
					sources[i] = createDestination(source.get("name", null),
							source.get("sourceType", "TOPIC"), "true".equals(source.get("exclusiveFlag", "false")));
				}
			} catch (BrokerComponentException bce) {
				BridgeException be = new BridgeException(2210L, new Object[] {name});
				be.initCause(bce);
				throw be;
			}
		}
	}

	/**
	 * @return a destination of the given type ("TOPIC", "QUEUE" or "JNDI")
	 */
	static BridgeDestination createDestination(String name, String type, boolean exclusive) {
		if ("QUEUE".equalsIgnoreCase(type)) {
			return new Destination(name, "QUEUE", exclusive);
		} else if ("JNDI".equalsIgnoreCase(type)) {
			return new Destination(name, "JNDI", exclusive);
		}
		return new Destination(name, "TOPIC", exclusive);
	}

	public String getName() {
		return name;
	}

	/**
	 * @throws BridgeException 2501 if the flow has no target
	 */
	public BridgeDestination getTarget() throws BridgeException {
		if (target == null) {
			throw new BridgeException(2501L, new Object[] {name});
		}
		return target;
	}

	/**
	 * @throws BridgeException 2505 if the flow has no sources
	 */
	public BridgeDestination[] getSources() throws BridgeException {
		if (sources.length == 0) {
			throw new BridgeException(2505L, new Object[] {name});
		}
		return sources;
	}

	public int getQos() {
		return qos;
	}

	/** @return "true", "false" or "asis" */
	public String getRetain() {
		return retain;
	}

	public String getJmsSelector() {
		return jmsSelector;
	}

	public String getJmsType() {
		return jmsType;
	}

	public boolean isInbound() {
		return inbound;
	}

	public boolean isNoLocal() {
		return noLocal;
	}

	public boolean isDurable() {
		return durable;
	}

	/**
	 * A topic, queue or JNDI destination.
	 */
	static class Destination implements BridgeQueueDestination, java.io.Serializable {
		private String name;
		private String type;
		private boolean exclusive;

		Destination(String name, String type, boolean exclusive) {
			this.name = name;
			this.type = type;
			this.exclusive = exclusive;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public boolean isExclusive() {
			return exclusive;
		}

		public String toString() {
			return type + ":" + name;
		}
	}
}
