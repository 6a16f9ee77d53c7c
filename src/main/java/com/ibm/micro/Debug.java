/*
 * Global logging switches and helpers: debug() always prints to standard output and, when the
 * master log is enabled, also appends to micro.out under a class lock, rotating the file once it
 * grows past MASTER_LOG_MAX_SIZE. The constructor sets the shared NOTICE and DEBUGLOG_MASTER flags
 * and opens the master stream, so it must run with log true before debug() writes to the file.
 * log() keeps a separate cache of streams for named files.
 */
package com.ibm.micro;

import com.ibm.micro.utils.Timestamp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Static debug flags and logging helpers.
 */
public class Debug {

    public static final boolean CRITICAL = true;

    // Always Print
    public static final boolean ERROR = true;

    /**
     * Non-final so the constructor can change it at run time, unlike the fixed flags.
     */
    public static boolean NOTICE = false;

    public static final boolean DEBUG = false;

    public static final boolean DEBUGPFLOW = false;
    public static final boolean DEBUGFLOW = false;
    public static final boolean DEBUGWAIT = false;
    public static final boolean DEBUGLOG = false;
    public static boolean DEBUGLOG_MASTER = false;
    public static final String MASTER_LOG = "micro.out";
    /**
     * Limit in bytes, checked after each master-log write; with 10240, a write that takes the file
     * to 10300 bytes triggers a rotation.
     */
    public static int MASTER_LOG_MAX_SIZE = 10 * 1024; // 10KB
    public static final boolean DEBUGSENDLOGS = false;

    public static OutputStream subsOut = null;
    public static OutputStream pubsOut = null;
    public static OutputStream flowOut = null;
    public static OutputStream qStateOut = null;
    public static OutputStream errorOut = null;
    public static OutputStream debugOut = null;

    /**
     * Maps a file name to its open FileOutputStream so log() opens each file once and keeps
     * writing to that stream.
     */
    private static Hashtable logs = new Hashtable();

    protected static void setMaxLogSize(int newSize) {
        if (NOTICE)
            debug("Max log size set: " + newSize);
        MASTER_LOG_MAX_SIZE = newSize;
    }

    /**
     * Sets the static switches shared by every caller; if log is true, the master log is opened in
     * append mode and stamped with a start header.
     */
    public Debug(boolean notice, boolean log) {
        NOTICE = notice;
        DEBUGLOG_MASTER = log;

        if (DEBUGLOG_MASTER) {
            try {
                debugOut = new FileOutputStream(MASTER_LOG, true);
                initLog(debugOut);
            } catch (Exception e) {
                debug("While creating master log: " + e);
            }
        }
    }

    public static void debugWithTimestamp(String logMsg) {
        debug(Timestamp.getTimestamp(2) + " - " + logMsg);
    }

    /**
     * Output to standard output, and to the master log if enabled
     *
     * @param msg the data to output
     */
    public static void debug(String msg) {
        System.out.println(msg);

        if (DEBUGLOG_MASTER) {
            try {
                // Synchronising on the class keeps one lock for all threads while debugOut is
                // reassigned during a rotation.
                synchronized (Debug.class) {
                    debugOut.write((msg + "\n").getBytes());
                    debugOut.flush();

                    File f = new File(MASTER_LOG);
                    if (f.length() > MASTER_LOG_MAX_SIZE) {
                        debugOut.close();

                        // We have grown too big, so swap out the file
                        int c;
                        // Picks the lowest unused suffix from .0 to .98; if all of those exist, c
                        // ends at 99 and the file is renamed to micro.out.99.
                        for (c = 0; c < 99; c++) {
                            if (!(new File(MASTER_LOG + "." + c)).exists()) {
                                break;
                            }
                        }

                        // Our renamed file
                        f.renameTo(new File(MASTER_LOG + "." + c));

                        // Reopened without append, since the old contents now live in the renamed
                        // file.
                        debugOut = new FileOutputStream(MASTER_LOG, false);
                        initLog(debugOut);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Output as {@link #debug(String)}; the stream argument is ignored
     *
     * @param msg the data to output
     * @param out unused
     */
    public static void debug(String msg, OutputStream out) {
        debug(msg);
    }

    public static void log(String msg, String file) {
        try {
            FileOutputStream log = (FileOutputStream) logs.get(file);
            if (log == null) {
                // Opened without append, so the first call for a name truncates any existing file.
                log = new FileOutputStream(file);
                logs.put(file, log);
            }

            log.write((msg + "\n").getBytes());
            log.flush();
        } catch (Exception e) {
        }
    }

    private static void initLog(OutputStream log)
        throws IOException {
        // The same header is written at startup and after each rotation.
        log.write(("\nLOG STARTED: " + Timestamp.getTimestamp(2) + "\n\n").getBytes());
        log.flush();
    }
}
