package com.ibm.micro.internal.admin.shared;

import com.ibm.micro.admin.AdminException;

import java.util.Iterator;

/**
 * Instances of this class represent an admin request. It is a set of name value pairs that identify the request semantics
 * to the server. A small number of methods are provided for generating and accessing the standard properties and also
 * the more generic methods for getting and setting abritrary attributes can be used for request specific parameters.
 */
public class AdminRequest extends AdminProperties
{
    // the name value pairs
    public static final String COMPONENT_PROPERTY = "Component";
    /**
     * These names key the three properties every request made by the three-byte constructor
     * carries; the getters below cast them to byte array properties.
     */
    public static final String ACTION_PROPERTY = "Action";
    public static final String REQUEST_PROPERTY = "Type";

    // the component parts (e.g. bridge, core, comms...
    public static final byte COMPONENT_ADMIN = 0;
    /**
     * Component codes go in the single byte of the Component property and must stay distinct from
     * each other.
     */
    public static final byte COMPONENT_CORE = 1;
    public static final byte COMPONENT_BRIDGE = 2;
    public static final byte COMPONENT_COMMS = 3;
    public static final byte COMPONENT_MESSAGINGENGINE = 4;
    public static final byte COMPONENT_PERSISTENCE = 5;
    public static final byte COMPONENT_QUEUEING = 6;  

    // the actions (verbs) that can be performed
    public static final byte ACTION_GET = 0;
    /**
     * Action codes go in the single byte of the Action property; their numeric values travel in
     * requests, so renumbering changes what a request means.
     */
    public static final byte ACTION_SET = 1;
    public static final byte ACTION_CREATE = 2;
    public static final byte ACTION_DELETE = 3;
    public static final byte ACTION_START = 4;
    public static final byte ACTION_STOP = 5;
    public static final byte ACTION_RESTART = 6;
    public static final byte ACTION_GET_NAMES = 7;
    public static final byte ACTION_EXISTS = 8;
    public static final byte ACTION_RUNNING = 9;
    public static final byte ACTION_LOGIN = 10;
    public static final byte ACTION_LOGOFF = 11;
    public static final byte ACTION_PURGE = 12;
    public static final byte ACTION_CONNECTED = 13;

    /**
     * Constructor to create an admin header with the specified values.
     * 
     * @param component
     *            the component part that is being acted upon. One of the COMPONENT constants.
     * @param action
     *            the action being requested. One of the ACTION constants.
     * @param request
     *            request type - one of the REQ interface constants.
     * @see com.ibm.micro.internal.admin.shared.ConstantsForComms
     * @see com.ibm.micro.internal.admin.shared.ConstantsForCore
     * @see com.ibm.micro.internal.admin.shared.ConstantsForBridge
     */
    public AdminRequest(byte component, byte action, byte request)
    {
        // Each value is wrapped as a one-element array because the getters read index 0 of a byte
        // array property.
        addProperty(new ByteArrayAdminProperty(COMPONENT_PROPERTY, new byte[] { component }));
        addProperty(new ByteArrayAdminProperty(ACTION_PROPERTY, new byte[] { action }));
        addProperty(new ByteArrayAdminProperty(REQUEST_PROPERTY, new byte[] { request }));
    }

    /**
     * Creates a request with no properties; getComponent, getAction and getType throw until the
     * setters have added them.
     */
    public AdminRequest()
    {
    }

    /**
     * Constructor to create an admin message based on the serialized data.
     * 
     * @param deserializedData
     *            the serialized representation of the admin message.
     */
    public AdminRequest(byte[] deserializedData) throws AdminException
    {
        // The base class rebuilds the properties from the bytes and may throw AdminException on
        // data it cannot read.
        super(deserializedData);
    }

    /**
     * Builds a request from any property set, so the component, action and type come from whatever
     * the given set holds.
     */
    public AdminRequest(AdminProperties response)
    {
        // copy every property of the given set
        Iterator it = response.getProperties();
        while (it.hasNext())
        {
            // Property objects are added as they are, so this request and the given set refer to
            // the same instances.
            addProperty((AdminProperty) it.next());
        }
    }

    /**
     * @return the code for the component of the broker this request acts on.
     */
    public byte getComponent()
    {
        // The cast and index assume the property was stored as a byte array with at least one
        // element; a missing property or another type fails here.
        return ((ByteArrayAdminProperty) getProperty(COMPONENT_PROPERTY)).getByteArray()[0];
    }

    /**
     * @param component
     *            the code for the component of the broker this request acts on.
     */
    public void setComponent(byte component)
    {
        // Adding a property under an existing name is how every setter replaces the value.
        addProperty(new ByteArrayAdminProperty(COMPONENT_PROPERTY, new byte[] { component }));
    }

    /**
     * @return the code for this action to perform on the component.
     */
    public byte getAction()
    {
        return ((ByteArrayAdminProperty) getProperty(ACTION_PROPERTY)).getByteArray()[0];
    }

    /**
     * @param action
     *            the code for this action to perform on the component.
     */
    public void setAction(byte action)
    {
        addProperty(new ByteArrayAdminProperty(ACTION_PROPERTY, new byte[] { action }));
    }

    /**
     * @return the code for the request type.
     */
    public byte getType()
    {
        return ((ByteArrayAdminProperty) getProperty(REQUEST_PROPERTY)).getByteArray()[0];
    }

    /**
     * @param request
     *            the code for the request type.
     */
    public void setType(byte request)
    {
        addProperty(new ByteArrayAdminProperty(REQUEST_PROPERTY, new byte[] { request }));
    }
}
