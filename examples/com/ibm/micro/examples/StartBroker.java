package com.ibm.micro.examples;

import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;

/**
 * Starts a broker through the public admin API and runs until it is stopped (by an
 * administrator, or by the JVM shutting down, e.g. Ctrl-C).
 * <pre>
 *   java com.ibm.micro.examples.StartBroker [name [dataDirectory [port]]]
 * </pre>
 * A broker of that name is created, with its files in dataDirectory/name and a TCP listener
 * on port, unless it exists already; then it is started.
 */
public class StartBroker {
	public static void main(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "MicroBroker";
		String dataDirectory = args.length > 1 ? args[1] : ".";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 1883;

		BrokerFactory factory = BrokerFactory.INSTANCE;
		LocalBroker broker;
		if (factory.exists(name)) {
			broker = factory.getByName(name);
		} else {
			BrokerDefinition definition = factory.createBrokerDefinition(name);
			definition.setDataDirectory(dataDirectory);
			definition.setPort(port);
			broker = factory.create(definition);
		}
		broker.start();
		System.out.println("Broker " + broker.getName() + " " + broker.getVersion() + " started");
		while (broker.isRunning()) {
			Thread.sleep(1000);
		}
		System.out.println("Broker " + name + " stopped");
	}
}
