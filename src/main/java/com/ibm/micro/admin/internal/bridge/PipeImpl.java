/*
 * Controls a bridge pipe through an AdminHandler, pairing a PipeDefinition with start, stop and
 * status requests. Each call builds an AdminRequest with its own fixed codes plus a name property
 * taken from the definition, then passes it to the handler. The reply is kept in the response
 * field, replacing the previous one.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.Pipe;
import com.ibm.micro.admin.bridge.PipeDefinition;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

public class PipeImpl implements Pipe {
	
	private static final String CONNECTION = "connection";
	private static final String INBOUND = "inbound";
	private static final String OUTBOUND = "outbound";
	private static final String NOTIFICATION = "notification";
	private static final String FLOW = "flow";
	private static final String TRANSFORMATIONS = "transformation";
	private static final String RUNNING = "running";
	private static final String CONNECTED = "connected";
	
	private AdminResponse response;
	private AdminHandler adminHandler;
	private PipeDefinition pipeDef;
	
	
	

	public PipeImpl(PipeDefinition pipeDef, AdminHandler handler) throws AdminException {
		this.pipeDef = pipeDef;
		this.adminHandler = handler;

	}
	
	public void start() throws AdminException {
		AdminRequest req = new AdminRequest((byte) 2,
				(byte) 4, (byte) 2);
		
		//pipe name
		req.addProperty(new StringAdminProperty("name", this.getName()));
		
		response = adminHandler.processAdminRequest(req);
	}

	public void stop() throws AdminException {
		AdminRequest req = new AdminRequest((byte) 2,
				(byte) 5, (byte) 2);
		//pipe name
		req.addProperty(new StringAdminProperty("name", this.getName()));

		response = adminHandler.processAdminRequest(req);

	}

	/**
	 * The reply's running value is parsed with Boolean.valueOf, so only a case-insensitive "true"
	 * gives true, and a missing or other value gives false.
	 */
	public boolean isRunning() throws AdminException {
		AdminRequest req = new AdminRequest((byte) 2,
				(byte) 9, (byte) 1);
		//pipe name
		req.addProperty(new StringAdminProperty("name", this.getName()));
		response = adminHandler.processAdminRequest(req);
		String running = response.getStringProperty(RUNNING);
		return Boolean.valueOf(running).booleanValue();
	}

	/**
	 * Uses the same parsing as isRunning, applied to the connected value of the reply.
	 */
	public boolean isConnected() throws AdminException {
		AdminRequest req = new AdminRequest((byte) 2,
				(byte) 13, (byte) 1);
		//pipe name
		req.addProperty(new StringAdminProperty("name", this.getName()));
		response = adminHandler.processAdminRequest(req);
		String running = response.getStringProperty(CONNECTED);
		return Boolean.valueOf(running).booleanValue();
	}

	public PipeDefinition getDefinition() {
		return pipeDef;
	}

	/**
	 * Delegates to the definition, so every request needs a non-null pipeDef.
	 */
	public String getName() {
		return pipeDef.getName();
	}

}
