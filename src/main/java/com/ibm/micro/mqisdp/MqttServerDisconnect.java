/*
 * Server-side DISCONNECT packet. It passes its bytes to the parent, ignoring offset, and
 * dispatches itself back to the processor.
 */
package com.ibm.micro.mqisdp;

import com.ibm.mqtt.MqttDisconnect;
import com.ibm.mqtt.MqttProcessor;

public class MqttServerDisconnect extends MqttDisconnect {

  public MqttServerDisconnect()
  {	  
  }
  
  public MqttServerDisconnect(byte [] data, int offset)
      {
        super(data);
      }
    
    public void process(MqttProcessor caller)
    {
      caller.process(this);
    }
}
