/*
 * What the client hands to its persistence store: a wire message as two byte blocks, header and
 * payload. Joined again they are the message's frame, from which the client rebuilds it.
 */
package com.ibm.micro.client;

/**
 * An entry of a {@link MqttClientPersistence}: the header bytes and the payload bytes of a message.
 */
public interface MqttPersistable
{
	/**
	 * The header: fixed header and header fields of the frame.
	 */
	public byte[] getHeaderBytes() throws MqttPersistenceException;

	/**
	 * The payload, the rest of the frame; an empty array when there is none.
	 */
	public byte[] getPayloadBytes() throws MqttPersistenceException;
}
