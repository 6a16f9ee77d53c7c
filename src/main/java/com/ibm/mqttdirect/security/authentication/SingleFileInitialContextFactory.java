/*
 * Lets JNDI build a SingleFileContext from the environment passed to InitialContext, which must
 * carry USER_RECORDS.
 */
package com.ibm.mqttdirect.security.authentication;

import java.util.Hashtable;

public class SingleFileInitialContextFactory implements javax.naming.spi.InitialContextFactory
{
    public javax.naming.Context getInitialContext(Hashtable env) throws javax.naming.NamingException
    {
          return new SingleFileContext(env);
   }
}
