package com.ibm.micro.management;

/**
 * A class implementing this interface is responsible for managing the
 * Microbroker. It lists/reads/adds/removes/modifies the brokers configured on
 * the machine as well as providing interface to start and stop the brokers.
 */
public interface MicrobrokerManager {

	/**
	 * Message catalog file name
	 */
	public static final String MGR_MSG_CAT_NAME = "com.ibm.micro.management.mgrmsgs";

	/**
	 * Constants used to specify whether to use logging database
	 */
	public static final String LOGGING_PERSISTENCE = "LoggingPersistence";

	/**
	 * Constants used to specify whether to use memory database
	 */
	public static final String MEMORY_PERSISTENCE = "MemPersistence";

	/**
	 * Enable auto-start for this broker
	 */
	public static final boolean ENABLE_AUTOSTART = true;
	/**
	 * Disable auto-start for this broker
	 */
	public static final boolean DISABLE_AUTOSTART = false;

	/**
	 * Given a configuration file for the target broker, the broker is
	 * created on the machine. The broker will be configured as mentioned in
	 * the configuration file. Only one broker registered on a machine may be
	 * run at any one time.
	 * @param brokerName The name of the new broker to be created
	 * @param persistenceImplementation The name of the persistence
	 	   implementation to be used after the broker is created
	 * @param dataDir The location where the broker instance speficic files
	 	   are to be created
	 * @param autostartable A flag to specify whether the broker should
	 	   always be started on the service start
	 * @throws ManagementException Thrown if there are any problems in
	 	   creating the broker on the machine
	 */
	public void createBroker(String brokerName,
							 String persistenceImplementation,
							 String dataDir,
							 boolean autostartable)
							 throws ManagementException;

	/**
	 * All the config settings, transaction logs, persistent stores etc. related
	 * to the specified broker is destroyed. broker is removed from the list of
	 * the brokers maintained by the Service.
	 * @param brokerName broker name
	 * @throws ManagementException Thrown if there's any problem deleting the
	 	   broker
	 */
	public void deleteBroker(String brokerName)
							 throws ManagementException;

	/**
	 * It makes sure only one instance of Microbroker is running on a machine
	 * at any point of time. Microbroker can not be started if already an
	 * instance of broker is running.
	 * @param brokerName broker name
	 * @throws ManagementException Thrown if there are problems starting
	   the broker
	 */
	public void startBroker(String brokerName)
							throws ManagementException;

	/**
	 * Stops the current broker
	 * @param brokerName broker name
	 * @throws ManagementException Thrown if the broker is already stopped
	   or not stopable
	 */
	public void stopBroker(String brokerName)
						   throws ManagementException;

	/**
	 * Checks if a broker is created on this machine
	 * @return True if a broker is created on this machine
	 */
	public boolean isBrokerCreated();

	/**
	 * Checks if the broker is up and running
	 * @return True if the broker is up and running
	 */
	public boolean isBrokerRunning();

	/**
	 * Sets the automatic start flag of the broker to true or false
	 * @param setAutomaticStart The flag to be set
	 * @throws ManagementException Thrown if it is not possible to
	    set the flag
	 */
	public void setAutomaticStart(boolean setAutomaticStart)
								  throws ManagementException;

}
