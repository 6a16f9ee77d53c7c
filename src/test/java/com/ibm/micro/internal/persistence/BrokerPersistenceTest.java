/*
 * Starts and stops BrokerPersistence on a temporary data directory to check what a restart keeps.
 * Each test builds a preferences node with a Persistence Type and stores a ManagedInteger under a
 * name in committed or backed-out transactions. It then stops, starts again on the same
 * preferences and looks the name up. With Type 2 committed work comes back, and with Type 0
 * nothing does.
 */
package com.ibm.micro.internal.persistence;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.clients.persistence.ManagedInteger;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.config.BrokerUtilPreferences;
import com.ibm.micro.trace.types.TraceGroup;
import com.ibm.ws.objectManager.Transaction;

class BrokerPersistenceTest {
	@TempDir
	File dir;

	private static final FFDC NO_FFDC = new FFDC() {
		public void performFFDC(Thread t, Throwable e, boolean fatal) {
		}
	};

	/**
	 * Initialise has to run before start, and the FFDC handler discards whatever it is given.
	 */
	private BrokerPersistence start(BrokerPreferences prefs) throws Exception {
		BrokerPersistence p = new BrokerPersistence();
		p.getComponentLifecycle().initialise(prefs, new TraceGroup().newPerThreadTrace("test"), NO_FFDC);
		p.getComponentLifecycle().start();
		return p;
	}

	private BrokerPreferences prefs(String name, int type) {
		BrokerPreferences prefs = new BrokerUtilPreferences().node(name);
		prefs.put("Name", name);
		prefs.put("DataDir", dir.getAbsolutePath());
		prefs.node("Persistence").putInt("Type", type);
		return prefs;
	}

	@AfterEach
	void removePreferences() throws Exception {
		// nodeExists guards each removal, so a node that was never created is skipped.
		BrokerPreferences root = new BrokerUtilPreferences();
		String[] names = { "PersistenceTestFull", "PersistenceTestNone" };
		for (int i = 0; i < names.length; i++) {
			if (root.nodeExists(names[i])) {
				root.node(names[i]).removeNode();
			}
		}
	}

	private static void stop(BrokerPersistence p) throws Exception {
		p.getComponentLifecycle().stop(false);
		p.getComponentLifecycle().terminate();
	}

	@Test
	void committedWorkIsFoundAgainAfterRestartAndBackedOutWorkIsNot() throws Exception {
		BrokerPreferences prefs = prefs("PersistenceTestFull", 2);
		BrokerPersistence p = start(prefs);

		Transaction t = p.createTransaction();
		ManagedInteger kept = new ManagedInteger(t, p.getPersistentObjectStore(), 7);
		p.storeNamedObject(t, "Kept", kept);
		t.commit(false);

		t = p.createTransaction();
		ManagedInteger dropped = new ManagedInteger(t, p.getPersistentObjectStore(), 9);
		p.storeNamedObject(t, "Dropped", dropped);
		// The backout undoes both the new "Dropped" object and the add of 100, so kept is back to
		// 7.
		kept.add(100, t);
		t.backout(false);

		t = p.createTransaction();
		// 7 + 5 = 12 is committed; a backout that failed to undo the add would leave 112 instead.
		kept.add(5, t);
		t.commit(false);
		stop(p);
		// After the stop, MBLog and MBStore must be left in DataDir for the restart to read.
		assertNull(p.createTransaction(), "a stopped component gives no transaction");
		assertTrue(new File(dir, "MBLog").exists());
		assertTrue(new File(dir, "MBStore").exists());

		p = start(prefs);
		t = p.createTransaction();
		assertEquals(12, ((ManagedInteger) p.getNamedObject("Kept", t)).getValue());
		assertNull(p.getNamedObject("Dropped", t));
		t.commit(false);
		stop(p);
	}

	@Test
	void noPersistenceTypeKeepsNothingOverARestart() throws Exception {
		BrokerPreferences prefs = prefs("PersistenceTestNone", 0);
		BrokerPersistence p = start(prefs);
		Transaction t = p.createTransaction();
		p.storeNamedObject(t, "Kept", new ManagedInteger(t, p.getPersistentObjectStore(), 7));
		t.commit(false);
		stop(p);

		p = start(prefs);
		t = p.createTransaction();
		assertNull(p.getNamedObject("Kept", t));
		t.commit(false);
		stop(p);
	}
}
