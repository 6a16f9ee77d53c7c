/*
 * Checks that stopping a connection's callback does not drop queued deliveries. One completed
 * token and one failed token are queued, then stop is called. run is executed on the test thread
 * and must still pass both tokens to the MqttCallback before it returns.
 */
package com.ibm.micro.client.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.micro.client.MqttCallback;
import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttDestination;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.internal.wire.MqttSend;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The callback thread of a connection.
 */
class CommsCallbackTest
{
	@Test
	void stopHandsOnTheDeliveriesStillQueued()
	{
		final Vector completed = new Vector();
		// Failed and completed tokens go into the same vector, so a count of two covers both
		// kinds.
		CommsCallback callback = new CommsCallback(null, new MqttCallback()
		{
			public void connectionLost(Throwable cause)
			{
			}

			public void deliveryComplete(MqttDeliveryToken token)
			{
				completed.add(token);
			}

			public void deliveryFailed(MqttDeliveryToken token, MqttException exception)
			{
				completed.add(token);
			}

			public void messageArrived(MqttDestination destination, MqttMessage message)
			{
			}
		}, null);
		MqttDeliveryTokenImpl first = new MqttDeliveryTokenImpl(new MqttSend((byte) 1, "q", new MqttMessage("a")));
		MqttDeliveryTokenImpl second = new MqttDeliveryTokenImpl(new MqttSend((byte) 1, "q", new MqttMessage("b")));
		callback.deliveryComplete(first);
		callback.deliveryFailed(second, new MqttException(MqttException.REASON_CODE_CONNECTION_LOST));
		callback.stop();
		// The thread's loop, run here: it ends once the queue is empty
		callback.run();
		assertEquals(2, completed.size());
	}
}
