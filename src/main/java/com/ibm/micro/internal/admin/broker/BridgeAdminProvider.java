/*
 * Administers a bridge's pipes and its transmission control: each admin request is routed by its
 * action byte, then by its type byte, to helpers that call the Bridge or edit its
 * BrokerPreferences. Every helper writes into the shared response field, which handleAdminRequest
 * rebuilds at the start of each request and returns at the end. Creating a pipe or transmission
 * control flattens the request's AdminProperty tree into preference keys and child nodes. Reading
 * transmission control turns those preferences back into properties. Bridge failures are caught
 * centrally and become failure codes on the response.
 */
package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.admin.AdminException;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.micro.internal.admin.shared.StringArrayAdminProperty;
import com.ibm.micro.internal.bridge.Bridge;
import com.ibm.micro.internal.bridge.Pipe;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.Transaction;

import java.util.Iterator;

/**
 * admin provider for Pipes
 */
public class BridgeAdminProvider implements ComponentAdminHandler {
	private Bridge bridge;
	/**
	 * Holds the reply being built for the current request; helpers add properties or failure codes
	 * to it, and getComponent may replace it outright.
	 */
	private AdminResponse response;
	private Trace trace;

	public BridgeAdminProvider(Bridge bridge, Trace trace) {
		this.bridge = bridge;
		initialise(trace);
	}

	/**
	 * Creates an empty response so one exists before the first request arrives, then records the
	 * trace used by every later step.
	 */
	private void initialise(Trace trace) {
		this.response = new AdminResponse();
		this.trace = trace;
		trace.traceNoArgs((byte) 1, this, (short) 0x3c28);
	}

	public byte getComponentId() {
		return 2;
	}

	/*
	 * Dispatches the request on its action, then on its type.
	 */
	public AdminResponse handleAdminRequest(Transaction transaction, AdminRequest request) {
		// A fresh response per request keeps properties or failures left from an earlier call out
		// of this reply.
		this.response = new AdminResponse();
		byte action = request.getAction();
		byte type = request.getType();
		// The name is read once for every action, so it may be null for actions such as stop-all
		// that take no name.
		String name = request.getStringProperty("name");
		try {
			switch (action) {
				case 2 :
					// create
					createComponent(type, request);
					break;
				case 0 :
					// get
					getComponent(type, name);
					break;
				case 3 :
					// delete
					deleteComponent(type, request);
					break;
				case 5 :
					// stop
					switch (type) {
						case 1 :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c30, "Pipe", "All");
							bridge.getLog().info(2070);
							bridge.stopPipes();
							break;
						case 2 :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c30, "Pipe", name);
							stopPipe(name);
							break;
						case 3 :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c30, "Transmission Control", name);
							bridge.transmissionControlStop();
							break;
						default :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c30, "Unrecognised", name);
							this.response.fail(3);
							break;
					}
					break;
				case 4 :
					// start
					switch (type) {
						case 1 :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c2f, "Pipe", "All");
							bridge.getLog().info(2072);
							bridge.startPipes();
							break;
						case 2 :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c2f, "Pipe", name);
							startPipe(name);
							break;
						case 3 :
							// Boolean.valueOf gives true only for the text "true" in any case, so
							// a missing or other value selects active transmission control below.
							boolean transmitAspolicy = Boolean.valueOf(request.getStringProperty("transmitAsPolicy")).booleanValue();
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c2f, "Transmission Control", Boolean.valueOf(transmitAspolicy));
							if (transmitAspolicy) {
								//Start Transmit as Policy
								bridge.transmitAsPolicy();
							} else {
								//Start Active Transmission Control
								try {
									// Any missing or non-numeric value makes Integer.valueOf
									// throw, so the catch falls back to the default start; for
									// example "30", "600" and "120" start with those numbers, but
									// a missing idleTimeout starts with defaults.
									int connRetry = Integer.valueOf(request.getStringProperty("connectionRetryInterval")).intValue();
									int connRetryDuration = Integer.valueOf(request.getStringProperty("connectionRetryDuration")).intValue();
									int idleTimeout = Integer.valueOf(request.getStringProperty("idleTimeout")).intValue();
									bridge.transmissionControlStart(connRetry, connRetryDuration, idleTimeout);
								} catch (Exception e) {
									//Default TC
									bridge.transmissionControlStart();
								}
							}
							break;
						default :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c2f, "Unrecognised", name);
							this.response.fail(3);
							break;
					}
					break;
				case 7 :
					// get names
					getNames(type);
					break;
				case 13 :
					// is connected
					switch (type) {
						case 1 :
							trace.traceOneArg((byte) 8, this, (short) 0x3c2d, "Pipe");
							pipeConnected(name);
							break;
						default :
							trace.traceOneArg((byte) 8, this, (short) 0x3c2d, "Unrecognised");
							this.response.fail(3);
							break;
					}
					break;
				case 9 :
					// is running
					switch (type) {
						case 1 :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c2e, "Pipe", name);
							pipeRunning(name);
							break;
						case 3 :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c2e, "Transmission Control", name);
							boolean transmitting = bridge.isTransmit();
							if (transmitting) {
								// Only a string property is returned, never a boolean one, so the
								// caller compares the text "true" or "false".
								response.addProperty(new StringAdminProperty("transmitting", "true"));
							} else {
								response.addProperty(new StringAdminProperty("transmitting", "false"));
							}
							break;
						default :
							trace.traceTwoArgs((byte) 8, this, (short) 0x3c2e, "Unrecognised", name);
							this.response.fail(3);
							break;
					}
					break;
				default :
					// illegal action type
					response.fail(2);
			}
		} catch (BridgeException be) {
			trace.traceOneArg((byte) 1, this, (short) 0x3c31, be.getMessage());
			//ensure message language is correct
			be.setMessage(bridge.getLog());
			// Three message ids get a specific failure code with the localised text; any other
			// is recorded by fail(be).
			if (be.getMsgId() == 2602) {
				this.response.fail(4, be.getMessage());
			} else if (be.getMsgId() == 2216) {
				this.response.fail(8, be.getMessage());
			} else if (be.getMsgId() == 2023) {
				this.response.fail(5, be.getMessage());
			} else {
				this.response.fail(be);
			}
		} catch (BrokerComponentException e) {
			trace.traceOneArg((byte) 1, this, (short) 0x3c31, e.getMessage());
			this.response.fail(e);
		}
		return this.response;
	}

	/**
	 * Asks the bridge whether the named pipe is running and reports the answer as the text
	 * property "running"; a BridgeException from the lookup reaches handleAdminRequest's catch.
	 */
	private void pipeRunning(String name) throws BridgeException {
		boolean running = bridge.isPipeRunning(name);
		if (running) {
			//running = true
			this.response.addProperty(new StringAdminProperty("running", "true"));
		} else {
			//running = false
			this.response.addProperty(new StringAdminProperty("running", "false"));
		}
	}

	private void pipeConnected(String name) throws BridgeException {
		boolean connected = bridge.isPipeConnected(name);
		if (connected) {
			//connected = true
			this.response.addProperty(new StringAdminProperty("connected", "true"));
		} else {
			//connected = false
			this.response.addProperty(new StringAdminProperty("connected", "false"));
		}
	}

	/**
	 * Only type 1 is accepted, and all pipe names go back in one string-array property called
	 * "name".
	 */
	private void getNames(byte type) throws BrokerComponentException {
		switch (type) {
			case 1 :
				// pipe
				trace.traceOneArg((byte) 8, this, (short) 0x3c2c, "Pipe");
				String[] names = bridge.getPipeNames();
				this.response.addProperty(new StringArrayAdminProperty("name", names));
				break;
			default :
				// illegal type
				trace.traceOneArg((byte) 8, this, (short) 0x3c2c, "Unrecognised");
				this.response.fail(3);
				break;
		}
	}

	private void getComponent(byte type, String name) throws BridgeException, BrokerComponentException {
		switch (type) {
			case 1 :
				// pipe
				trace.traceTwoArgs((byte) 8, this, (short) 0x3c2b, "Pipe", name);
				// The bridge builds the whole reply for a pipe, so the response prepared by
				// handleAdminRequest is discarded here.
				this.response = bridge.encodePipe(name);
				break;
			case 3 :
				// transmission control
				trace.traceTwoArgs((byte) 8, this, (short) 0x3c2b, "Transmission Control", name);
				BrokerPreferences prefs = bridge.getTransmissionControlPreferences();
				// node() is called without checking nodeExists, so if no transmission control was
				// ever created this yields an empty node and retStr is null.
				BrokerPreferences subAttr = prefs.node("ActiveTransmissionControl");
				String retStr = subAttr.get("name", null);
				trace.traceOneArg((byte) 8, this, (short) 0x3c32, retStr);
				// Starts a new response, then nests all flat keys and the three calendar sub-nodes
				// under one property named by the stored name.
				response = new AdminResponse();
				this.response.addProperty(new StringAdminProperty("name", retStr));
				AdminProperties admProp = new AdminProperties();
				convertPreferencesToProperties(admProp, subAttr);
				convertTCSubPreferencesToProperties("calendarConnectDaysOfWeek", admProp, subAttr);
				convertTCSubPreferencesToProperties("calendarConnectHours", admProp, subAttr);
				convertTCSubPreferencesToProperties("calendarConnectMinutes", admProp, subAttr);
				this.response.addProperty(new AdminPropertiesAdminProperty(retStr, admProp));
				break;
			default :
				// illegal type
				trace.traceTwoArgs((byte) 8, this, (short) 0x3c2b, "Unrecognised", name);
				this.response.fail(3);
				break;
		}
	}

	/**
	 * A null request is rejected with a BridgeException, which handleAdminRequest turns into a
	 * response failure instead of a null-pointer error.
	 */
	private void deleteComponent(byte type, AdminRequest request) throws BridgeException, BrokerComponentException {
		if (null == request) {
			throw new BridgeException(2203);
		}
		String name = request.getStringProperty("name");
		switch (type) {
			case 1 :
				// pipe
				trace.traceTwoArgs((byte) 8, this, (short) 0x3c2a, "Pipe", name);
				Pipe p = Pipe.getPipeByName(bridge.getPipes(), name);
				boolean force = false;
				try {
					// If reading the purge flag throws, for example because the request lacks it,
					// the delete goes ahead without forcing.
					force = request.getBooleanProperty("purge");
				} catch (AdminException e1) {
					force = false;
				}
				bridge.deletePipe(p, force);
				break;
			default :
				// illegal type
				trace.traceTwoArgs((byte) 8, this, (short) 0x3c2a, "Unrecognised", name);
				this.response.fail(3);
				break;
		}
	}

	/**
	 * Both create paths copy the request's properties into preferences before handing them to the
	 * bridge; an unknown type only marks the response failed.
	 */
	private void createComponent(byte type, AdminRequest request) throws BridgeException, BrokerComponentException {
		if (null == request) {
			throw new BridgeException(2203);
		}
		String name = request.getStringProperty("name");
		switch (type) {
			case 1 :
				// pipe
				trace.traceTwoArgs((byte) 1, this, (short) 0x3c29, "Pipe", name);
				createComponentPipe(request);
				break;
			case 3 :
				// transmission control
				trace.traceTwoArgs((byte) 1, this, (short) 0x3c29, "Transmission Control", name);
				createComponentTransmissionControl(request);
				break;
			default :
				// illegal type
				trace.traceTwoArgs((byte) 1, this, (short) 0x3c29, "Unrecognised", name);
				this.response.fail(3);
				return;
		}
	}

	private void createComponentPipe(AdminRequest request) throws BridgeException, BrokerComponentException {
		String name = request.getStringProperty("name");
		BrokerPreferences prefs = bridge.getPipePreferences();
		// A duplicate name throws message 2216, which handleAdminRequest maps to failure code 8,
		// and no preferences are touched.
		if (prefs.nodeExists(name)) {
			throw new BridgeException(2216, new Object[] { name });
		}
		BrokerPreferences newPrefs = prefs.node(name);
		Iterator i = request.getProperties();
		while (i.hasNext()) {
			AdminProperty prop = (AdminProperty) i.next();
			convertPropertyToPreferences(newPrefs, prop);
		}
		newPrefs.remove("name");
		if (newPrefs.nodeExists("connection/SSLsettings")) {
			BrokerPreferences sslNode = newPrefs.node("connection/SSLsettings");
			sslNode.put("SSLConfigID", name);
		}
		// A new pipe is always stored as never having connected, whatever the request carried.
		newPrefs.putBoolean("hasconnected", false);
		// The preferences are synced before the bridge sees them; if createPipe throws either
		// exception type, the node is removed so a failed create leaves no stored pipe, and the
		// exception is rethrown.
		newPrefs.sync();
		try {
			bridge.createPipe(newPrefs);
		} catch (BridgeException e) {
			newPrefs.removeNode();
			throw e;
		} catch (BrokerComponentException e) {
			newPrefs.removeNode();
			throw e;
		}
	}

	private void createComponentTransmissionControl(AdminRequest request) throws BrokerComponentException {
		BrokerPreferences prefsTemp;
		BrokerPreferences prefsParent, prefsNew;
		prefsParent = bridge.getTransmissionControlPreferences();
		//Does the Parent have an Active Transmission Control Node
		if (prefsParent.nodeExists("ActiveTransmissionControl")) { //Parent has 'ActiveTransmissionControl' Node
			prefsTemp = prefsParent.node("ActiveTransmissionControl");
			trace.traceOneArg((byte) 1, this, (short) 0x3c33, prefsTemp.get("name", "?"));
			//Delete the Preferences Node
			prefsTemp.removeNode();
			//Flush the parent of the Node
			prefsParent.flush();
		}
		prefsNew = prefsParent.node("ActiveTransmissionControl");
		Iterator i = request.getProperties();
		while (i.hasNext()) {
			AdminProperty prop = (AdminProperty) i.next();
			convertPropertyToPreferences(prefsNew, prop);
		}
		prefsNew.sync();
		trace.traceOneArg((byte) 1, this, (short) 0x3c33, prefsNew.get("name", "?"));
		// The bridge is told of the new settings only after they are synced; unlike pipe creation,
		// nothing here undoes the stored node if this call fails.
		bridge.setTransmissionControl(prefsNew);
	}

	/**
	 * Copies only the direct keys of the node as string properties; child nodes are left out here
	 * and handled by convertTCSubPreferencesToProperties.
	 */
	private void convertPreferencesToProperties(AdminProperties prop, BrokerPreferences newPrefs) throws BrokerComponentException {
		String[] keys = newPrefs.keys();
		for (int i = 0; i < keys.length; i++) {
			prop.addProperty(new StringAdminProperty(keys[i], newPrefs.get(keys[i], null)));
		}
	}

	//	Adds the sub-node named by key, if present, as a string array property.
	private void convertTCSubPreferencesToProperties(String key, AdminProperties prop, BrokerPreferences prefs) throws BrokerComponentException {
		if (prefs.nodeExists(key)) {
			prop.addProperty(new StringArrayAdminProperty(key, getStringArrayFromPrefs(key, prefs)));
		}
	}

	/**
	 * Returns the values of every key in the child node, in the order keys() yields them; this
	 * undoes the numbered keys written by convertPropertyToPreferences for string arrays.
	 */
	private String[] getStringArrayFromPrefs(String key, BrokerPreferences prefs) throws BrokerComponentException {
		BrokerPreferences subPrefs = prefs.node(key);
		String[] keys = subPrefs.keys();
		String[] values = new String[keys.length];
		for (int k = 0; k < keys.length; k++) {
			String value = subPrefs.get(keys[k], null);
			values[k] = value;
		}
		return values;
	}

	/**
	 * Maps one property by type byte: string arrays become a child node with keys "0", "1", ...;
	 * booleans and strings become plain keys; nested properties recurse into a child node named
	 * after the property. For example, ["Mon","Fri"] under "calendarConnectDaysOfWeek" becomes
	 * that child node with 0=Mon and 1=Fri. Any other type byte is dropped without notice.
	 */
	private void convertPropertyToPreferences(BrokerPreferences newPrefs, AdminProperty prop) {
		byte propType = prop.getType();
		String propName = prop.getName();
		switch (propType) {
			case 2 :
				BrokerPreferences newNodePrefs = newPrefs.node(prop.getName());
				String[] names = ((StringArrayAdminProperty) prop).getStringArray();
				for (int x = 0; x < names.length; x++) {
					newNodePrefs.put(String.valueOf(x), names[x]);
				}
				break;
			case 6 :
				newPrefs.put(propName, Boolean.toString(((BooleanAdminProperty) prop).getBoolean()));
				break;
			case 3 :
				AdminProperties embeddedProps = ((AdminPropertiesAdminProperty) prop).getAdminProperties();
				Iterator i = embeddedProps.getProperties();
				while (i.hasNext()) {
					AdminProperty newProp = (AdminProperty) i.next();
					convertPropertyToPreferences(newPrefs.node(propName), newProp);
				}
				break;
			case 1 :
				newPrefs.put(propName, ((StringAdminProperty) prop).getString());
				break;
		}
	}

	/**
	 * Looks up the pipe by name among the bridge's pipes, then starts that object; what happens
	 * for an unknown name depends on getPipeByName and startPipe.
	 */
	private void startPipe(String pipeName) throws BridgeException {
		Pipe pipe = Pipe.getPipeByName(this.bridge.getPipes(), pipeName);
		bridge.startPipe(pipe);
	}

	private void stopPipe(String pipeName) throws BridgeException {
		Pipe pipe = Pipe.getPipeByName(this.bridge.getPipes(), pipeName);
		bridge.stopPipe(pipe);
	}
}
