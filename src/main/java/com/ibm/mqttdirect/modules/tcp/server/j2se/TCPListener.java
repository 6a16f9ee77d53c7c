package com.ibm.mqttdirect.modules.tcp.server.j2se;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.server.Listener;

/**
 * Base of the listeners on a TCP port. The module parameters <code>address</code>
 * (a host name or address to bind to, or "all" for every interface) and
 * <code>port</code> say where it listens; they default to "all" and 1883.
 */
public abstract class TCPListener extends Listener {

	public static final String ADDRESS = "address";
	public static final String PORT = "port";
	public static final String DEFAULT_ADDRESS = "all";
	public static final int DEFAULT_PORT = 1883;

	/** The address to bind to, or "all" */
	protected String addr = DEFAULT_ADDRESS;
	/** The port to listen on */
	protected int port = DEFAULT_PORT;

	/**
	 * Reads the address and port from the stack parameters.
	 * @throws MqttDirectException the port is not a number
	 */
	public void init(int numThreads, IComponentLog log, StackParameters stackParams, CommsMgrCallback callBack) throws MqttDirectException {
		super.init(numThreads, log, stackParams, callBack);
		Object value = stackParams.getParamValue(this, ADDRESS);
		if (value != null)
			addr = value.toString().trim();
		value = stackParams.getParamValue(this, PORT);
		if (value != null) {
			try {
				port = Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException nfe) {
				throw new MqttDirectException(getName() + " " + PORT + "=" + value, nfe);
			}
		}
	}

	/**
	 * For example, "TCPThreadedListener@all:1883".
	 */
	public String toString() {
		return new StringBuffer().append(getName()).append("@").append(addr).append(":").append(port).toString();
	}
}
