/*
 * Turns each admin request for the broker core into a response. A get is answered by get with one
 * named property, and a set may change only the trace level. Stop and restart are started on
 * threads of their own, so the response is returned before the broker goes down. Any exception
 * raised while handling the request is put into the response with fail, so handleAdminRequest
 * always returns one.
 */
package com.ibm.micro.internal.entrypoint.admin;

import java.io.ByteArrayOutputStream;

import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.ByteAdminProperty;
import com.ibm.micro.internal.admin.shared.ByteArrayAdminProperty;
import com.ibm.micro.internal.admin.shared.ConstantsForCore;
import com.ibm.micro.internal.admin.shared.LongAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.entrypoint.Microbroker;
import com.ibm.ws.objectManager.Transaction;

/**
 * Answers the admin requests of the broker core (component 1): version, name, uptime and
 * definition of the broker, its trace level, its trace, an FFDC, and stop and restart.
 */
public class CoreAdminHandler implements ComponentAdminHandler {
	/**
	 * The broker every request reads from or acts on.
	 */
	private Microbroker broker;

	public CoreAdminHandler(Microbroker broker) {
		this.broker = broker;
	}

	public byte getComponentId() {
		return AdminRequest.COMPONENT_CORE;
	}

	public AdminResponse handleAdminRequest(Transaction transaction, AdminRequest request) {
		AdminResponse response = new AdminResponse();
		try {
			// Actions not listed here fail with REASON_ACTION_NOT_IMPLEMENTED; a set or get of a
			// type not handled fails with REASON_REQUEST_NOT_IMPLEMENTED.
			switch (request.getAction()) {
			case AdminRequest.ACTION_GET:
				get(request.getType(), response);
				break;
			case AdminRequest.ACTION_SET:
				if (request.getType() == ConstantsForCore.REQ_TRACE_LEVEL) {
					// The new level comes from the request's byte property TraceLevel, the same
					// name a get answers with.
					broker.getTraceGroup().setTraceLevel(request.getByteProperty("TraceLevel"));
				} else {
					response.fail(AdminResponse.REASON_REQUEST_NOT_IMPLEMENTED);
				}
				break;
			case AdminRequest.ACTION_STOP:
				// An absent Quiesce property means a stop without quiesce; getBooleanProperty is
				// only read when the property exists.
				final boolean quiesce = request.getProperty("Quiesce") != null && request.getBooleanProperty("Quiesce");
				// Stopped on a thread of its own, so this request is answered first.
				new Thread(new Runnable() {
					public void run() {
						try {
							broker.stop(quiesce);
						} catch (Exception e) {
							broker.performFFDC(Thread.currentThread(), e, false);
						}
					}
				}, "MicroBroker stop").start();
				break;
			case AdminRequest.ACTION_RESTART:
				new Thread(new Runnable() {
					public void run() {
						try {
							broker.restart();
						} catch (Exception e) {
							// Failures of a restart are printed to standard error, not passed to
							// performFFDC as the failures of stop are.
							e.printStackTrace();
						}
					}
				}, "MicroBroker restart").start();
				break;
			default:
				response.fail(AdminResponse.REASON_ACTION_NOT_IMPLEMENTED);
			}
		} catch (Exception e) {
			// Failures in get, including those of the trace dump or the preferences, land here.
			response.fail(e);
		}
		return response;
	}

	private void get(byte type, AdminResponse response) throws Exception {
		switch (type) {
		case ConstantsForCore.REQ_VERSION:
			response.addProperty(new StringAdminProperty("Version", Microbroker.version));
			break;
		case ConstantsForCore.REQ_NAME:
			response.addProperty(new StringAdminProperty("Name", broker.getName()));
			break;
		case ConstantsForCore.REQ_TRACE_LEVEL:
			response.addProperty(new ByteAdminProperty("TraceLevel", broker.getTraceGroup().getTraceLevel()));
			break;
		case ConstantsForCore.REQ_TRACE:
			// The whole trace is dumped into memory and sent as one byte array.
			ByteArrayOutputStream trace = new ByteArrayOutputStream();
			broker.getTraceGroup().dumpTrace(trace);
			response.addProperty(new ByteArrayAdminProperty("TraceInfo", trace.toByteArray()));
			break;
		case ConstantsForCore.REQ_FFDC:
			// The exception is made here only to carry the reason; the response gets no property.
			broker.performFFDC(Thread.currentThread(), new Exception("FFDC requested by the administrator"), false);
			break;
		case ConstantsForCore.REQ_UPTIME:
			// Milliseconds since the broker's start time: started at 1000 and asked at 61000 gives
			// 60000.
			response.addProperty(new LongAdminProperty("Uptime", System.currentTimeMillis() - broker.getStartTime()));
			break;
		case ConstantsForCore.REQ_DEFINITION:
			BrokerPreferences prefs = broker.getPreferences();
			AdminProperties persistence = new AdminProperties();
			// The definition nests two property sets, persistence and queuing. Each is read from
			// its own child node and added under that node's name after the broker's own
			// properties.
			BrokerPreferences.setPersistenceAdminProperties(prefs.node(BrokerPreferences.PERSISTENCE_NODE), persistence);
			AdminProperties queuing = new AdminProperties();
			BrokerPreferences.setQueuingAdminProperties(prefs.node(BrokerPreferences.QUEUING_NODE), queuing);
			AdminProperties definition = new AdminProperties();
			BrokerPreferences.setBrokerAdminProperties(prefs, definition);
			definition.addProperty(new AdminPropertiesAdminProperty(BrokerPreferences.PERSISTENCE_NODE, persistence));
			definition.addProperty(new AdminPropertiesAdminProperty(BrokerPreferences.QUEUING_NODE, queuing));
			response.addProperty(new AdminPropertiesAdminProperty("Definition", definition));
			break;
		default:
			response.fail(AdminResponse.REASON_REQUEST_NOT_IMPLEMENTED);
		}
	}
}
