/*
 * Holds one opener's state on a queue: the option bits, a selector preprocessed elsewhere, at most
 * one listener, and the open and temporary-queue-creator flags. Each option test goes through
 * hasOption, so all of them answer false until options are set.
 */
package com.ibm.micro.internal.queue;

import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.spi.QueueListener;

/**
 * A handle on an open queue: the options it was opened with, its parsed selector and the
 * listener told of new messages. The put-one handle belongs to no queue and only puts.
 */
public class QueueHandleImpl implements QueueHandle {
	private AbstractQueue queue;
	private OpenOptions options = null;
	private Object preProcessedSelector = null;
	private QueueListener listener = null;
	private boolean open = true;
	private boolean tempQCreator = false;
	private boolean put1Handle = false;

	public QueueHandleImpl(AbstractQueue queue) {
		this.queue = queue;
	}

	public static QueueHandleImpl createPut1Handle() {
		QueueHandleImpl handle = new QueueHandleImpl(null);
		handle.put1Handle = true;
		// With PUT alone, isOpenPut is true and both get tests are false; the queue stays null and
		// getUser returns null.
		handle.options = new OpenOptions(null, null, OpenOptions.PUT);
		return handle;
	}

	public void setOpenOptions(OpenOptions options) {
		this.options = options;
	}

	private boolean hasOption(int option) {
		// True if any of the given bits is set. For example, options 6 (GET plus PUT_EXCLUSIVE)
		// make isOpenPut, isOpenGet and isOpenPutExclusive true, and isOpenGetExclusive false.
		return options != null && (options.getOptions() & option) != 0;
	}

	public boolean isOpenPut() {
		return hasOption(OpenOptions.PUT | OpenOptions.PUT_EXCLUSIVE);
	}

	public boolean isOpenGet() {
		return hasOption(OpenOptions.GET | OpenOptions.GET_EXCLUSIVE);
	}

	public boolean isOpenPutExclusive() {
		return hasOption(OpenOptions.PUT_EXCLUSIVE);
	}

	public boolean isOpenGetExclusive() {
		return hasOption(OpenOptions.GET_EXCLUSIVE);
	}

	public boolean isPut1Handle() {
		return put1Handle;
	}

	public Queue getQueue() {
		return queue;
	}

	public void setQueue(AbstractQueue queue) {
		this.queue = queue;
	}

	public String getUser() {
		return options == null ? null : options.getUser();
	}

	public void setPreProcessedSelector(Object selector) {
		this.preProcessedSelector = selector;
	}

	public Object getPreProcessedSelector() {
		return preProcessedSelector;
	}

	public void addListener(QueueListener listener) {
		// A handle keeps one listener, so a second call replaces the first.
		this.listener = listener;
	}

	public void removeListener() {
		this.listener = null;
	}

	public QueueListener getListener() {
		return listener;
	}

	public void markClosed() {
		// Closing is one-way: nothing here reopens the handle, and tempQCreator is likewise never
		// cleared.
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public void setTempQCreator() {
		tempQCreator = true;
	}

	public boolean isTempQCreator() {
		return tempQCreator;
	}
}
