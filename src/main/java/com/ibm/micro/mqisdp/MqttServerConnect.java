/*
 * Parses the variable part of an MQTT CONNECT packet on the server side. It checks the protocol
 * name and version, then reads the flag byte and the keepalive, then the client ID and any will,
 * then the optional offline-keepalive seconds. Any failure stops parsing and leaves a non-zero
 * code in connackRetCode, which validate later reports to the caller.
 */
package com.ibm.micro.mqisdp;

import com.ibm.micro.Microbroker;
import com.ibm.mqtt.MqttConnect;
import com.ibm.mqtt.MqttProcessor;
import com.ibm.mqtt.MqttUtils;

public class MqttServerConnect extends MqttConnect {

	public static final String ProtoNameV3 = "MQIsdp";
	public static final String ProtoNameV2 = "MQIpdp";

	public boolean OFKA;
	public int OFKASeconds;
	public short connackRetCode = 0;

	public MqttServerConnect(byte [] data, int offset) {

		super(data);

		// The parent gets the whole buffer, but from here on data starts at the protocol-name
		// length prefix, so the fixed offsets below count from that point.
		data = MqttUtils.SliceByteArray(data, offset, data.length - offset);

		String thisProtoName = MqttUtils.UTFToString(data);
		// The version byte comes right after the two-byte length prefix and the name; for the
		// six-character names that is index 8, which makes index 9 the flag byte and 10–11 the
		// keepalive.
		ProtoVersion = data[ thisProtoName.length() + 2];

		// Accept MQIsdp version 3 or MQIpdp version 2
		if (( thisProtoName.equalsIgnoreCase(ProtoNameV3) && (ProtoVersion == 3)) || (thisProtoName.equalsIgnoreCase(ProtoNameV2) && (ProtoVersion == 2)) ) {

			// Flag bits: bit 0 is topic compression, bit 1 clean start, bit 2 will, bits 3–4 will
			// QoS, bit 5 will retain. For example 0x16 sets clean start and will, and gives
			// WillQoS 2.
			TopicNameCompression = ((data[9] & 0x01) != 0);
			CleanStart = (((data[9] >>> 1) & 0x01) != 0);
			Will = (((data[9] >>> 2) & 0x01) != 0);
			WillQoS = (data[9] >>> 3) & 0x03;
			// Big-endian 16-bit keepalive: bytes 0x00 0x3C give 60.
			KeepAlive = (short) (((data[10] & 0xff) * 256) + (data[11] & 0xff));

			WillRetain = (((data[9] >>> 5) & 0x01) != 0);

			// offline KA implied if a will is requested and retain is set
			OFKA = isRetain() && Will;

			// indicates how much data thus far
			int bytesConsumed = 12;

			int bytesRemaining = data.length - bytesConsumed;

			// If there is a Will slice it out of the remaining bytes and remove from remaining region bytes
			if (Will) {
				// With a will present, the payload holds three length-prefixed fields in order:
				// client ID, will topic and will message.
				byte[] willData = MqttUtils.SliceByteArray(data, bytesConsumed, bytesRemaining);

				int utfLength = 0;
				int pos = 0;
				byte[] willMessageBytes;

				try {
					// Each field has a two-byte big-endian length (0x00 0x05 means 5 bytes), and
					// pos moves past the prefix and then the data.
					utfLength = (((willData[pos] & 0xff) << 8) + ((willData[pos + 1] & 0xff) << 0));
					pos += 2;
					byte buffer[] = new byte[utfLength];
					System.arraycopy(willData, pos, buffer, 0, utfLength);
					pos += utfLength;

					ClientId = new String(buffer);

					if (ClientId.length() > 23) {
						Microbroker.log.error(1501L, new Object[] { new Long(willData.length), new Integer(utfLength), new Long(willData.length - pos) });
						connackRetCode = OnlineClient.CONN_BADID;
						return;
					}

				} catch (Exception e) {
					Microbroker.log.error(1501L, new Object[] { new Long(willData.length), new Integer(utfLength), new Long(willData.length - pos) }, e);
					connackRetCode = OnlineClient.CONN_BADID;
					return;
				}

				try {
					utfLength = (((willData[pos] & 0xff) << 8) + ((willData[pos + 1] & 0xff) << 0));
					pos += 2;
					byte buffer[] = new byte[utfLength];
					System.arraycopy(willData, pos, buffer, 0, utfLength);
					pos += utfLength;

					WillTopic = new String(buffer);
					willMessageBytes = null;

				} catch (Exception e) {
					Will = false;
					Microbroker.log.error(1502L, new Object[] { new Long(willData.length), new Integer(utfLength), new Long(willData.length - pos) });
					connackRetCode = 0x03;
					return;
				}

				try {
					utfLength = (((willData[pos] & 0xff) << 8) + ((willData[pos + 1] & 0xff) << 0));
					pos += 2;
					byte buffer[] = new byte[utfLength];
					System.arraycopy(willData, pos, buffer, 0, utfLength);
					pos += utfLength;

					willMessageBytes = buffer;

					WillMessage = new String(willMessageBytes);
				} catch (Exception e) {
					Will = false;
					Microbroker.log.error(1503L, new Object[] { new Long(willData.length), new Integer(utfLength), new Long(willData.length - pos) }, e);
					connackRetCode = 0x03;
					return;
				}

				// pos now spans all three will fields, so the offline-keepalive seconds start
				// after them.
				bytesConsumed = bytesConsumed + pos;
				bytesRemaining = data.length - bytesConsumed;

			} else {

				ClientId = MqttUtils.UTFToString(MqttUtils.SliceByteArray(data, bytesConsumed, bytesRemaining));

				if (ClientId.length() > 23) {
					Microbroker.log.error(1501L, new Object[] { new Long(bytesRemaining), new Integer(ClientId.length()), new Long(data.length - bytesConsumed) });
					connackRetCode = OnlineClient.CONN_BADID;
					return;
				}

				// This moves past the client ID by its string length plus the two prefix bytes.
				bytesConsumed = bytesConsumed + ClientId.length() + 2;
				bytesRemaining = data.length - bytesConsumed;
			}

			// Now in the remaining object region, if it is an offline keepalive connection retrieve the keepalive seconds
			if (OFKA) {
				byte ofkaData[] = MqttUtils.SliceByteArray(data, bytesConsumed, bytesRemaining);

				if (ofkaData.length >= 4) {
					// Big-endian 32-bit seconds: 00 00 0E 10 gives 3600. With fewer than four
					// bytes left, OFKASeconds keeps its default of 0.
					OFKASeconds = ((ofkaData[0] & 0xff) << 24) + ((ofkaData[1] & 0xff) << 16) + ((ofkaData[2] & 0xff) << 8) + (ofkaData[3] & 0xff);
					bytesConsumed = bytesConsumed + 4;
					bytesRemaining = data.length - bytesConsumed;
				}
			} else {
				OFKASeconds = 0;
			}
			// set the offline flag true only if set in message and kept alive seconds is not 0.
			OFKA = (OFKASeconds != 0);

		} else {
			Microbroker.log.error(1500L, new Object[] { thisProtoName, new Short(ProtoVersion) });
			connackRetCode = OnlineClient.CONN_BADPROT;
		}
	}

	/**
	 * This calls back into the processor with this object, so the processor's overload for this
	 * type handles the packet.
	 */
	public void process(MqttProcessor caller) {
		caller.process(this);
	}

	/**
	 * Returns 0 unless parsing failed; on failure the fields after the failing point are left
	 * unset.
	 */
	public short validate() {
		return connackRetCode;
	}
}
