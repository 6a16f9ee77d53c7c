/*
 * Adapts the TCP listener definition for TLS by giving it its own anchor module and a stack text
 * with port 1893. It overrides the key-building methods, so the inherited getPort,
 * getNetworkInterface and setNetworkInterface use keys prefixed with the TLS module name. TLS
 * settings are stored as plain string parameters under fixed short keys that have no module
 * prefix. Their getters return the stored text, which is null when the value was never set; the
 * client-certificate flag is the exception and reads as false when unset.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.MQTTTLSListener;
import com.ibm.micro.admin.MQTTTLSListenerDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

/**
 * Implements a MQTTTLSListenerDefinition for a broker
 */
public class MQTTTLSListenerDefinitionImpl extends MQTTTCPListenerDefinitionImpl implements
        MQTTTLSListenerDefinition
{
    /**
     * These private static fields hide the parent's fields of the same name. The parent's methods
     * still read the TCP values, which is why the three methods that use them are overridden
     * below.
     */
    private static String anchorModule =
            "com.ibm.mqttdirect.modules.tls.server.j2se.TLSThreadedListener";

    private static String stackDesc = ";" + anchorModule + ":address=all,port=" + 1893 + ";"
            + "com.ibm.mqttdirect.modules.common.StreamDeframer;"
            + "com.ibm.micro.internal.clients.mqtt.MQTTProtocolModule";

    /**
     * Constructor used to build this MQTTTLSListenerDefinition from a
     * stored state object
     * 
     * @param alias
     *            This listener's alias
     * @param props
     *            The stored listener state
     */
    public MQTTTLSListenerDefinitionImpl(String alias, AdminProperties props)
    {
    	super(alias, props);
    }

    /**
     * Constructor for a new MQTTTLS listener definition on a given port
     * 
     * @param port
     */
    public MQTTTLSListenerDefinitionImpl(int port)
    {
    	// Calls the protected parent constructor so the TLS alias, for example
    	// "MqttTlsListener8883", and the TLS stack text are used. The public parent constructor
    	// would instead write the TCP port key.
    	super("MqttTlsListener"+port, MQTTTLSListener.class.getName(), "mqtt://",stackDesc);
    	// getPortParamName dispatches to the override in this class, so the port lands under the
    	// TLS module name followed by "port".
    	putParameter(getPortParamName(),Integer.toString(port));
    }

    public void setTLSCipherSuites(String tlsCiphers)
    {
        putParameter("CipherSuites", tlsCiphers);
    }

    public void setTLSKeyPassword(String tlsKeyPassword)
    {
        putParameter("KeyPwd", tlsKeyPassword);
    }

    public void setTLSKeystore(String tlsKeystore)
    {
        putParameter("Keystore", tlsKeystore);
    }

    public void setTLSKeystorePassword(String tlsKeystorePassword)
    {
        putParameter("KeystorePwd", tlsKeystorePassword);
    }

    public void setTLSKeystoreType(String tlsKeystoreType)
    {
        putParameter("KeystoreType", tlsKeystoreType);
    }

    public void setTLSProtocol(String tlsProtocol)
    {
        putParameter("Protocol", tlsProtocol);
    }

    public void setTLSRequireClientCertificate(boolean tlsWantClientCert)
    {
        // The flag is stored as the text "true" or "false".
        putParameter("WantClientCert", (tlsWantClientCert) ? "true" : "false");
    }

    public void setTLSSecurityProvider(String tlsProvider)
    {
        putParameter("Provider", tlsProvider);
    }

    public void setTLSTrustManagerAlgorithm(String tlsTrustManagerAlg)
    {
        putParameter("TrustManagerAlg", tlsTrustManagerAlg);
    }

    public void setTLSTruststore(String tlsTruststore)
    {
        putParameter("Truststore", tlsTruststore);
    }

    public String getStackDescription() {return stackDesc; }
    public String getPortParamName() {  return anchorModule + "port";    }
    public String getNetworkInterfaceParamName()   {    return anchorModule + "address";   }

    /**
     * Each getter returns the raw stored text, or null when nothing was set.
     */
    public String getTLSCipherSuites() { return getParameter("CipherSuites"); }
    public String getTLSKeystore() {  return getParameter("Keystore");  }
    public String getTLSKeystoreType() { return getParameter("KeystoreType"); }
    public String getTLSProtocol() { return getParameter("Protocol"); }
    public String getTLSSecurityProvider()  { return getParameter("Provider"); }
    public String getTLSTrustManagerAlgorithm()  { return getParameter("TrustManagerAlg"); }
    public String getTLSTruststore()  { return getParameter("Truststore"); }  
    public boolean getTLSRequireClientCertificate()
    {
    	String ccBool = getParameter("WantClientCert");
    	// Anything other than exactly "true", including a missing value, reads as false.
    	return (ccBool != null ) && (ccBool.equals("true"));
    }
}
