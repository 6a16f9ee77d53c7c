package com.ibm.micro.internal.admin.client;

import com.ibm.mqttclient.v3.internal.MqttClientModule;

/**
 * Broker specific client module used by the admin client.
 */
public class BrokerMqttClientModule extends MqttClientModule {
    
}
