/*
 * Collects diagnostic dumps of broker state as byte arrays, drawn from the engine, its tables, the
 * persistence layer or the configured protocols. Most getters pass straight through to one of the
 * three constructor arguments. The queue, protocol-state and recipient views are built here by
 * joining chunks with StringUtils.concat. Only the recipient view locks shared state: it holds the
 * publications table's monitor while it walks that table.
 */
package com.ibm.micro.administration;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.PubSubEngine;
import com.ibm.micro.PubSubProtocol;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.queue.QueueOutFlow;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.utils.StringUtils;

import java.io.IOException;
import java.util.Enumeration;

/**
 *
 * The BrokerInformation class provides information about the broker, returned
 * as byte arrays, for diagnosis.
 */
public class BrokerInformation {

	private PubSubEngine pubsubEngine = null;
	private PubSubPersistence persistence = null;
	private BrokerProperties brokerProperties = null;
	
	/**
	 * Keeps the three references as given; each getter dereferences one of them, so that one must
	 * not be null when the getter is called.
	 */
	public BrokerInformation(PubSubEngine pubsubEngine, PubSubPersistence persistence, BrokerProperties brokerProperties) {
		this.pubsubEngine = pubsubEngine;		
		this.persistence = persistence;
		this.brokerProperties = brokerProperties;
	}
	
	public String getDataDir() {
		return brokerProperties.getProperty("DataDir");
	}
	
	public String getTraceDir() {
		return brokerProperties.getProperty("TraceDir");
	}

	public byte[] getClients() {
		return pubsubEngine.dumpClientHistory();
	}
	
	public byte[] getConnectedClients() throws IOException {
		return pubsubEngine.getConnectedClientsSnapshot();
	}
	
	public byte[] getDiconnectedDurableClients() throws IOException {
		return  pubsubEngine.getDisconnectedDurableClientsSnapshot();
	}
	
	public byte[] getDisconnectedTemporaryClients() throws IOException {
		return  pubsubEngine.getDisconnectedTemporaryClientsSnapshot();
	}
		
	/**
	 * Publications and subscriptions both come from snapshots their tables take, which may throw
	 * IOException.
	 */
	public byte[] getPublications() throws IOException {
		return pubsubEngine.getPubsTable().getSnaphot();
	}
	
	public byte[] getSubscriptions() throws IOException {
		return pubsubEngine.getSubsTable().getSnaphot();
	}
	
	public byte[] getRetainedPublications() {
		return pubsubEngine.getRetainTable().dump();
	}
	
	public byte[] getInDoubtPublications() {
		return persistence.dumpDisabledPubs();
	}	
	
	public byte[] getRecipients() {
		return rDump();
	}
	
	public byte[] getPubSubQueues() {
		return qDump();
	}
	
	public byte[] getMQTTQueues() {
		return pDump();
	}
	
    /**
     * Appends each protocol's outbound queue listing in enumeration order; with no protocols the
     * result is an empty array rather than null.
     */
    private byte[] qDump() {
        byte[] qDump = new byte[0];
        Enumeration i;

        i = brokerProperties.getProtocols().elements();
        while (i.hasMoreElements()) {
            QueueOutFlow q = ((PubSubProtocol) i.nextElement()).getQueue();
            qDump = StringUtils.concat(qDump, q.listQueue());
        }

        return qDump;
    }

    /**
     * Same walk as qDump, but it appends each protocol's own state listing instead of its queue's.
     */
    private byte[] pDump() {
        byte[] pDump = new byte[0];
        Enumeration i;

        i = brokerProperties.getProtocols().elements();
        while (i.hasMoreElements())
            pDump = StringUtils.concat(pDump, ((PubSubProtocol) i.nextElement()).listStateInfo());

        return pDump;
    }
    
    private byte[] rDump() {
        Enumeration i, j;
        PublicationRecipient pr;
        String[] cols;
        byte[] rDump;
        String[] row;
        int[] widths;

        // Holding the table's monitor stops code that also synchronizes on it from changing the
        // table between the header and the closing line; returning inside the block releases it.
        synchronized (pubsubEngine.getPubsTable()) {
            cols = new String[] { "PubID", "Recipient", "Dup", "QoS" };
            // Widths match cols by index and are reused for every row and for the end line, so a
            // column change needs both arrays changed.
            widths = new int[] { 8, 20, 3, 3 };
            rDump = StringUtils.tableTop("Recipients", cols, widths);

            i = pubsubEngine.getPubsTable().elements();
            while (i.hasMoreElements()) {
                Publication pub = (Publication) i.nextElement();
                j = pub.getRecipients();
                while (j.hasMoreElements()) {
                    pr = (PublicationRecipient) j.nextElement();
                    // One row per publication and recipient pair: publication 5 sent to client c1
                    // with dup set and QoS 1 gives 5, c1, T, 1. A publication with no recipients
                    // adds no row.
                    row = new String[] { pub.getID() + "", pr.clientID, pr.dup ? "T" : "F", pr.QoS + "" };
                    rDump = StringUtils.concat(rDump, StringUtils.tableRow(row, widths));
                }
            }

            rDump = StringUtils.concat(rDump, StringUtils.tableEnd(widths));
            return rDump;
        }
    }	
}
