/*
 * Runs a background thread that takes administrative text commands published by clients on private
 * system topics, checks that the sender has logged in, carries out the command and publishes the
 * reply back to that sender. A client first publishes "open channel" to the configured system
 * topic or to $SYS/bridge and is told, on the configured response topic, the randomly named $SYS/
 * topic to use from then on. processPublish() routes later publications on that topic to
 * process(), which queues them under a shared lock for run() to consume one at a time. Core
 * commands are dispatched by prefix in interpret(), while bridge commands are relayed between one
 * bridge admin client and the other bridge channels. Login state per client is kept in clientAuths
 * and cleared by logoff or closeChannel().
 */
package com.ibm.micro;

import com.ibm.micro.administration.Broker;
import com.ibm.micro.administration.BrokerInformation;
import com.ibm.micro.administration.Constants;
import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.queue.QueueOutFlow;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SUCCESS and FAILURE, used throughout as reply byte arrays, are not declared here or in Thread,
 * so they are reached through the Constants interface; callers compare only their first byte.
 */
public class SystemMessageProcessor extends Thread implements Constants {
    private PubSubEngine pubsubEngine = null;
	private PubSubPersistence persist = null;
	/**
	 * Loop flag for run(); stopSafe() clears it under lock, and run() exits at its next loop test.
	 */
	private boolean running = true;
	/**
	 * Serializes random channel-name generation together with the insertion into clientChannels or
	 * bridgeClientChannels.
	 */
	private Object randLock = new Object();
	
	/**
	 * Remembers a notify that arrived while run() was not waiting, so the next empty-queue pass
	 * skips wait() instead of sleeping until another command comes in.
	 */
	private boolean lockNotified = false;
	private Object lock = new Object();

	/**
	 * FIFO of String[4] items built by process() and read with the COMP_ID to REPLY_TOPIC indexes;
	 * guarded by lock.
	 */
	private Vector queue = new Vector();
	
	/**
	 * Maps a client ID to its private core command topic; an entry is replaced each time the
	 * client opens a new channel.
	 */
	private Hashtable clientChannels = new Hashtable();
	/**
	 * A client counts as logged in exactly while it is a key here; the value is a placeholder
	 * object.
	 */
	private Hashtable clientAuths = new Hashtable();
	private BrokerProperties brokerProperties;
	private Microbroker microbroker = null;
	
	private Broker broker = null;
	private ComponentLog log = null;
    private BrokerInformation brokerInformation = null;
	
    /**
     * Maps a client ID to its private bridge topic; kept apart from clientChannels, so a client
     * can hold one of each.
     */
    private Hashtable bridgeClientChannels = new Hashtable();
    /**
     * Client that most recently sent "adminlogin" on a bridge channel, or null when none is set or
     * after closeChannel() for that client.
     */
    private String bridgeAdminClient;
        
    /**
     * Positions of the fields inside each queued item array, matching the order used in process().
     */
    private static final int COMP_ID = 0;
    private static final int COMMAND = 1;
    private static final int ADMIN_CLIENT = 2;
    private static final int REPLY_TOPIC = 3;
    
	/*
	 * Embedded Commands
	 */
	private static String help = "MicroBroker commands:\n" +
	"\tVERSION           - Report MicroBroker version info\n" +
	"\tSTATS             - Report various statistics\n" +
	"\tLIST <item>       - List specific in-memory item\n" +
	"\tGC                - Instruct JVM to garbage collect\n" +
	"\tRESTART           - Restart the MicroBroker\n" +
	"\tSTOP              - Stop the MicroBroker\n\n" +
	"Note: before using RESTART and STOP ensure\n" +
	"      you have saved your configuration before issuing these commands.\n\n" +
	"Help commands:\n" +
	"\tHELP LIST     - Obtain help on LIST commands\n" +
	"\tHELP PROPS    - Obtain help on setting Broker properties & sockets\n" +
	"\tHELP PUBS     - Obtain help on Publication Control commands\n" +
	"\tHELP          - List these commands again.\n";
	
	/**
	 * Reply for "help pubs".
	 */
	private static String conHelp = "Publication Control commands:\n" +
	"\tCLEAR RETAINED <topic>  - Remove a retained publication from this topic\n" +
	"\tLIST ORPHANS            - Lists publications that are not 'enabled'\n" +
	"\tREMOVE ORPHAN <id>       - Remove orphaned publication with PubID <id>\n" +
	"\tENABLE ORPHAN <id>        - Enable orphaned publication with PubID <id>\n" +
    "\tEXECUTE SQL <statement>   - Execute an SQL statement on Persistence\n";

	/**
	 * Reply for "help list" and the tail of the reply to an unknown LIST command.
	 */
	private static String dumpHelp = "List commands: \n" +
	"\tLIST CLIENTS     - List this session's client history\n" +
    "\tLIST SOCKETS     - List the active sockets\n" +
	"\tLIST MEM         - List all in-memory data\n" +
	"\tLIST DB          - List all persisted data\n" +
	"\tLIST PUBS        - List in-memory publication table\n" +
	"\tLIST SUBS        - List in-memory subscription table\n" +
	"\tLIST RETAINED    - List in-memory retained pub table\n" +
	"\tLIST QUEUES      - List in-memory queue tables\n" +
	"\tLIST PROTOCOLS   - List in-memory protocol tables\n" +
	"\tLIST RECIPIENTS  - List in-memory publication recipient tables\n" +
	"\tLIST PROPS       - List current Broker properties\n" +
	"\tLIST LOG [num]   - List the most recent [num] lines from the logfile\n" +
	"\t                   (not specifying [num] lists entire logfile)\n";
                      
	/**
	 * Appended to the reply for an unknown GET command.
	 */
	private static String writeHelp = "Get commands: \n" +
	"\tGET TRACE TO ADMIN - Write trace to the admin client\n" +
	"\tGET TRACE TO FILE  - Write trace to a file on the broker machine\n";
	
	/**
	 * Ends with a colon because interpret() appends the current configuration file name for "help
	 * props".
	 */
	private static String setHelp = "Broker Properties commands: \n" +
	"\tLIST PROPS          - List current Broker properties\n" +
	"\tSET <prop> = <val>  - Set the value of <prop> to <val>\n" +
	"\tADD SOCKET <def>    - Creates and adds the given socket definition\n" +
	"\t                      where <def> = <address>:<port>:<protocol>\n" +
	"\tREMOVE SOCKET <num> - Removes a socket, <num> = property number\n" +
	"\tLIST SOCKETS        - List the active sockets\n\n" +
	"\tLOAD PROPS [file]   - Load configuration from < file>\n" +
	"\tSAVE PROPS [file]   - Save configuration to < file>\n\n" +
	"Note that if [file] is not specified, the current value will be used:";
	
	/**
	 * The engine is taken from the static Microbroker.broker rather than from a parameter; the
	 * Broker and BrokerInformation helpers are built over the same properties and serve the SET,
	 * LIST and login-change commands.
	 */
	public SystemMessageProcessor(Microbroker microbroker, BrokerProperties brokerProps, PubSubPersistence persist, ThreadGroup tg, ComponentLog log) {
		super(tg, "System Message Processor");
		this.microbroker = microbroker;
		this.brokerProperties = brokerProps;
		this.pubsubEngine = Microbroker.broker;
		this.persist = persist;
		this.log = log;
        broker = new Broker(brokerProps);
        brokerInformation = new BrokerInformation(pubsubEngine, persist, brokerProps);
	}

	/**
	 * Sets running to false and records a notify so a run() blocked in wait() wakes and leaves its
	 * loop; it does not wait for the thread to finish the command it may be running.
	 */
	public void stopSafe() {
        if (Debug.NOTICE) Debug.debug("Stopping SystemMessageProcessor...");
		synchronized (lock) {
			running = false;
			lockNotified = true;
			lock.notify();
		}
		if (Debug.NOTICE) Debug.debug("SystemMessageProcessor stopped.");
	}
	
	/**
	 * Same lookup as getChannel(); null when the client has not opened a core channel.
	 */
	public String getSystemTopic(String client) {
		return (String) clientChannels.get(client);
	}
	
	
	/**
	 * Each pass takes at most one item: dequeuing and the login check happen under lock, but the
	 * command itself runs outside it, so process() can keep queueing while a slow command runs.
	 */
	public void run() {
		while (running) {
			boolean commandOk = false;
			String component = null;
			String command = null;
			String adminClient = null;
			String replyTopic = null;
			synchronized (lock) {
                try {
    				if (!queue.isEmpty()) {
						String[] item = (String[]) queue.elementAt(0);
    					queue.removeElementAt(0);
						component = item[COMP_ID];
    	    			command = item[COMMAND];
    					adminClient = item[ADMIN_CLIENT];
    					replyTopic = item[REPLY_TOPIC];
    					// The check lowercases the command before testing for "login", while
    					// dispatch below matches the exact prefix "login ", so only a lowercase
    					// login reaches processLogin().
    					if (clientAuths.containsKey(adminClient) || command.toLowerCase().startsWith("login")) {
    						commandOk = true;
    					} else {
    						// The rejection is published while lock is still held, and the item is
    						// dropped.
    						respond("You are not logged in", adminClient, replyTopic);
    					}
    				} else {
    					// If a notify was already recorded, the wait is skipped; the flag is
    					// cleared either way so one notify costs at most one extra pass.
    					if (!lockNotified) {
    						try {
    							lock.wait();
    						} catch (InterruptedException e) { }
    					}
    					lockNotified = false;
    				}
                } catch(Exception e) { 
                    Debug.debug("ERROR: SystemMessageProcessor: run(): "+e);
                    e.printStackTrace();
                }
			}
			if (commandOk) {
				commandOk = false;
				byte[] response = null;
                // Login and logoff are tested before the component, so they work on both core and
                // bridge channels.
                if (command.startsWith("login ")) {
					response = processLogin(command, adminClient);
				} else if (command.equals("logoff")) {
					response = processLogoff(adminClient);
				} else if (component.equals("core")) {
					response = interpret(command, adminClient, replyTopic);
				} else if (component.equals("bridge")) {
					response = interpretBridgeCommand(command, adminClient, replyTopic);
				}
                
				// Null means no handler recognized the command, or the component was neither
				// "core" nor "bridge"; the text echoes the command back.
				if (response == null)	
					response = ("Unknown command: '" + command + "' (try 'help' for a list of commands)").getBytes();

                // An empty reply is not published; the bridge relay returns "" so the sender of a
                // forwarded command gets no reply.
                if (!(new String(response)).equals("")){
                	respond(response, adminClient, replyTopic);
                }
			}
			Thread.yield();
		}
	}
	
	/**
	 * Queues one command with its source component, sender and the topic it came on, then wakes
	 * run(); items are handled in arrival order.
	 */
	public void process(String component, String msg, String clientID, String topic) {
		synchronized (lock) {
			queue.addElement(new String[] { component, msg, clientID, topic });
			lockNotified = true;
			lock.notify();
		}
	}
	
	/**
	 * Checks run in order: the configured system topic, the bridge opening topic, the sender's own
	 * core channel, its own bridge channel, then the stats topic. A channel only matches for the
	 * client it was issued to, and the stats topic is answered without any login check.
	 */
	public void processPublish(String clientID, Publication pub) {
		if (pub.topic.equals(brokerProperties.getProperty("SystemTopic"))) {
			openChannel(pub.getClientID(), new String(pub.msg));
		} else if (pub.topic.equals("$SYS/bridge")) {
			openBridgeChannel(pub.getClientID(), new String(pub.msg));
		} else if (isChannel(pub.topic, clientID)) {
			process("core", new String(pub.msg), clientID, pub.topic);
		} else if (isBridgeChannel(pub.topic, clientID)) {
			process("bridge", new String(pub.msg), clientID, pub.topic);
		} else if (pub.topic.equals("$SYS/stats")) {
			publishAllStats(clientID);
		}
	}

    /**
     * "adminlogin" makes the sender the bridge admin, replacing any earlier one. After that,
     * commands from the admin are copied to every other client holding a bridge channel, and
     * commands from anyone else are forwarded to the admin; both paths leave the reply empty.
     * Without an admin the sender gets a warning instead.
     */
    private byte[] interpretBridgeCommand(String command, String adminClient, String replyTopic) {
        String responseString = "";
        try {
			if (command.equals("adminlogin")) {
                bridgeAdminClient = adminClient;
                responseString = "Logged in as bridge admin.";
            } else if (bridgeAdminClient != null) {
                if (bridgeAdminClient.equals(adminClient)) {
                    Enumeration e = bridgeClientChannels.keys();
                    while (e.hasMoreElements()) {
                        String toClientID = (String) e.nextElement();
                        /* shouldn't need to check this */
                        if (!toClientID.equals(bridgeAdminClient)) {
                            String toClientTopic = (String) bridgeClientChannels.get(toClientID);
                            // The command text is published on the target client's own bridge
                            // topic, addressed only to that client.
                            respond(command, toClientID, toClientTopic);
                        }
                    }
                } else {
                    sendToBridgeAdmin(command, adminClient, replyTopic);
                }
            } else {
                responseString = "Warning: no logged in bridge.";
            }    
        }catch(Exception e) {
            e.printStackTrace();
        }
		if (responseString == null) {
			return null;
        }
        return responseString.getBytes();
    }

    /**
     * Sends the message on the admin's bridge topic; the admin's entry in bridgeClientChannels
     * must exist for the topic to be non-null.
     */
    private void sendToBridgeAdmin(String msg, String fromClient, String fromTopic) {
        String bridgeAdminTopic = (String) bridgeClientChannels.get(bridgeAdminClient);
        respond(msg, bridgeAdminClient, bridgeAdminTopic);
    }

    /**
     * Publishes each statistic as its own message under $SYS/stats/response/, addressed only to
     * the requester. Per-protocol retry queue lengths use the protocol key from the properties, so
     * a key P gives $SYS/stats/response/P/queue/retry/current and .../P/queue/retry/max.
     */
    private void publishAllStats(String clientID) {
        String resposeRoot = "$SYS/stats/response/";
        respond(String.valueOf(System.currentTimeMillis()), clientID, resposeRoot + "timestamp");
        respond(String.valueOf(pubsubEngine.getUptime()), clientID, resposeRoot + "uptime");
        respond(String.valueOf(pubsubEngine.getMemoryTotal()), clientID, resposeRoot + "memory/total");
        respond(String.valueOf(pubsubEngine.getMemoryFree()), clientID, resposeRoot + "memory/free");
        respond(String.valueOf(pubsubEngine.getMemoryUsed()), clientID, resposeRoot + "memory/used");
        respond(String.valueOf(pubsubEngine.getMemoryMaxUsed()), clientID, resposeRoot + "memory/maxused");
        respond(String.valueOf(pubsubEngine.getClientsConnected()), clientID, resposeRoot + "connections/current");
        respond(String.valueOf(pubsubEngine.getConnectionsRecieved()), clientID, resposeRoot + "connections/total");
        respond(String.valueOf(pubsubEngine.getCleanDisconnections()), clientID, resposeRoot + "disconnections/clean");
        respond(String.valueOf(pubsubEngine.getUncleanDisconnections()), clientID, resposeRoot + "disconnections/unclean");
        respond(String.valueOf(pubsubEngine.getNumberOfPublications()), clientID, resposeRoot + "tables/publications");
        respond(String.valueOf(pubsubEngine.getNumberOfSubscriptions()), clientID, resposeRoot + "tables/subscriptions");
        respond(String.valueOf(pubsubEngine.getNumberOfRetained()), clientID, resposeRoot + "tables/retained");
        
        Enumeration proto_enum = brokerProperties.getProtocols().keys();
        while(proto_enum.hasMoreElements()) {
            String curProtocol = (String)proto_enum.nextElement();
            respond(String.valueOf(pubsubEngine.getCurrentRetryQueueLength(curProtocol)), clientID, resposeRoot + curProtocol + "/queue/retry/current");
            respond(String.valueOf(pubsubEngine.getMaxRetryQueueLength(curProtocol)), clientID, resposeRoot + curProtocol + "/queue/retry/max"); 
        }
        
        long qos0received = pubsubEngine.getQOS0PubsReceived();
        long qos1received = pubsubEngine.getQOS1PubsReceived();
        long qos2received = pubsubEngine.getQOS2PubsReceived();
        // The total is the sum of the three QoS counters, for example 5 + 3 + 2 gives 10; the sent
        // totals below are formed the same way.
        respond(String.valueOf((qos0received+qos1received+qos2received)), clientID, resposeRoot + "pubs/received/total");
        respond(String.valueOf(qos0received), clientID, resposeRoot + "pubs/received/qos0");
        respond(String.valueOf(qos1received), clientID, resposeRoot + "pubs/received/qos1");
        respond(String.valueOf(qos2received), clientID, resposeRoot + "pubs/received/qos2");
        
        long qos0sent = pubsubEngine.getQOS0PubsSent();
        long qos1sent = pubsubEngine.getQOS1PubsSent();
        long qos2sent = pubsubEngine.getQOS2PubsSent();
        respond(String.valueOf((qos0sent+qos1sent+qos2sent)), clientID, resposeRoot + "pubs/sent/total");
        respond(String.valueOf(qos0sent), clientID, resposeRoot + "pubs/sent/qos0");
        respond(String.valueOf(qos1sent), clientID, resposeRoot + "pubs/sent/qos1");
        respond(String.valueOf(qos2sent), clientID, resposeRoot + "pubs/sent/qos2");
    }

	/**
	 * Subscriptions and unsubscriptions on system topics need no action here.
	 */
	public void processSubscribe(String clientID, String topic, int QoS) {
    }
	
	public void processUnsubscribe(String clientID, String topic) {
    }
	
	/**
	 * Accepts "open channel" in any letter case and answers with the new topic on the configured
	 * ResponseTopic. The name is "$SYS/" plus ten letters: random() * 26 truncated plus 65 gives
	 * 'A' to 'Z', and about half the time 32 is added for lowercase; a draw of 0.5 gives 13 + 65 =
	 * 78, 'N', or 110, 'n'. Any earlier channel of the client is replaced.
	 */
	public void openChannel(String client, String msg) {
		if (msg.equalsIgnoreCase("open channel")) {
			String channel;
			synchronized (randLock) {
				channel = "$SYS/";
				for (int c = 0; c < 10; c++) {
				    char ch = (char) ((int) (Math.random() * 26) + 65);
					if (Math.random() > 0.5) ch += 32;
				    channel += ch;
				}
				clientChannels.put(client, channel);
			}

			respond(channel, client, brokerProperties.getProperty("ResponseTopic"));
		} else {
			respond("To open a channel, send 'OPEN CHANNEL'", client, brokerProperties.getProperty("ResponseTopic"));
		}
	}

    /**
     * Same name scheme and reply as openChannel(), but the topic is stored in the bridge table and
     * later routes commands to interpretBridgeCommand().
     */
    public void openBridgeChannel(String client, String msg) {
		if (msg.equalsIgnoreCase("open channel")) {
			String channel;
			synchronized (randLock) {
				channel = "$SYS/";
				for (int c = 0; c < 10; c++) {
				    char ch = (char) ((int) (Math.random() * 26) + 65);
					if (Math.random() > 0.5) ch += 32;
				    channel += ch;
				}
				bridgeClientChannels.put(client, channel);
			}

			respond(channel, client, brokerProperties.getProperty("ResponseTopic"));
		} else {
			respond("To open a channel, send 'OPEN CHANNEL'", client, brokerProperties.getProperty("ResponseTopic"));
		}
	}

	/**
	 * Drops the client's login and, if it was the bridge admin, that role; its channel entries
	 * stay in place. The client must not be null, since equals() is called on it.
	 */
	public void closeChannel(String client) {
		synchronized (lock) { 
			clientAuths.remove(client); 
            if(client.equals(bridgeAdminClient)) bridgeAdminClient = null; 
        }
	}
	
	public String getChannel(String client) {
		return (String) clientChannels.get(client);
	}

	private String getBridgeChannel(String client) {
		return (String) bridgeClientChannels.get(client);
	}
	
	/**
	 * Returns false when the client has no channel, because equals() with null is false.
	 */
	public boolean isChannel(String topic, String client) {
		return topic.equals(getChannel(client));
	}
    
	private boolean isBridgeChannel(String topic, String client) {
		return topic.equals(getBridgeChannel(client));
	}

	/**
	 * True for "$SYS" itself and anything under "$SYS/"; "$SYSTEM" does not match.
	 */
	public boolean isSystemTopic(String topic) {
		return (topic.equals("$SYS") || topic.startsWith("$SYS/"));
	}
	
	/**
	 * System Message Processor Commands
	 */
	private byte[] interpret(String command, String adminClient, String replyTopic) {
		// Branch order matters: "list" is matched as a bare prefix, "start" with no space, and
		// "stop " with a space so the bare "stop" reaches its own branch further down. A null
		// return makes run() reply "Unknown command", and any exception is turned into a text
		// reply.
		try {
			if (command.startsWith("list")) {
				return processListCommand(command);
			} else if (command.equals("stats")) {
				return pubsubEngine.stats().getBytes();
			} else if (command.equals("version")) {
				return ("1.0.2.7 - 200604200843").getBytes();
			} else if (command.startsWith("clear retained ")) {
				String topic = StringUtils.remainder(command, "clear retained ");
				return new StringBuffer().append("Retained topic(s) cleared:\n").append(pubsubEngine.clearRetained(adminClient, topic)).toString().getBytes();
			} else if (command.startsWith("get ")) {
				return processGetCommand(command, adminClient);
			} else if (command.startsWith("set ")) {
				return processSetCommand(command);
			} else if (command.startsWith("adminusr ")) {
				String rest = StringUtils.remainder(command, "adminusr ");
				return processAdminACLCommand(rest);
			} else if (command.startsWith("unset ")) {
				String rest = StringUtils.remainder(command, "unset ").trim();
				if (brokerProperties.unsetProperty(rest)){
					return new StringBuffer().append("Parameter '").append(rest).append("' has been unset.").toString().getBytes();
				}else{
					return new StringBuffer().append("Parameter '").append(rest).append("' cannot be unset.").toString().getBytes();
				}
			} else if (command.startsWith("load props")) {
				String name = StringUtils.remainder(command, "load props").trim();
				if (name.equals("")) name = brokerProperties.getCurrentConfigFile();
				
				try {
					brokerProperties.loadProperties(name);
					return new StringBuffer().append("Loaded properties from '").append(name).append("' successfully.").toString().getBytes();
				} catch (MbException mbe) {
					return new StringBuffer().append("Failed to load properties file ").append(name).append(": ").append(mbe.getCause() == null ? mbe : mbe.getCause()).toString().getBytes();
				}
			} else if (command.startsWith("save props")) {
				String name = StringUtils.remainder(command, "save props").trim();
				if (name.equals("")) name = brokerProperties.getCurrentConfigFile();
                
                if (brokerProperties.savePropertiesU(name, adminClient)) {
					return new StringBuffer().append("Saved properties to '").append(name).append("' successfully.").toString().getBytes();
				} else {
					return new StringBuffer().append("Error - Could not save properties to '").append(name).append("'.").toString().getBytes();
				}
			} else if (command.startsWith("start")) {
                // For "start socket 2" the tokenizer yields "start", "socket" and "2", so
                // startSocket(2) is called; any other component gives FAILURE, and a missing token
                // or bad number throws and is reported by the catch below.
                byte[] result = FAILURE;
                java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(command, " ");
                tokenizer.nextElement(); //ditch "start"
                String component = tokenizer.nextToken();
                if(component.equalsIgnoreCase("socket")) {
                    String componentID = tokenizer.nextToken();
                    brokerProperties.startSocket(Integer.parseInt(componentID));
                    result = SUCCESS;
                }
                return result;
			} else if (command.startsWith("stop ")) {
                byte[] result = FAILURE;
                java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(command, " ");
                tokenizer.nextElement(); //ditch "stop"
                String component = tokenizer.nextToken();
                if(component.equalsIgnoreCase("socket")) {
                    String componentID = tokenizer.nextToken();
                    brokerProperties.stopSocket(Integer.parseInt(componentID));
                    result = SUCCESS;
                }
                return result;
			} else if (command.startsWith("add ")) {

				String rest = StringUtils.remainder(command, "add ");
				if (rest.startsWith("socket ")) {
					// Takes the text after "add socket " from the whole command; the help text
					// documents it as <address>:<port>:<protocol>. Any exception from the listener
					// setup yields FAILURE.
					String svr = StringUtils.remainder(command, "add socket ").trim();
					try {
						brokerProperties.addSocketListener(svr, false);
						return SUCCESS;
					} catch (Exception e) {
						return FAILURE;
					}
				} else if (rest.startsWith("locallistener ")) {
					String svr = StringUtils.remainder(command, "add locallistener ").trim();
					try {
						brokerProperties.addLocalListener(svr, false);
						return SUCCESS;
					} catch (Exception e) {
						return FAILURE;
					}
				} else {
					return null;
				}
			} else if (command.startsWith("remove ")) {
				// substring(7) drops the seven characters of "remove ". The orphan case is checked
				// before any number is parsed.
				String rest = command.substring(7).trim();
				if (rest.startsWith("orphan ")) {
					return orphanRemove(StringUtils.remainder(rest, "orphan ").trim());
				}
				int num = 0;
				try {
					// The number is the last space-separated word: for "socket 3" lastIndexOf(' ')
					// is 6, so "3" is parsed; with no space the whole rest is parsed.
					num = Integer.parseInt(rest.substring(rest.lastIndexOf(' ')+1));
				} catch (Exception e) {
					return new StringBuffer().append("Bad integer value: ").append(rest.substring(rest.lastIndexOf(' ')+1)).toString().getBytes();
				}
				
				if (rest.startsWith("socket ")) {
					try {
						// FAILURE covers both a false result and an IllegalStateException from the
						// properties.
						if (brokerProperties.removeSocket(num)) {
							return SUCCESS;
						} else {
							return FAILURE;
						}
					} catch (IllegalStateException ise) {
						return FAILURE;
					}
				} else {
					return null;
				}
			} else if (command.startsWith("enable orphan ")) {
				String rest = StringUtils.remainder(command, "enable orphan ");
				return orphanEnable(rest);
            } else if (command.startsWith("execute sql ")) {
                String query = StringUtils.remainder(command, "execute sql ");
                // A null result from the persistence layer is reported as a failed query.
                byte[] result = persist.execute(query);
                if (result == null) {
                     return "Unable to execute query against the persistence".getBytes();
                }
                return result;

			} else if (command.equals("gc")) {
				return gcDump().getBytes();
			} else if (command.startsWith("help")) {
				if (command.equals("help list")) {
					return dumpHelp.getBytes();
				} else if (command.equals("help props")) {
					return new StringBuffer().append(setHelp).append(brokerProperties.getCurrentConfigFile()).toString().getBytes();
				} else if (command.equals("help pubs")) {
					return conHelp.getBytes();
				} else {
                return help.getBytes();
				}
			} else if (command.equals("hello") || command.equals("hi")) {
				return "Hi there!\n".getBytes();
			} else if (command.equals("restart")) {
				// SUCCESS is still returned and run() still tries to publish it after the shutdown
				// call.
				microbroker.shutdown(true);
				return SUCCESS;
			} else if (command.equals("stop")) {
				// When the broker is hosted by an OSGi activator, stopping is refused here.
				if (Microbroker.OSGI_ACTIVATOR != null) {
					return "To stop the MicroBroker, please stop the MicroBrokerManager OSGI bundle.".getBytes();
				} else {
					microbroker.shutdown(false);
					return SUCCESS;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
            Debug.debug("ERROR processing system command '"+command+"': "+e);
            e.printStackTrace();
			return (new StringBuffer().append("Your command could not be processed: ").append(e)).toString().getBytes();
		}
	}
	
	
	/**
	 * Reply helpers; the bytes go out as a new Publication on the given topic, addressed to the
	 * one recipient, and a null array is silently dropped.
	 */
	private void respond(String response, String recipient, String topic) {
		respond(response.getBytes(), recipient, topic);
	}
	private void respond(byte[] response, String recipient, String topic) {
		if (response != null) {
			pubsubEngine.pubSend(new Publication(null, topic, response, 0, false), recipient, 0,false, false);
		}
	}
	
	/**
	 * Joins the queue listing of every configured protocol into one byte array, in the enumeration
	 * order of the protocols table.
	 */
	private byte[] qDump() {
		byte[] qDump = new byte[0];
		Enumeration i = brokerProperties.getProtocols().elements();
		while (i.hasMoreElements()) {
			QueueOutFlow q = ((PubSubProtocol) i.nextElement()).getQueue();
			qDump = StringUtils.concat(qDump, q.listQueue());
		}
		return qDump;
	}
	
	/**
	 * Joins the state listing of every configured protocol in the same way.
	 */
	private byte[] pDump() {
		byte[] pDump = new byte[0];
		Enumeration i = brokerProperties.getProtocols().elements();
		while (i.hasMoreElements()) {
			pDump = StringUtils.concat(pDump, ((PubSubProtocol) i.nextElement()).listStateInfo());
		}
		return pDump;
	}

	/**
	 * Holds the monitor of the publication table while walking it, so the table is read as one
	 * snapshot; each recipient of each publication gives one row.
	 */
	private byte[] rDump() {
		synchronized (pubsubEngine.pubs) {
			String[] cols = new String[] { "PubID", "Recipient", "Dup", "QoS" };
			int[] widths = new int[] { 8, 20, 3, 3 };
			byte[] rDump = StringUtils.tableTop("Recipients", cols, widths);
	
			Enumeration i = pubsubEngine.pubs.elements();
			while (i.hasMoreElements()) {
				Publication pub = (Publication) i.nextElement();
				Enumeration j = pub.getRecipients();
				while (j.hasMoreElements()) {
					PublicationRecipient pr = (PublicationRecipient) j.nextElement();
					// Dup is shown as T or F; PubID and QoS are turned into text by appending them
					// to an empty buffer.
					cols = new String[] { new StringBuffer().append("").append(pub.getID()).toString(), pr.clientID, pr.dup ? "T" : "F", new StringBuffer().append("").append(pr.QoS).toString() };
					rDump = StringUtils.concat(rDump, StringUtils.tableRow(cols, widths));
				}
			}
			rDump = StringUtils.concat(rDump, StringUtils.tableEnd(widths));
			return rDump;
		}
	}
	
	/**
	 * Values are bytes divided by 1024. With 2048kb total and 512kb free before, used is 1536kb;
	 * with 1024kb free after, used is 1024kb and the report says 512kb freed. The freed figure can
	 * be negative if the runtime grows meanwhile.
	 */
	private String gcDump() {
		float memTotal = Runtime.getRuntime().totalMemory() / 1024f;
		float memFree = Runtime.getRuntime().freeMemory()/1024f;
		float memUsed = memTotal-memFree;
		String out = new StringBuffer().append("Memory before GC:\tTotal: ").append(memTotal).append("kb,\tUsed: ").append(memUsed).append("kb,\tFree: ").append(memFree).append("kb\n").toString();
		System.gc();
		memTotal = Runtime.getRuntime().totalMemory()/1024f;
		memFree = Runtime.getRuntime().freeMemory()/1024f;
		float memUsedAfter = memTotal-memFree;
		out = new StringBuffer().append(out).append("Memory after GC:\tTotal: ").append(memTotal).append("kb,\tUsed: ").append(memUsedAfter).append("kb,\tFree: ").append(memFree).append("kb\n\n").toString();
		out = new StringBuffer().append(out).append("Garbage collect freed: ").append(memUsed-memUsedAfter).append("kb.").toString();
		return out;
	}
	
	/*
	 * Return what's after the prefix.
	 */
	private String remainder(String source, String prefix) {
		// The prefix match ignores case; when it fails the result is an empty string rather than
		// null.
		if (source.toLowerCase().startsWith(prefix.toLowerCase())) {
			return source.substring(prefix.length());
		} else {
			return new String();
		}
	}

	/**
	 * Parses the ID, looks the publication up, and enables it only when its enabled flag is false.
	 * An unknown ID gives a null publication, and the resulting exception is reported through the
	 * generic "could not be enabled" message.
	 */
	private byte[] orphanEnable(String id) {
		String ret = new String();
		long pubID = 0;
		
		try {
			pubID = Long.parseLong(id);
			Publication pub = (Publication) pubsubEngine.pubs.get(new Long(pubID));
			
			if (!pub.enabled) {
				if (pubsubEngine.pubEnable(pubID, false)) {
					ret = new StringBuffer().append(ret).append("Publication ").append(pubID).append(" enabled successfully.").toString();
				} else {
					ret = new StringBuffer().append(ret).append("Error: Publication ").append(pubID).append(" could not be enabled.").toString();
				}
			} else {
				ret = new StringBuffer().append(ret).append("Error: Publication ").append(pubID).append(" is not orphaned.").toString();
			}
		} catch (NumberFormatException e) {
			ret = new StringBuffer().append(ret).append("Error: Cannot parse '").append(id).append("' as an integer.").toString();
		} catch (Exception e) {
			ret = new StringBuffer().append(ret).append("Error: Publication ").append(pubID).append(" could not be enabled: ").append(e).toString();
		}
		
		return ret.getBytes();
	}

	/**
	 * Same lookup as orphanEnable(); a disabled publication is removed from the table, passing
	 * along its retain flag, while an enabled one is refused.
	 */
	private byte[] orphanRemove(String id) {
		String ret = new String();
		long pubID = 0;
		
		try {
			pubID = Long.parseLong(id);
			Publication pub = (Publication) pubsubEngine.pubs.get(new Long(pubID));
			
			if (!pub.enabled) {
				pubsubEngine.pubs.remove(pubID, pub.retain);
				ret = new StringBuffer().append(ret).append("Publication ").append(pubID).append(" was successfully removed.").toString();
			} else {
				ret = new StringBuffer().append(ret).append("Error: Publication ").append(pubID).append(" is not orphaned.").toString();
			}
		} catch (NumberFormatException e) {
			ret = new StringBuffer().append(ret).append("Error: Cannot parse '").append(id).append("' as an integer.").toString();
		} catch (Exception e) {
			ret = new StringBuffer().append(ret).append("Error: Publication ").append(pubID).append(" could not be removed: ").append(e).toString();
		}
		
		return ret.getBytes();
	}

	/**
	 * Sends the status text on the client's core channel; a client with no channel gets nothing.
	 */
	public void iuStatusReport(String string, String clientID) {
		String chan = (String) clientChannels.get(clientID);
		if (chan != null) {
			respond(string.getBytes(), clientID, chan);
		}
	}

	/**
	 * Outputs the last lines of the log
	 * @param lines Output only so much lines from the log. If 0 print entire log.  
	 * @return the requested log lines, or an error message if the log cannot be read
	 */
	private String getLog(int lines) {
		synchronized (Debug.debugOut) {
			Vector result;
			if (lines>0) {
				result = new Vector(lines);
			} else {
				result = new Vector();
			}
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader("micro.out"));
				// Reading stops when ready() reports no buffered input, and each line gets its
				// newline added back.
				while (in.ready()) {
					if (lines > 0) {
						if (result.size() == lines) {
							result.removeElementAt(0);
						}
					}
					result.addElement(new StringBuffer().append(in.readLine()).append("\n").toString());
				}
				
				StringBuffer ret = new StringBuffer();
				while (!result.isEmpty()) {
					ret.append(result.elementAt(0));
					result.removeElementAt(0);
				}
				
				return  ret.toString();
			} catch (Throwable e) {
				return new StringBuffer().append("Error reading log: ").append(e).toString();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * "set tracelevel = 5" parses the text after '=' as a byte and sets the trace level; without
	 * '=' indexOf gives -1, so the whole "tracelevel" text is parsed and fails with FAILURE. Other
	 * input is split at the first '=', so "set a = b" sets property a to b, and the outcome is
	 * logged as success or failure by the first result byte.
	 */
	private byte[] processSetCommand(String command) {
		String rest = StringUtils.remainder(command, "set ");
		if(rest.startsWith("tracelevel")) {
        	String strByte = rest.substring(rest.indexOf("=") + 1).trim();
			try {
				byte traceLevel = Byte.parseByte(strByte);
				Microbroker.traceGroup.setTraceLevel(traceLevel);
				return SUCCESS;
			} catch(NumberFormatException nfe) {
            	return FAILURE;
			}
		}
    	
		// Input with no '=' at all is rejected with FAILURE.
		if (rest.indexOf("=") > -1) {
			String prop = rest.substring(0, rest.indexOf("=")).trim();
			String val = rest.substring(rest.indexOf("=") + 1).trim();
			byte[] result = broker.setProperty(prop, val);
			if(result[0] == SUCCESS[0]) {
    			log.info(1602L, new Object[] {prop, val});
			} else {
    			log.info(1603L, new Object[] {prop, val});
			}
			return result;
		} else {
			return FAILURE;
		}			 		
	}

	/**
	 * Replies to trace requests start with a SUCCESS or FAILURE byte. "trace to admin" appends the
	 * whole trace dump to that byte, and "tracelevel" returns the current level as one raw byte.
	 * Anything else returns an error text followed by writeHelp.
	 */
	private byte[] processGetCommand(String command, String adminClient) {
		String rest = StringUtils.remainder(command, "get ");
		if (rest.startsWith("trace to admin")) {
			try {
				ByteArrayOutputStream traceArray = new ByteArrayOutputStream();
				traceArray.write(SUCCESS);
				Microbroker.traceGroup.dumpTrace(traceArray);
				log.info(1206L, new Object[] {adminClient});
				return traceArray.toByteArray();
			} catch(IOException ioe) {
				log.info(1207L, null, ioe);
				byte[] retBytes = FAILURE;
				return retBytes;
			}
		} else if (rest.startsWith("trace to file")) { 
			// The trace file is named from the log catalog name plus the current time in
			// milliseconds plus ".trc", and placed in the broker's trace directory.
			String fileName = new StringBuffer().append(Microbroker.log.getCatalogName()).append(System.currentTimeMillis()).append(".trc").toString();
			File traceFile = new File(brokerInformation.getTraceDir(), fileName);
			byte[] retArray = null;
			
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The reply is built before the dump is written: a SUCCESS byte followed by the
				// file's absolute path.
				bos.write(SUCCESS);
				bos.write(traceFile.getAbsolutePath().getBytes());
				retArray = bos.toByteArray();
			} catch (IOException ioe) {
				log.info(1207L, null, ioe);
				retArray = FAILURE;
			}
			
			try {
				Microbroker.traceGroup.dumpTrace(traceFile.getAbsolutePath());
				log.info(1205L, new Object[] {traceFile.getAbsolutePath()});
				return retArray;
			} catch (IOException ioe) {
				log.info(1207L, null, ioe);
				// If writing the file fails, only the leading byte is changed to the failure
				// marker, so the client still receives the path it was given.
				retArray[0] = FAILURE[0];
				return retArray;
			}
		} else if (rest.startsWith("tracelevel")) { 
			byte[] ret = new byte[1];
			ret[0] = Microbroker.traceGroup.getTraceLevel();
			return ret;
		} else {
			byte[] retBytes = new StringBuffer().append("Unknown GET command: '").append(command).append("'.\n\n").append(writeHelp).toString().getBytes();
			return retBytes;
		}	
	}
	
	
	/**
	 * The remainder keeps its leading space, so each subcommand must match exactly, such as "
	 * clients"; "listclients" falls through to the unknown-LIST reply. "list mem" joins the
	 * publication, retained and subscription dumps with both queue listings.
	 */
	private byte[] processListCommand(String command) throws IOException {
		String rest = StringUtils.remainder(command, "list");
		if (rest.equals(" clients")) {
			return brokerInformation.getClients();
        } else if (rest.equals(" clients-connected")) {
            return brokerInformation.getConnectedClients();
        } else if (rest.equals(" clients-durable-disconnected")) {
			return brokerInformation.getDiconnectedDurableClients();
        } else if (rest.equals(" clients-temporary-disconnected")) {
			return brokerInformation.getDisconnectedTemporaryClients();
		} else if (rest.equals(" mem")) {
			return StringUtils.concat(
						pubsubEngine.pubs.dump(), 
						StringUtils.concat(
							pubsubEngine.retain.dump(),
							StringUtils.concat(
								pubsubEngine.subs.dump(),	
								StringUtils.concat(brokerInformation.getPubSubQueues(), brokerInformation.getMQTTQueues())
			)));
		} else if (rest.equals(" db")) {
			return persist.dump();
		} else if (rest.equals(" pubs")) {
			return brokerInformation.getPublications();
		} else if (rest.equals(" subs")) {
			return brokerInformation.getSubscriptions();
		} else if (rest.equals(" retained")) {
			return brokerInformation.getRetainedPublications();
		} else if (rest.equals(" queues")) {
			return brokerInformation.getPubSubQueues();
		} else if (rest.equals(" protocols")) {
			return brokerInformation.getMQTTQueues();
		} else if (rest.equals(" recipients")) {
			return brokerInformation.getRecipients();
		} else if (rest.equals(" props")) {
			return broker.getProperties();
		} else if (rest.equals(" sockets")) {
			return broker.getListeners();
		} else if (rest.equals(" orphans")) {
			return brokerInformation.getInDoubtPublications();
		} else if (rest.startsWith(" log")) {
			// For "list log 20" the remainder is "20"; an empty or non-numeric value makes
			// parseInt throw, and the whole log is returned instead.
			rest = StringUtils.remainder(rest, " log").trim();
			try {
				return getLog(Integer.parseInt(rest)).getBytes();
			} catch (Exception e) {
				// ignore not a number, return entire log
				return getLog(0).getBytes();
			}
		}
		return new StringBuffer().append("Unknown LIST command: '").append(command).append("'.\n\n").append(dumpHelp).toString().getBytes();
	}
	
	/**
	 * Expects "<prop> = <value>" and acts only on "cuser", passing the value to changeLogin() and
	 * logging on success; other names give FAILURE. With no '=' the substring call throws, and
	 * interpret() reports it as text.
	 */
	private byte[] processAdminACLCommand(String changes) {
    	byte[] result = FAILURE;
		String prop = changes.substring(0, changes.indexOf("=")).trim();
		String val = changes.substring(changes.indexOf("=") + 1).trim();
		if(prop.equals("cuser")) {
			result = broker.changeLogin(val);
			if(result[0] == SUCCESS[0]) {
				log.info(1604L);
			}
			return result;
		}
        return result;
	}
	
	/**
	 * Needs exactly two whitespace-separated words after "login ": a user name present in the
	 * password table and its matching password. On success the client is added to clientAuths,
	 * which run() checks for every later command; failures are logged and leave the client logged
	 * out.
	 */
	private byte[] processLogin(String command, String client) {
		if (clientAuths.containsKey(client)) {
			return "You are already logged in".getBytes();
		}
		String rest = StringUtils.remainder(command, "login ");
		java.util.StringTokenizer st = new java.util.StringTokenizer(rest);
		if (st.countTokens() == 2) {
			String user = st.nextToken();
			String pass = st.nextToken();
			if (brokerProperties.getPasswords().containsKey(user)) { 
				if (pass.equals(brokerProperties.getPasswords().get(user))) {
					clientAuths.put(client, new Object());
					log.info(1600L);
					return "Logged in successfully.".getBytes();
				} else {
					log.info(1601L);
					return "Login failed: Incorrect password.".getBytes();
				}
			} else {
				log.info(1601L);
				return "Login failed: Unknown username.".getBytes();
			}
		} else {
			return "Usage: LOGIN <username> <password>".getBytes();
		}
	}
	
	/**
	 * remove() returns the old value, so non-null means the client had been logged in.
	 */
	private byte[] processLogoff(String client) {
		if (clientAuths.remove(client) != null) {
			log.info(1605L);
			return "Logged out successfully.".getBytes();
		} else {
			return "You are already logged out".getBytes();
		}
	}
}
