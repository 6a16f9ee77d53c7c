/*
 * Holds a string as a type 2 payload sent in UTF-8, which PayloadFactory decodes back.
 */
package com.ibm.micro.payloads;

import java.io.UnsupportedEncodingException;

/**
 * A payload of text (type 2), which travels in UTF-8.
 */
public class TextPayload implements MessagePayload {
	private static final long serialVersionUID = 200L;
	public static final int TYPE = 2;

	private String text;

	public TextPayload(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return TYPE;
	}

	public MessagePayloadBuffer serialize() throws MessagePayloadException {
		try {
			// Null text goes out as zero bytes, so it reads back as an empty string, not null.
			return new MessagePayloadBuffer(text == null ? new byte[0] : text.getBytes("UTF-8"), 0);
		} catch (UnsupportedEncodingException e) {
			throw new MessagePayloadException(e.getMessage(), e);
		}
	}
}
