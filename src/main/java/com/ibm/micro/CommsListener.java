package com.ibm.micro;

/**
 * Abstract class defining the interface onto Broker listeners (typically socket mechanisms but can be others
 * e.g. internal connectivity or other protocols).
 *
 * The base class only defines methods required for the Broker to communicate with the listener thread.
 * Specialist features will be defined in individual subtypes.
 *
 * @see SocketListener
 */
public abstract class CommsListener extends Thread {
    /**
     * Flag to denote that the listener is running.
     */
    public volatile boolean running = false;

    /**
     * Subclasses should provide a constructor following this pattern to build their internal thread on.
     *
     * @param tg The ThreadGroup that the body of the worker thread will use
     */
    public CommsListener(ThreadGroup tg) {
        // Defaults the thread name to "CommsListener".
        this("CommsListener", tg);
    }

    public CommsListener(String name, ThreadGroup tg) {
        super(tg, name);
        // Daemon threads, so listeners alone never keep the JVM alive.
        setDaemon(true);
    }

    /**
     * Stops the listener thread waiting for it to permanently terminate.
     */
    public abstract void stopSafe();

    /**
     * Identifies the listener thread by set id. The ID can then be used by the Broker to map the
     * running threads to permanent configuration properties data.
     *
     * @param id Sets an identifier for this listener, must be reflected by the properties data
     */
    public abstract void setID(String id);


    /**
     * Must return the value given to setID. BrokerProperties matches it against ServerSocket
     * property lines.
     */
    public abstract String getID();
}
