package com.ibm.micro.internal.interfaces;

import java.io.Writer;

import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;

/**
 * A component of the broker: it has a lifecycle, may answer admin requests and writes its
 * state when a failure is captured.
 */
public interface MicroBrokerComponent {
	public Lifecycle getComponentLifecycle();

	public ComponentAdminHandler getAdminHandler();

	public void componentFFDC(Writer writer);
}
