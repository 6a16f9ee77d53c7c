/*
 * A read-only naming context over a table of user records supplied in the environment under the
 * key "USER_RECORDS". The constructor takes that table from the environment and fails without it.
 * lookup returns the record bound to a name, and list and listBindings walk the table's keys
 * through the two inner enumerations. Every operation that would bind, rename, create subcontexts
 * or change the environment throws OperationNotSupportedException. Both enumerations read the
 * shared table on each element they return.
 */
package com.ibm.mqttdirect.security.authentication;

import java.util.Enumeration;
import java.util.Hashtable;

class SingleFileContext implements javax.naming.Context
{
    /**
     * Record table shared by lookup and both enumerations; it is the very object stored in env,
     * not a copy.
     */
    private final Hashtable bindings;
    private Hashtable env; 
      
    SingleFileContext(Hashtable env) throws javax.naming.NamingException
    {
        this.env = env;
        // The cast throws ClassCastException if USER_RECORDS holds anything other than a
        // Hashtable, and the null check turns an absent key into a NamingException.
        bindings = (Hashtable)env.get("USER_RECORDS");
        if (bindings == null)
           throw new javax.naming.NamingException("Need to set USER_RECORDS");
    }
  
    public Object lookup(javax.naming.Name name) throws javax.naming.NamingException
    {
        // The Name is flattened with toString, so lookup is always by the whole string form of the
        // name.
        return lookup(name.toString());
    }
  
    public Object lookup(String name) throws javax.naming.NamingException
    {
        // name must not be null, since equals is called on it; the empty name yields a new context
        // over the same env and therefore the same record table.
        if (name.equals(""))
            return new SingleFileContext(env);
        Object obj = bindings.get(name);
        // An unknown name throws NameNotFoundException, so a successful lookup never returns null.
        if (obj == null)
            throw new javax.naming.NameNotFoundException("Name not found " + name);
        return obj;
    }
  
    public void bind(javax.naming.Name name, Object obj) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot bind new name");
    }
  
   public void bind(String name, Object obj) throws javax.naming.NamingException
   {
        throw new javax.naming.OperationNotSupportedException("Cannot bind new name");
    }
  
   public void rebind(javax.naming.Name name, Object obj) throws javax.naming.NamingException
   {
        throw new javax.naming.OperationNotSupportedException("Cannot rebind name");
    }
  
    public void rebind(String name, Object obj) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot unbind name");
    }
  
    public void unbind(javax.naming.Name name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot unbind name");
    }
  
    public void unbind(String name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot unbind name");
    }
  
    public void rename(javax.naming.Name oldName, javax.naming.Name newName) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot rename");
    }
  
    public void rename(String oldName, String newName) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot rename");
    }
  
    public javax.naming.NamingEnumeration list(javax.naming.Name name) throws javax.naming.NamingException
    {
        return list(name.toString());
    }

    /**
     * Only the root (empty name) can be listed; any other name throws NamingException.
     */
    public javax.naming.NamingEnumeration list(String name) throws javax.naming.NamingException
    {
        // Each element is a NameClassPair built by SFCKeys from one key of the table.
        if (name.equals(""))
            return new SFCKeys(bindings.keys());
        throw new javax.naming.NamingException("Cannot list " + name);
    }

    public javax.naming.NamingEnumeration listBindings(javax.naming.Name name) throws javax.naming.NamingException
    {
        return null;
    }
  
    public javax.naming.NamingEnumeration listBindings(String name) throws javax.naming.NamingException
    {
        // Each element is a Binding built by SFCBindings from one key and its bound record.
        if (name.equals(""))
            return new SFCBindings(bindings.keys());
        throw new javax.naming.NamingException("Cannot list " + name);
    }
  
    public void destroySubcontext(javax.naming.Name name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot destroy subcontext");
    }
  
    public void destroySubcontext(String name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot destroy subcontext");
    }
  
    public javax.naming.Context createSubcontext(javax.naming.Name name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot create subcontext");
    }
  
    public javax.naming.Context createSubcontext(String name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot create subcontext");
    }
  
    public Object lookupLink(javax.naming.Name name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot lookup link");
    }
  
    public Object lookupLink(String name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot lookup link");
    }
  
    public javax.naming.NameParser getNameParser(javax.naming.Name name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot get name parser");
    }
  
    public javax.naming.NameParser getNameParser(String name) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot get name parser");
    }
  
    public javax.naming.Name composeName(javax.naming.Name name, javax.naming.Name prefix) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot compose name");
    }
  
    public String composeName(String name, String prefix) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot compose name");
    }
  
    public Object addToEnvironment(String propName, Object propVal) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot addToEnvironment");
    }
  
    public Object removeFromEnvironment(String propName) throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot removeFromEnvironment");
    }
  
    /**
     * Returns the environment table given to the constructor itself, including its USER_RECORDS
     * entry.
     */
    public Hashtable getEnvironment() throws javax.naming.NamingException
    {
        return env;
    }
  
    /**
     * Nothing to release: the records are held in memory and no resource was opened.
     */
    public void close() throws javax.naming.NamingException
    {
    }
  
    public String getNameInNamespace() throws javax.naming.NamingException
    {
        throw new javax.naming.OperationNotSupportedException("Cannot getNameInNameSpace");
    }
  
    /**
     * Enumerates the table keys as NameClassPairs, fetching each bound value when its key is
     * reached to report its class name.
     */
    class SFCKeys implements javax.naming.NamingEnumeration
    {
        Enumeration keys;
      
        SFCKeys(Enumeration keys)
        {
            this.keys = keys;
        }
      
        public boolean hasMoreElements()
        {
            return keys.hasMoreElements();
        }
      
        public boolean hasMore() throws javax.naming.NamingException
        {
            // Delegates to the key enumeration and never throws a NamingException itself.
            return hasMoreElements();
        }
      
        public Object nextElement()
        {
			// The cast assumes every key in the table is a String.
			String k = (String)keys.nextElement();
            // For a UserRecord entry this gives the fully qualified UserRecord class name in this
            // package.
            String className = bindings.get(k).getClass().getName();
			return new javax.naming.NameClassPair(k, className);
        }
      
        public Object next() throws javax.naming.NamingException
        {
            return nextElement();
        }
      
        public void close()
        {
        }
    }
  
    /**
     * Enumerates the table keys as Bindings, pairing each key with the object bound to it.
     */
    class SFCBindings implements javax.naming.NamingEnumeration
    {
        Enumeration keys;
      
        SFCBindings(Enumeration keys)
        {
            this.keys = keys;
        }
      
        public boolean hasMoreElements()
        {
            return keys.hasMoreElements();
        }
      
        public boolean hasMore() throws javax.naming.NamingException
        {
            return hasMoreElements();
        }
      
        public Object nextElement()
        {
			String k = (String)keys.nextElement();
			// The Binding name is relative to this context and its object is the stored value
			// itself, such as a UserRecord.
			return new javax.naming.Binding(k, bindings.get(k));
        }
      
        public Object next() throws javax.naming.NamingException
        {
            return nextElement();
        }
      
        public void close()
        {
        }
    }
}
