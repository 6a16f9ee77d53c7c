package com.ibm.micro;

/**
 * This class throttles incoming connections to prevent the broker
 * being overloaded in terms of memory.
 * 
 * The two properties that it depends on are Max_Memory (maximum
 * memory to be allocated for the broker and MaxMsgLength, the largest 
 * message that will be allowed through.
 *
 */
public class MemoryMonitor
	extends Thread {

	/**
	 * The loop pauses for this many milliseconds between samples.
	 */
	private static final int MONITOR_PERIOD = 1000;
	// Maximum Broker memory specified on the command-line
	private long MAX_MEMORY = -1L;
	// Maximum length of a single Message
	private long MAX_MSGLEN = -1L;
	// Point at which message throttling starts
	private long SAFE_MEMORY = -1L;

	// For Memory Monitor latch
	private boolean running = false;
	/**
	 * This is set by stopSafe so that a pending or upcoming wait is skipped and the loop exits
	 * promptly.
	 */
	private boolean lockNotified = false;
	private Object lock = new Object();
	/**
	 * These statistics are static, so every broker in the VM shares them and writes to them.
	 */
	public static long max_usage_stat = 0;
	public static long current_usage_stat = 0;
	public static long current_free_stat = 0;
	// set when the System should intervene before Memory is full
	public static boolean FULL = false;

	private BrokerProperties brokerProperties = null;

	/**
	 * Construct a Memory Monitor for use with the broker 
	 */
	public MemoryMonitor(ThreadGroup tg, BrokerProperties brokerProperties) {
		super(tg, "MemoryMonitor");
		this.brokerProperties = brokerProperties;
		// a system thread ?
		setDaemon(true);
		// If MJVM is smaller than twice MaxMsgL, then SAFE_MEMORY is negative and throttling is
		// always on. For example, 65536k minus 2 × 1024k gives a threshold of 63488k.
		MAX_MSGLEN = brokerProperties.getLongProperty("MaxMsgL");
		MAX_MEMORY = brokerProperties.getLongProperty("MJVM");
		// compute the point at which throttling starts
		SAFE_MEMORY = MAX_MEMORY - (2 * MAX_MSGLEN);
	}

	/**
	 * Let the Memory monitor know that it is time to shutdown
	 */
	public void stopSafe() {
		// The flag is set under the lock so that the run loop cannot miss the notify between its
		// check and its wait.
		if(Debug.NOTICE)
			Debug.debug("Stopping Memory Monitor...");
		synchronized (lock) {
			running = false;
			lockNotified = true;
			lock.notify();
		}
	}

	/**
	 * Monitor the memory usage and if it goes over the safe
	 * value then throttle incoming connections
	 */
	public void run() {
		Microbroker.log.info(1120L,
							 new Object[]{"Max_Memory",
										  format(MAX_MEMORY),
										  "MaxMsgLength",
										  format(MAX_MSGLEN),
										  format(SAFE_MEMORY)});
		// A negative threshold means the two properties are inconsistent. The condition is logged
		// but the monitor still runs.
		if (SAFE_MEMORY < 0) {
			Microbroker.log.error(1114L, new Object[] {"Max_Memory",
						"MaxMsgLength"});
		}
		// hey I am running, unless stopSafe has already been called
		synchronized (lock) {
			running = !lockNotified;
		}
		// Memory Monitoring Loop!!
		while (running) {
			// Extract Statistics on Memory Availability
			current_usage_stat = memUsage();
			current_free_stat = Runtime.getRuntime().freeMemory();
			if (current_usage_stat > max_usage_stat) {
				max_usage_stat = current_usage_stat;
			}

			// Throttle the I/O Reader as the memory usage has reach the
			// safe limit 
			synchronized (lock) {
				// The deadline is taken before the checks, so the time they spend counts toward
				// the period.
				long sleepTime = System.currentTimeMillis() + getMonitorPeriod();
				// We are full
				if (throttle()) {
					// A garbage collection is forced before FULL is declared, so that garbage
					// alone does not trigger throttling.
					if (!FULL) {
						// Goto the Java Garbage Collector
                        System.gc();
						if (throttle()) {
							FULL = true;
							Microbroker.log.warning(1115L, 
													new Object[]{ getUsed(),
																  format(MAX_MSGLEN),
																  format(MAX_MEMORY) });
						}
					}
				} else if (FULL) {
					// FULL is cleared as soon as a sample falls under the threshold. There is no
					// hysteresis band.
					Microbroker.log.info( 1116L, 
										  new Object[]{ getUsed(),
														format(MAX_MEMORY) } ) ;
					FULL = false;
				}
				// Ensure we don't do this stuff too often
				long sleep = sleepTime - System.currentTimeMillis();
				// If the checks overran the period, the loop starts again straight away without
				// waiting.
				if (sleep > 0) {
					if (!lockNotified) {
						try {
							lock.wait(sleep);
						}
						catch (InterruptedException e) {
							//Should not happen, continue anyway
						}
					}
					// A consumed notification is reset so that it does not cut short the next
					// period.
					lockNotified = false;
				}
			}
		} // while - running
	} // run

	/**
	 * This is true while used heap is above SAFE_MEMORY, measured as total minus free, not as max.
	 */
	private boolean throttle() {
		return memUsage() > SAFE_MEMORY;
	}
	
	/**
	 * Whole kilobytes only; for example, 1536 bytes shows as "1k".
	 */
	private static String format(long size) {
		return size / 1024 + "k";
	}
	
	private String getUsed() {
		return (memUsage() / 1024) + "k";
	}
	
	private long memUsage() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}
	
	private static long getFreeMem() {
		return Runtime.getRuntime().freeMemory();
	}
	
	private static int getMonitorPeriod() {
		return MONITOR_PERIOD;
	}
}
