package com.ibm.micro.internal.bridge.connection.mqtt;

import com.ibm.micro.internal.bridge.BridgeConnectionListener;
import com.ibm.mqttclient.v3.internal.MqttClientModule;

/**
 * The client module of a pipe's MQTT client: it hands the client's incoming flows on, and gives
 * the connector the monitor the two work under.
 */
public class MqttBridgeClientModule extends MqttClientModule {

	/** The monitor the connector and this module synchronize on */
	public Object moduleSync = new Object();

	/** The pipe the connector belongs to */
	private BridgeConnectionListener bridgeConnection = null;

	public MqttBridgeClientModule() {
	}

	public void setBridgeConnection(BridgeConnectionListener bridgeConnection) {
		this.bridgeConnection = bridgeConnection;
	}

	/**
	 * @return whether the module holds back the pipe's sends: it never does, the client takes
	 * each publication as it is given
	 */
	public boolean isPaused() {
		return false;
	}
}
