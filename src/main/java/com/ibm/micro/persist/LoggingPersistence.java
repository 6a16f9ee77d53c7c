package com.ibm.micro.persist;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.Debug;
import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.storage.SortedQueueSet;
import com.ibm.micro.storage.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Provides a basic implementation of logged persistence.  All publications, subscriptions and wills are stored
 * in internal Tables for speed of access.  On commit, all data is converted to an Object stream and written to
 * the logfile mbdata.log in the broker's data directory.  On shutdown, data is also written for long-term safe
 * storage.  On initialisation, an existing logfile is used to rebuild the internal Tables.</p>
 */
public class LoggingPersistence
	extends MemPersistence
{
	/** The Subscription storage */
    private Hashtable subs = new Hashtable();
  
    /** The logfile */
    private File logOut = null;
    
    /**
     * Calls the super class initialise method, then locates the logfile and, if it
     * exists, rebuilds the stored data from it.
     */
    public void initialise(BrokerProperties theBrokerProperties, ComponentLog theLog, Trace theTrace)
        throws Exception
    {
        // The parent must be initialised first, because brokerProperties and the inherited tables
        // used below are set up there.
        super.initialise(theBrokerProperties, theLog, theTrace);

        try
        {
            String brokerNameDirPath = brokerProperties.getProperty("DataDir");
            logOut = new File(brokerNameDirPath, "mbdata.log");
            
            if (logOut.exists())
            {
                // An existing log is read on startup and overwritten on every commit, so it must
                // be both readable and writable.
                if (!logOut.canRead()) throw new IOException("read");
                if (!logOut.canWrite()) throw new IOException("write");
                rebuild();
            }
        }
        catch (Exception e)
        {
            String file = new StringBuffer().append(brokerProperties.getProperty("DataDir")).append(File.separatorChar).append("mbdata.log").toString();
            // Any failure, including one in rebuild, is reported with the full log file path. The
            // original exception is attached as the cause.
            MbException mbe = new MbException(1409L,  new Object[] { file, e });
            mbe.initCause(e);
            throw mbe;
        }
    }
    
    /**
     * Does nothing if implementation not updatable remotely.
     */
    public void refresh()
        throws Exception
	{
		// Logging persistence will continue locally without accepting remote vals
	}
    
    /**
     * Writes all data to the logfile as a safe commit.
     */
    public void shutdown()
        throws Exception
	{
        // On shutdown the commit is marked SAFE; other commits are marked VOLATILE.
        commit(true);
	}
    
    /**
     * Does nothing in this implementation; dynamic execution is not supported on these tables.
     */
    public byte[] execute(String query)
    {
    	// Can't do dynamic execution on these tables
    	return null;
	}
    
    /**
     * Rebuilds all data from the logfile.  If the data cannot be restored, the tables are re-initialised.
     */
    public void rebuild()
    {
    	// Synchronise on all HT locks to prevent inconsistent offline operations
    	synchronized(pubs)
    	{
    		// The locks are taken in the same order as in commit, so the two cannot deadlock
    		// against each other.
    		synchronized(subs)
    		{
    			synchronized(mqttPubInMap)
    			{
    				synchronized(wills)
    				{
    					synchronized(queuedR)
    					{
    						if (Debug.NOTICE) Debug.debug("LoggingPersistence: Rebuilding from logfile...");
    						FileInputStream in = null;
    						try
    						{
    							in = new FileInputStream(logOut);
    							ObjectInputStream objIn = null;
    							
    							// Header identifying commit as LoggingPersistence
    							String header = null;
                            	// The stream opened here is closed in the finally block below if the
                            	// header check returns early.
                            	objIn = new ObjectInputStream(in);
                            	header = (String) objIn.readObject();
                            	if (!header.startsWith("LoggingPersistence Datalog:"))
                            	{
                            		// A file whose header is not a LoggingPersistence header is
                            		// ignored, and the tables set up by initialise are kept.
                            		return;
                            	}
                            	// 27 is the length of "LoggingPersistence Datalog:", so what is
                            	// left is the commit type, SAFE or VOLATILE.
                            	String commitType = header.substring(27);
                            	if (!commitType.equals("SAFE"))
                            	{
                            		if (Debug.NOTICE) Debug.debug("WARNING: Restoring LoggingPersistence from a volatile log");
                            	}
                            	// Check MB build versions
                            	String version = (String) objIn.readObject();
                            	// A version mismatch only logs a warning; the data is still
                            	// loaded.
                            	if (!version.equals("1.0.2.7 - 200604200843"))
                            	{
                            		if (Debug.NOTICE) Debug.debug("WARNING: Micro-Broker versions differ:\n" +
                            										"\tDatalog version: " + version + "\n" +
                            										"\tCurrent version: " + "1.0.2.7 - 200604200843");
                            	}
    							
    							// Objects must be read in exactly the order commit writes them:
    							// pubs, subs, mqttPubInMap, mqttPubOutMap, wills, queuedR.
    							pubs = (Hashtable) objIn.readObject();
    							subs = (Hashtable) objIn.readObject();
    							mqttPubInMap = (Hashtable) objIn.readObject();
    							mqttPubOutMap = (Hashtable) objIn.readObject();
    							wills = (Hashtable) objIn.readObject();
    							queuedR = (SortedQueueSet) objIn.readObject();
    							
    							objIn.close();
    							in.close();
    						}
    						catch (Exception e)
    						{
    							// A partial read may already have replaced some tables, so all of
    							// them are reset to empty together.
    							Debug.debug("ERROR: LoggingPersistence: Could not restore data: " + e, Debug.errorOut);
    							pubs = new Hashtable();
    							subs = new Hashtable();
    							wills = new Hashtable();
    							mqttPubInMap = new Hashtable();
    							mqttPubOutMap = new Hashtable();
    							queuedR = new SortedQueueSet(brokerProperties, new QueuedPubrel(brokerProperties), "Logged Queued RELs");
    						}
    						finally
    						{
    							if (in != null)
    							{
    								try { in.close(); } catch (IOException ioe) { }
    							}
    						}
    						
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Writes all data to the logfile, marked as safe on shutdown and volatile otherwise.
     */
    public void commit(boolean shutdown)
        throws Exception
    {
    	// Synchronise on all HT locks to prevent inconsistent offline operations
    	synchronized(pubs)
    	{
    		synchronized(subs)
    		{
    			synchronized(mqttPubInMap)
    			{
    				synchronized(wills)
    				{
    					synchronized(queuedR)
    					{
    						if (Debug.NOTICE) Debug.debug("LoggingPersistence: Logging data to " + (shutdown ? "safe" : "volatile") + " logfile...");
    						// The log is written whole to a temporary file each time and only then
    						// replaces the previous log, so a failure part way through leaves the
    						// previous log in place.
    						File tmpOut = new File(logOut.getPath() + ".tmp");
    						FileOutputStream out = new FileOutputStream(tmpOut);
    						try
    						{
    							ObjectOutputStream objOut = new ObjectOutputStream(out);
    							// The header is the marker rebuild checks, followed by the commit
    							// type.
    							objOut.writeObject("LoggingPersistence Datalog:" + (shutdown ? "SAFE" : "VOLATILE")); // Write a header identifying the commit type
    							objOut.writeObject("1.0.2.7 - 200604200843"); // Store version to help persistence reliability
    							// This order must match the order in which rebuild reads the objects.
    							objOut.writeObject(pubs);
    							objOut.writeObject(subs);
    							objOut.writeObject(mqttPubInMap);
    							objOut.writeObject(mqttPubOutMap);
    							objOut.writeObject(wills);
    							objOut.writeObject(queuedR);
    							
    							objOut.close();
    						}
    						finally
    						{
    							out.close();
    						}
    						if (!tmpOut.renameTo(logOut))
    						{
    							logOut.delete();
    							if (!tmpOut.renameTo(logOut)) throw new IOException("rename");
    						}
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Add a subscription associated to a client
     * <b>This method assumes the client is registered.</b>
     * The old subscription for that topic (if any), is replaced
     * @param sub The subscription
     */
    public boolean putSub(Subscription sub)
    {
        synchronized (subs)
        {
            // Subscriptions are grouped in a Vector per client ID; the Vector is created when the
            // client's first subscription arrives.
            Vector cs = (Vector) subs.get(sub.client);
            if (cs == null)
            {
                cs = new Vector();
                cs.addElement(sub);
                subs.put(sub.client, cs);
                return true;
            }
            
            // Remove any previous subscription for that topic
            int c = 0;
            // The index only advances when nothing was removed, so entries that shift down after a
            // removal are still checked.
            while (c < cs.size())
            {
                Subscription next = (Subscription) cs.elementAt(c);
                if (next.topic.equals(sub.topic))
                {
                    // There is no break, so every subscription with an equal topic is removed, not
                    // only the first.
                    cs.removeElementAt(c);
                }
                else
                    c++;
            }
            // Add the new subscription
            cs.addElement(sub);
            // Always returns true; a replaced subscription is not reported.
            return true;
        }
        
    }
    
    /**
     * Gets all subscriptions of all clients.
     * @return The full list of subscriptions
     */
    public Vector getSub()
    {
    	synchronized (subs)
    	{
    		Vector ret = new Vector();
    		Enumeration i = subs.elements();
    		while (i.hasMoreElements())
    		{
    			Enumeration j = ((Vector) i.nextElement()).elements();
    			while (j.hasMoreElements())
    			{
    				ret.addElement(j.nextElement());
    			}
    		}
    		return ret;
    	}
    }
    
    /**
     * Remove a subscription, by clientID and topic
     */
    public boolean removeSub(String clientID, String topic)
    {
        synchronized (subs)
        {
            Vector cs = (Vector) subs.get(clientID);
            // A client with no subscriptions is treated as a successful removal.
            if (cs == null) return true;
            
            // Remove this particular one
            int c = 0;
            while (c < cs.size())
            {
                Subscription next = (Subscription) cs.elementAt(c);
                if (next.topic.equals(topic))
                {
                    cs.removeElementAt(c);
                }
                else
                    c++;
            }
            // An empty Vector is dropped so that getSub and dump do not see clients with no
            // subscriptions.
            if (cs.isEmpty()) subs.remove(clientID);
            return true;
        }
    }

    /**
     * Remove all subscriptions for a given client.
     */
    public boolean removeSub(String clientID)
    {
    	// Removes without taking the subs lock, unlike the other subscription methods.
    	subs.remove(clientID);
    	return true;
    }
	
	/**
	 * Returns the level of persistence of this implementation
	 */
	public byte getLevelOfPersistence()
	{
		// Level 2 is this implementation's persistence level as reported to callers.
		return 2;
	}
    
	/**
	 * Get the name of the persistence implementation
	 */
	public String getName()
	{
		return "Logging";
	}
	
	/**
	 * Dumps all stored data to plain text
	 */
	public byte[] dump()
	{
		// The subs lock is taken below, around the subscriptions dump.
		synchronized(pubs)
		{
			synchronized(mqttPubInMap)
			{
				synchronized(wills)
				{
					synchronized(queuedR)
					{
						byte[] out;
						// Dump persisted pubs in table format, each being:
						// PubID	ClientID 			Topic					Msg						QoS Ret Ena
						// 123456	etc...
						String[] cols = {"PubID","ClientID","Topic","Msg","QoS","Ret","Ena"};
						// Column widths match the cols array by position: PubID 8, ClientID 23,
						// and so on.
						int[] widths = {8,23,25,25,3,3,3};
						out = StringUtils.tableTop("Logging-Persisted Pubs", cols, widths);
						
						Enumeration i = pubs.elements();
						while (i.hasMoreElements())
						{
							Publication p = (Publication) i.nextElement();
							// The message bytes are decoded with the platform default charset.
							cols = new String[] {"" + p.getID(), p.getClientID(), p.topic, new String(p.msg), "" + p.QoS, (p.retain ? "T" : "F"), (p.enabled ? "T" : "F")};
							out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
						}
						out = StringUtils.concat(out, StringUtils.tableEnd(widths));
						
						// Dump persisted pub recipients in table format, each being:
						// PubID	Recipient				Dup QoS
						// 123456	etc...
						cols = new String[] {"PubID","Recipient","Dup","QoS"};
						widths = new int[] {8,23,3,3};
						out = StringUtils.concat(out, StringUtils.tableTop("Logging-Persisted Pub Recipients", cols, widths));
						
						i = pubs.elements();
						while (i.hasMoreElements())
						{
							Publication p = (Publication) i.nextElement();
							Enumeration r = p.getRecipients();
							while (r.hasMoreElements())
							{
								PublicationRecipient pr = (PublicationRecipient) r.nextElement();
								cols = new String[] {"" + p.getID(), pr.clientID, (pr.dup ? "T" : "F"), "" + pr.QoS};
								out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
							}
						}
						
						out = StringUtils.concat(out, StringUtils.tableEnd(widths));
						
						// Dump persisted subscriptions in table format, each being:
						// Client					Topic					QoS
						// etc...
						cols = new String[] {"Client","Topic","QoS"};
						widths = new int[] {23,50,3};
						out = StringUtils.concat(out, StringUtils.tableTop("Logging-Persisted Subscriptions", cols, widths));
						
						synchronized(subs)
						{
							i = subs.elements();
							while (i.hasMoreElements())
							{
								Vector c = (Vector) i.nextElement();
								Enumeration j = c.elements();
								while (j.hasMoreElements())
								{
									Subscription sub = (Subscription) j.nextElement();
									cols = new String[] {sub.client, sub.topic, "" + sub.QoS};
									out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
								}
							}
						}
						out = StringUtils.concat(out, StringUtils.tableEnd(widths));
						
						// Dump persisted Lookups in table format, each being:
						// ClientID					MsgID	PubID
						// etc...
						cols = new String[] {"ClientID","MsgID","PubID"};
						widths = new int[] {23,8,8};
						out = StringUtils.concat(out, StringUtils.tableTop("Logging-Persisted Lookups", cols, widths));
						
						i = mqttPubInMap.keys();
						while (i.hasMoreElements())
						{
							String cid = (String) i.nextElement();
							Hashtable cl = (Hashtable) mqttPubInMap.get(cid);
							Enumeration j = cl.keys();
							while (j.hasMoreElements())
							{
								Integer mid = (Integer) j.nextElement();
								// mqttPubInMap maps client ID to a table of message ID to
								// publication ID.
								Long pid = (Long) cl.get(mid);
								cols = new String[] {cid, "" + mid, "" + pid};
								out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
							}
						}
						out = StringUtils.concat(out, StringUtils.tableEnd(widths));
						
						out = StringUtils.concat(out, queuedR.dump());
						
						// Dump persisted wills in table format, each being:
						// ClientID					Topic					Msg						QoS Ret
						// etc...
						cols = new String[] {"ClientID","Topic","Msg","QoS","Ret"};
						widths = new int[] {23,25,25,3,3};
						out = StringUtils.concat(out, StringUtils.tableTop("Logging-Persisted Wills", cols, widths));
						
						i = wills.elements();
						while (i.hasMoreElements())
						{
							Publication p = (Publication) i.nextElement();
							cols = new String[] {p.getClientID(), p.topic, new String(p.msg), "" + p.QoS, (p.retain ? "T" : "F")};
							out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
						}
						out = StringUtils.concat(out, StringUtils.tableEnd(widths));
							
						return out;
					}
				}
			}
		}
	}
}
