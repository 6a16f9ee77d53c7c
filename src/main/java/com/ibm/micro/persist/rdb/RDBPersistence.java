/*
 * Keeps the in-memory tables of MemPersistence and writes each change through to a JDBC database
 * as well, so the broker's state can be rebuilt after a restart. initialise has to run before
 * anything else: it connects, creates any tables that are missing, and then replays the stored
 * rows through the superclass methods. Most mutators update memory through the superclass first
 * and then run one or more SQL statements through update. update logs an SQLException and returns
 * false instead of throwing it. Subscriptions are different: putSub, getSub and removeSub use the
 * database alone. Statements share one auto-commit connection, and update, getSub, execute,
 * rebuild and shutdown all lock on this object.
 */
package com.ibm.micro.persist.rdb;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.persist.MemPersistence;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.storage.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.utils.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>Relational database implementation of the PubSubPersistence and WMQTT persistence
 * interfaces. The tables of MemPersistence are kept in memory for speed of access, and every
 * change is also written at once to a JDBC database, named by the broker properties
 * <code>RDB_URL</code> and <code>RDB_Driver</code>. On initialisation the tables are rebuilt
 * from the database, so publications, recipients, subscriptions, wills, ID mappings and queued
 * PUBRELs survive a restart.</p>
 */
public class RDBPersistence extends MemPersistence {

	/** The table definitions, created when the database does not hold them yet */
	private static final String[][] TABLES = {
		{ "MB_PUBS", "CREATE TABLE MB_PUBS (PUBID BIGINT NOT NULL PRIMARY KEY, CLIENTID VARCHAR(64), TOPIC VARCHAR(4096), MSG BLOB, QOS INT, RETAIN INT, ENABLED INT)" },
		{ "MB_RECIPIENTS", "CREATE TABLE MB_RECIPIENTS (PUBID BIGINT NOT NULL, CLIENTID VARCHAR(64) NOT NULL, QOS INT, DUP INT, PRIMARY KEY (PUBID, CLIENTID))" },
		{ "MB_SUBS", "CREATE TABLE MB_SUBS (CLIENTID VARCHAR(64) NOT NULL, TOPIC VARCHAR(4096) NOT NULL, QOS INT, SUBID BIGINT)" },
		{ "MB_INMAP", "CREATE TABLE MB_INMAP (CLIENTID VARCHAR(64) NOT NULL, MSGID INT NOT NULL, PUBID BIGINT, PRIMARY KEY (CLIENTID, MSGID))" },
		{ "MB_OUTMAP", "CREATE TABLE MB_OUTMAP (CLIENTID VARCHAR(64) NOT NULL, MSGID INT NOT NULL, PUBID BIGINT, PRIMARY KEY (CLIENTID, MSGID))" },
		{ "MB_WILLS", "CREATE TABLE MB_WILLS (CLIENTID VARCHAR(64) NOT NULL PRIMARY KEY, TOPIC VARCHAR(4096), MSG BLOB, QOS INT, RETAIN INT)" },
		{ "MB_QUEUED", "CREATE TABLE MB_QUEUED (CLIENTID VARCHAR(64) NOT NULL, MSGID INT NOT NULL, DUP INT, PRIMARY KEY (CLIENTID, MSGID))" }
	};

	/** The connection to the database */
	private Connection conn = null;

	/**
	 * Calls the super class initialise method, connects to the database, creates the tables it
	 * lacks and rebuilds the stored data from it.
	 */
	public void initialise(BrokerProperties theBrokerProperties, ComponentLog theLog, Trace theTrace)
		throws Exception
	{
		// The superclass is initialised before any database work, so if it throws, no connection
		// is opened.
		super.initialise(theBrokerProperties, theLog, theTrace);

		// A driver class is loaded only when RDB_Driver is set and non-empty; otherwise
		// DriverManager has to find a driver for RDB_URL by itself.
		String driver = brokerProperties.getProperty("RDB_Driver");
		if (driver != null && driver.length() > 0)
		{
			Class.forName(driver);
		}
		conn = DriverManager.getConnection(brokerProperties.getProperty("RDB_URL"));
		// With auto-commit on, each statement that update runs is committed as soon as it runs, so
		// no commit call appears anywhere in this class.
		conn.setAutoCommit(true);
		// Tables must exist before rebuild queries them, or its first SELECT would fail on a new,
		// empty database.
		createTables();
		rebuild();
	}

	/**
	 * Creates each table the database does not hold yet.
	 */
	private void createTables() throws SQLException
	{
		DatabaseMetaData md = conn.getMetaData();
		for (int i = 0; i < TABLES.length; i++)
		{
			// The metadata lookup matches the table name as given, so the upper-case name is tried
			// first and then the lower-case one; a database that folds names to lower case reports
			// mb_pubs rather than MB_PUBS.
			ResultSet rs = md.getTables(null, null, TABLES[i][0], null);
			boolean exists = rs.next();
			rs.close();
			if (!exists)
			{
				rs = md.getTables(null, null, TABLES[i][0].toLowerCase(), null);
				exists = rs.next();
				rs.close();
			}
			if (!exists)
			{
				// A table is created from the DDL in the second column only when neither spelling
				// of its name was found.
				Statement st = conn.createStatement();
				st.executeUpdate(TABLES[i][1]);
				st.close();
			}
		}
	}

	/**
	 * Rebuilds the in-memory tables from the database.
	 */
	private synchronized void rebuild() throws SQLException
	{
		Statement st = conn.createStatement();

		ResultSet rs = st.executeQuery("SELECT PUBID, CLIENTID, TOPIC, MSG, QOS, RETAIN, ENABLED FROM MB_PUBS");
		while (rs.next())
		{
			// RETAIN and ENABLED are stored as INT; any non-zero value reads back as true.
			Publication pub = new Publication(rs.getString(2), rs.getString(3), rs.getBytes(4), rs.getInt(5), rs.getInt(6) != 0);
			pub.setID(rs.getLong(1));
			pub.enabled = rs.getInt(7) != 0;
			pubs.put(new Long(pub.getID()), pub);
		}
		rs.close();

		// Recipients are attached to publications already loaded above, so MB_PUBS must be read
		// first; a recipient row whose PUBID has no publication is skipped.
		rs = st.executeQuery("SELECT PUBID, CLIENTID, QOS, DUP FROM MB_RECIPIENTS");
		while (rs.next())
		{
			Publication pub = (Publication) pubs.get(new Long(rs.getLong(1)));
			if (pub != null)
			{
				pub.addRecipient(rs.getString(2), rs.getInt(3));
				// The DUP flag is restored only after the recipient has been added to the
				// publication.
				if (rs.getInt(4) != 0)
				{
					pub.setRecipientDup(rs.getString(2));
				}
			}
		}
		rs.close();

		rs = st.executeQuery("SELECT CLIENTID, MSGID, PUBID FROM MB_INMAP");
		while (rs.next())
		{
			// The superclass methods are called here so the rows only fill memory; the overriding
			// methods of this class would delete and re-insert the same rows in the database.
			super.addInMapping(rs.getString(1), rs.getInt(2), rs.getLong(3));
		}
		rs.close();

		rs = st.executeQuery("SELECT CLIENTID, MSGID, PUBID FROM MB_OUTMAP");
		while (rs.next())
		{
			super.addOutMapping(rs.getString(1), rs.getInt(2), rs.getLong(3));
		}
		rs.close();

		rs = st.executeQuery("SELECT CLIENTID, TOPIC, MSG, QOS, RETAIN FROM MB_WILLS");
		while (rs.next())
		{
			super.MQIsdpPutWill(rs.getString(1), rs.getString(2), rs.getBytes(3), rs.getInt(4), rs.getInt(5) != 0);
		}
		rs.close();

		rs = st.executeQuery("SELECT CLIENTID, MSGID, DUP FROM MB_QUEUED");
		while (rs.next())
		{
			// Each queued PUBREL is rebuilt from its client ID and message ID, and its dup flag is
			// restored before it is queued in memory.
			QueuedPubrel rel = new QueuedPubrel(brokerProperties, rs.getString(1), rs.getInt(2));
			rel.dup = rs.getInt(3) != 0;
			super.MQIsdpPutQueued(rel);
		}
		rs.close();

		st.close();
	}

	/**
	 * Runs one statement with the given values as its parameters.
	 * @return true if the statement ran
	 */
	private synchronized boolean update(String sql, Object[] values)
	{
		try
		{
			PreparedStatement ps = conn.prepareStatement(sql);
			try
			{
				// Values are bound in order, so values[0] fills the first ? in sql, values[1] the
				// second, and so on.
				for (int i = 0; i < values.length; i++)
				{
					ps.setObject(i + 1, values[i]);
				}
				ps.executeUpdate();
			}
			finally
			{
				// The statement is closed whether or not the update succeeded.
				ps.close();
			}
			return true;
		}
		catch (SQLException e)
		{
			// A failure is logged and reported as false, so callers see a boolean and never an
			// SQLException.
			log.ffdc(e);
			return false;
		}
	}

	private static Integer flag(boolean b)
	{
		// Booleans are stored as 1 or 0, which matches rebuild reading any non-zero value as true.
		return new Integer(b ? 1 : 0);
	}

	/**
	 * Disconnects from the database.
	 */
	public synchronized void shutdown() throws Exception
	{
		if (conn != null)
		{
			conn.close();
			// Clearing the field makes a second shutdown call do nothing.
			conn = null;
		}
	}

	/**
	 * Every change is written to the database as it happens.
	 */
	public byte getLevelOfPersistence()
	{
		return RECOVERABLE;
	}

	public String getName()
	{
		return "RDB";
	}

	/**
	 * Executes a statement on the database. A query answers with its rows as a table, any other
	 * statement with the number of rows it changed.
	 */
	public synchronized byte[] execute(String query)
	{
		try
		{
			Statement st = conn.createStatement();
			try
			{
				// execute returns false when the statement gives an update count; for example, a
				// DELETE that removes 3 rows yields the text "3 row(s) updated.".
				if (!st.execute(query))
				{
					return new StringBuffer().append(st.getUpdateCount()).append(" row(s) updated.").toString().getBytes();
				}
				ResultSet rs = st.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				String[] cols = new String[md.getColumnCount()];
				int[] widths = new int[cols.length];
				for (int i = 0; i < cols.length; i++)
				{
					cols[i] = md.getColumnLabel(i + 1);
					// Every column is given a width of 20, whatever its content.
					widths[i] = 20;
				}
				byte[] out = StringUtils.tableTop(query, cols, widths);
				while (rs.next())
				{
					String[] vals = new String[cols.length];
					for (int i = 0; i < cols.length; i++)
					{
						// String.valueOf turns an SQL NULL into the text "null".
						vals[i] = String.valueOf(rs.getString(i + 1));
					}
					out = StringUtils.concat(out, StringUtils.tableRow(vals, widths));
				}
				rs.close();
				// The reply is built as the table top with the column labels, then one row per
				// result row, then the table end.
				return StringUtils.concat(out, StringUtils.tableEnd(widths));
			}
			finally
			{
				st.close();
			}
		}
		catch (SQLException e)
		{
			// SQL errors are returned as text for the caller to show, not thrown.
			return new StringBuffer().append("SQL error: ").append(e.getMessage()).toString().getBytes();
		}
	}

	// ---------------------------------------------------------------------
	// Subscriptions: held in the database only
	// ---------------------------------------------------------------------

	/**
	 * Add a subscription, replacing the client's earlier one on the same topic.
	 */
	public boolean putSub(Subscription sub)
	{
		// The old row for the same client and topic is deleted first so that subscribing again
		// replaces it; if the delete fails, the insert is not tried.
		return removeSub(sub.client, sub.topic)
			&& update("INSERT INTO MB_SUBS (CLIENTID, TOPIC, QOS, SUBID) VALUES (?, ?, ?, ?)",
				new Object[] { sub.client, sub.topic, new Integer(sub.QoS), new Long(sub.id) });
	}

	/**
	 * Gets all subscriptions of all clients.
	 */
	public synchronized Vector getSub()
	{
		Vector ret = new Vector();
		try
		{
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT CLIENTID, QOS, TOPIC, SUBID FROM MB_SUBS");
			while (rs.next())
			{
				// The Subscription constructor takes client, QoS, topic and ID, which is the order
				// of the SELECT columns.
				ret.addElement(new Subscription(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getLong(4)));
			}
			rs.close();
			st.close();
		}
		catch (SQLException e)
		{
			// On an error, the subscriptions read before the failure are still returned.
			log.ffdc(e);
		}
		return ret;
	}

	public boolean removeSub(String clientID, String topic)
	{
		return update("DELETE FROM MB_SUBS WHERE CLIENTID = ? AND TOPIC = ?", new Object[] { clientID, topic });
	}

	public boolean removeSub(String clientID)
	{
		return update("DELETE FROM MB_SUBS WHERE CLIENTID = ?", new Object[] { clientID });
	}

	// ---------------------------------------------------------------------
	// Publications and their recipients
	// ---------------------------------------------------------------------

	public boolean putPub(Publication pub)
	{
		// Memory is updated unconditionally. The database rows are rewritten: the old recipients
		// and publication row are deleted, then a fresh row is inserted, so storing the same ID
		// twice replaces it. Each step runs only if the one before it succeeded.
		super.putPub(pub);
		Long id = new Long(pub.getID());
		boolean ok = update("DELETE FROM MB_RECIPIENTS WHERE PUBID = ?", new Object[] { id })
			&& update("DELETE FROM MB_PUBS WHERE PUBID = ?", new Object[] { id })
			&& update("INSERT INTO MB_PUBS (PUBID, CLIENTID, TOPIC, MSG, QOS, RETAIN, ENABLED) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { id, pub.getClientID(), pub.topic, pub.msg, new Integer(pub.QoS), flag(pub.retain), flag(pub.enabled) });
		// The loop stops at the first recipient insert that fails, and the return value reflects
		// only the database writes.
		for (Enumeration r = pub.getRecipients(); ok && r.hasMoreElements();)
		{
			PublicationRecipient pr = (PublicationRecipient) r.nextElement();
			ok = update("INSERT INTO MB_RECIPIENTS (PUBID, CLIENTID, QOS, DUP) VALUES (?, ?, ?, ?)",
				new Object[] { id, pr.clientID, new Integer(pr.QoS), flag(pr.dup) });
		}
		return ok;
	}

	public boolean enablePub(long pubID)
	{
		// The ENABLED column is set only when the superclass reports success.
		return super.enablePub(pubID)
			&& update("UPDATE MB_PUBS SET ENABLED = 1 WHERE PUBID = ?", new Object[] { new Long(pubID) });
	}

	public boolean addPubRecipient(long pubID, String clientID, int QoS)
	{
		// The superclass result is ignored. Any existing row for this publication and client is
		// deleted before the insert, so the primary key is never duplicated, and DUP starts at 0.
		super.addPubRecipient(pubID, clientID, QoS);
		return update("DELETE FROM MB_RECIPIENTS WHERE PUBID = ? AND CLIENTID = ?", new Object[] { new Long(pubID), clientID })
			&& update("INSERT INTO MB_RECIPIENTS (PUBID, CLIENTID, QOS, DUP) VALUES (?, ?, ?, 0)",
				new Object[] { new Long(pubID), clientID, new Integer(QoS) });
	}

	public boolean removePubRecipient(long pubID, String clientID)
	{
		super.removePubRecipient(pubID, clientID);
		return update("DELETE FROM MB_RECIPIENTS WHERE PUBID = ? AND CLIENTID = ?", new Object[] { new Long(pubID), clientID });
	}

	public Vector removePubRecipient(String clientID)
	{
		Vector ret = super.removePubRecipient(clientID);
		// The database result is ignored; the caller gets the superclass's Vector.
		update("DELETE FROM MB_RECIPIENTS WHERE CLIENTID = ?", new Object[] { clientID });
		return ret;
	}

	public boolean setPubDup(long pubID, String clientID)
	{
		boolean ret = super.setPubDup(pubID, clientID);
		// The update is written before && ret so that the database changes even when the
		// superclass returned false; written as ret && update, it would be skipped.
		ret = update("UPDATE MB_RECIPIENTS SET DUP = 1 WHERE PUBID = ? AND CLIENTID = ?", new Object[] { new Long(pubID), clientID }) && ret;
		return ret;
	}

	public boolean removePub(long pubID)
	{
		boolean ret = super.removePub(pubID);
		// Both deletes always run, recipients first. The result is true only if the superclass and
		// both deletes succeeded.
		ret = update("DELETE FROM MB_RECIPIENTS WHERE PUBID = ?", new Object[] { new Long(pubID) }) && ret;
		ret = update("DELETE FROM MB_PUBS WHERE PUBID = ?", new Object[] { new Long(pubID) }) && ret;
		return ret;
	}

	public boolean removePubRetain(long pubID)
	{
		boolean ret = super.removePubRetain(pubID);
		// Only the RETAIN flag is cleared; the publication row itself stays.
		ret = update("UPDATE MB_PUBS SET RETAIN = 0 WHERE PUBID = ?", new Object[] { new Long(pubID) }) && ret;
		return ret;
	}

	// ---------------------------------------------------------------------
	// MQIsdp message ID mappings
	// ---------------------------------------------------------------------

	public boolean addInMapping(String clientID, int msgID, long pubID)
	{
		super.addInMapping(clientID, msgID, pubID);
		// The row is deleted and then inserted, so a mapping for the same client and message ID
		// replaces the old one without breaking the (CLIENTID, MSGID) primary key.
		return update("DELETE FROM MB_INMAP WHERE CLIENTID = ? AND MSGID = ?", new Object[] { clientID, new Integer(msgID) })
			&& update("INSERT INTO MB_INMAP (CLIENTID, MSGID, PUBID) VALUES (?, ?, ?)",
				new Object[] { clientID, new Integer(msgID), new Long(pubID) });
	}

	public long removeInMapping(String clientID, int msgID)
	{
		// The in-memory result is returned; the outcome of the database delete is not reported.
		long ret = super.removeInMapping(clientID, msgID);
		update("DELETE FROM MB_INMAP WHERE CLIENTID = ? AND MSGID = ?", new Object[] { clientID, new Integer(msgID) });
		return ret;
	}

	public boolean removeInMappings(String clientID)
	{
		super.removeInMappings(clientID);
		return update("DELETE FROM MB_INMAP WHERE CLIENTID = ?", new Object[] { clientID });
	}

	public boolean addOutMapping(String clientID, int msgID, long pubID)
	{
		super.addOutMapping(clientID, msgID, pubID);
		// The replace works as for inbound mappings, on MB_OUTMAP.
		return update("DELETE FROM MB_OUTMAP WHERE CLIENTID = ? AND MSGID = ?", new Object[] { clientID, new Integer(msgID) })
			&& update("INSERT INTO MB_OUTMAP (CLIENTID, MSGID, PUBID) VALUES (?, ?, ?)",
				new Object[] { clientID, new Integer(msgID), new Long(pubID) });
	}

	public long removeOutMapping(String clientID, int msgID)
	{
		long ret = super.removeOutMapping(clientID, msgID);
		update("DELETE FROM MB_OUTMAP WHERE CLIENTID = ? AND MSGID = ?", new Object[] { clientID, new Integer(msgID) });
		return ret;
	}

	public boolean removeOutMappings(String clientID)
	{
		super.removeOutMappings(clientID);
		return update("DELETE FROM MB_OUTMAP WHERE CLIENTID = ?", new Object[] { clientID });
	}

	// ---------------------------------------------------------------------
	// MQIsdp wills and queued PUBRELs
	// ---------------------------------------------------------------------

	public boolean MQIsdpPutWill(String clientID, String willTopic, byte[] willMsg, int willQoS, boolean willRet)
	{
		super.MQIsdpPutWill(clientID, willTopic, willMsg, willQoS, willRet);
		// CLIENTID is the primary key of MB_WILLS, so a client's old will is deleted before the
		// new one is inserted.
		return update("DELETE FROM MB_WILLS WHERE CLIENTID = ?", new Object[] { clientID })
			&& update("INSERT INTO MB_WILLS (CLIENTID, TOPIC, MSG, QOS, RETAIN) VALUES (?, ?, ?, ?, ?)",
				new Object[] { clientID, willTopic, willMsg, new Integer(willQoS), flag(willRet) });
	}

	public Publication MQIsdpRemoveWill(String clientID)
	{
		Publication ret = super.MQIsdpRemoveWill(clientID);
		// The will is deleted from the database whatever the superclass returned.
		update("DELETE FROM MB_WILLS WHERE CLIENTID = ?", new Object[] { clientID });
		return ret;
	}

	public boolean MQIsdpPutQueued(QueuedPubrel item)
	{
		boolean ret = super.MQIsdpPutQueued(item);
		// Each update runs even if an earlier step failed, because it is evaluated before && ret;
		// the result is true only when the superclass, the delete and the insert all succeeded.
		ret = update("DELETE FROM MB_QUEUED WHERE CLIENTID = ? AND MSGID = ?", new Object[] { item.clientID, new Integer(item.msgID) }) && ret;
		ret = update("INSERT INTO MB_QUEUED (CLIENTID, MSGID, DUP) VALUES (?, ?, ?)",
			new Object[] { item.clientID, new Integer(item.msgID), flag(item.dup) }) && ret;
		return ret;
	}

	public boolean MQIsdpRemoveQueued(QueuedPubrel item)
	{
		boolean ret = super.MQIsdpRemoveQueued(item);
		// The database row is deleted even if the superclass returned false.
		ret = update("DELETE FROM MB_QUEUED WHERE CLIENTID = ? AND MSGID = ?", new Object[] { item.clientID, new Integer(item.msgID) }) && ret;
		return ret;
	}

	public void MQIsdpRemoveQueued(String clientID)
	{
		super.MQIsdpRemoveQueued(clientID);
		// All of the client's queued PUBREL rows are deleted, and the result is ignored.
		update("DELETE FROM MB_QUEUED WHERE CLIENTID = ?", new Object[] { clientID });
	}

	public void MQIsdpSetQueuedDup(QueuedPubrel item)
	{
		super.MQIsdpSetQueuedDup(item);
		// Only the DUP column of the matching row is set to 1, and the result is ignored.
		update("UPDATE MB_QUEUED SET DUP = 1 WHERE CLIENTID = ? AND MSGID = ?", new Object[] { item.clientID, new Integer(item.msgID) });
	}
}
