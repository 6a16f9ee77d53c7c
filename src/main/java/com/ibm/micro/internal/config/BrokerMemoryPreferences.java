package com.ibm.micro.internal.config;

import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.spi.BrokerComponentException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements a Preferences data structure stored in memory.
 */
public class BrokerMemoryPreferences extends BrokerPreferences {

    /**
     * Values are stored as the boxed type of whichever put method wrote them, so a typed getter on
     * a key written by another typed put method fails its cast with a ClassCastException instead
     * of returning the default; String values (from put or an import) are parsed.
     */
    Hashtable map = new Hashtable();
    /**
     * Children are kept in insertion order, and both export and toString walk them in that order.
     */
    Vector childnodes = new Vector();
    /**
     * Only nodes made with the one-argument constructor have no parent; absolutePath treats a null
     * parent as the tree root.
     */
    BrokerMemoryPreferences parent = null;
    String name = null;
    /**
     * Depth used for output padding: root is 1 and each child is one more than its parent, so
     * every level nests one INDENT further.
     */
    int indent = 1;
    /**
     * Shared by every instance in the process; paths starting with "/" and both export and import
     * always work against this node, whichever node the call is made on.
     */
    static BrokerMemoryPreferences root = new BrokerMemoryPreferences("root");
    /**
     * Counts lines read across all imports; it is static and never reset, so it keeps growing over
     * repeated imports and nothing shown reads it.
     */
    static int linenum = 1;


    /**
     * Builds a detached node with no parent, used for the shared root.
     */
    protected BrokerMemoryPreferences(String name) {
        this.name = name;
    }

    /**
     * Registers the new node with its parent before returning, so the node is visible through
     * getNode and childrenNames at once.
     */
    protected BrokerMemoryPreferences(BrokerMemoryPreferences parent, String name) {
        this.parent = parent;
        this.name = name;
        parent.addChild(this);
        indent = parent.indent + 1;
    }

    /**
     * Stores the given <code>String</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    public void put(String key, String value) {
        map.put(key, value);
    }

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return the value of the requested preference or the supplied default if this preference is not recorded.
     */
    public String get(String key, String def) {
        // A key present with a null value is not possible since Hashtable rejects null values, so
        // containsKey decides between stored value and default.
        String info = def;
        if (map.containsKey(key)) {
            info = (String) map.get(key);
        }
        return info;
    }

    /**
     * Stores the given <code>byte[]</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    public void putByteArray(String key, byte[] value) {
        // The array reference itself is stored; later changes to the caller's array show through
        // getByteArray.
        map.put(key, value);
    }

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return the value of the requested preference or the supplied default if this preference is not recorded.
     */
    public byte[] getByteArray(String key, byte[] def) {
        byte[] info = def;
        if (map.containsKey(key)) {
            // Exports write the bytes as Base64, so keys loaded by importPreferences are decoded.
            Object value = map.get(key);
            info = (value instanceof String) ? Base64.getDecoder().decode((String) value) : (byte[]) value;
        }
        return info;
    }

    /**
     * Stores the given <code>boolean</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    public void putBoolean(String key, boolean value) {
        // Exports write the value with toString, so a boolean round-trips through export and
        // import as a String, not a Boolean.
        map.put(key, new Boolean(value));
    }

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return the value of the requested preference or the supplied default if this preference is not recorded.
     */
    public boolean getBoolean(String key, boolean def) {
        boolean info = def;
        if (map.containsKey(key)) {
            // After an import every value is a String, so imported keys are parsed from text.
            Object value = map.get(key);
            info = (value instanceof String) ? Boolean.valueOf((String) value).booleanValue() : ((Boolean) value).booleanValue();
        }
        return info;
    }

    /**
     * Stores the given <code>int</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    public void putInt(String key, int value) {
        // An Integer stored here is not a Long, so reading the same key with getLong throws
        // ClassCastException.
        map.put(key, new Integer(value));
    }

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return int the value of the requested preference or the supplied default if this preference is not recorded.
     */
    public int getInt(String key, int def) {
        int info = def;
        if (map.containsKey(key)) {
            // Imported values are Strings, so keys loaded by importPreferences are parsed.
            Object value = map.get(key);
            info = (value instanceof String) ? Integer.parseInt((String) value) : ((Integer) value).intValue();
        }
        return info;
    }

    /**
     * Stores the given <code>long</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    public void putLong(String key, long value) {
        map.put(key, new Long(value));
    }

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return long the value of the requested preference or the supplied default if this preference is not recorded.
     */
    public long getLong(String key, long def) {
        long info = def;
        if (map.containsKey(key)) {
            // Imported values are Strings, so keys loaded by importPreferences are parsed.
            Object value = map.get(key);
            info = (value instanceof String) ? Long.parseLong((String) value) : ((Long) value).longValue();
        }
        return info;
    }

    /**
     * Deletes this preference if present. If absent this method does nothing.
     * @param key the key for the preference to delete.
     */
    public void remove(String key) {
        map.remove(key);
    }

    /** 
     * Clears the attributes of this node; child nodes are kept.
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    public void clear() throws BrokerComponentException {
        map.clear();
    }

    /**
     * Returns a list of keys that can be used to access preferences
     * attached to this node. 
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     * @return <code>String[]</code>
     */
    public String[] keys() throws BrokerComponentException {
        // Sized from the map before enumerating; Hashtable order, so the key order is not stable.
        String[] mapkeys = new String[map.size()];
        int i = 0;
        for (Enumeration anEnum = map.keys(); anEnum.hasMoreElements();) {
            String element = (String) anEnum.nextElement();
            mapkeys[i++] = element;
        }
        return mapkeys;
    }

    /**
     * Returns the names of the children of this node, or <code>null</code> if there are none. 
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     * @return <code>String[]</code>
     */
    public String[] childrenNames() throws BrokerComponentException {
        // Callers must handle null here rather than an empty array.
        if (childnodes.size() == 0) return null;

        String[] names = new String[childnodes.size()];

        for (int i = 0; i < names.length; i++) {
            names[i] = ((BrokerPreferences) childnodes.get(i)).name();
        }
        return names;
    }

    /**
     * Returns the parent of this node. 
     * 
     * @return <code>BrokerPreferences</code>
     */
    public BrokerPreferences parent() {
        return parent;
    }

    /**
     * Finds a named <code>BrokerPreferences</code> node. 
     * 
     * @param pathname the name of the node. If this starts with "/" then the name is relative to the root, otherwise it is relative to this node.
     * @return <code>BrokerPreferences</code> the requested <code>BrokerPreferences</code> node or a new one if it does not already exist.
     */
    public BrokerPreferences node(String pathname) {
        // Absolute paths restart at the shared root regardless of this node; "/a/b" becomes
        // root.node("a/b").
        if (pathname.startsWith("/")) {
            return root.node(pathname.substring(1));
        } else {
            String nodeName = null;
            String remainder = null;
            // Splits off one segment per call, so "a/b/c" resolves as node "a", then "b/c"
            // relative to it.
            int pos = pathname.indexOf("/");
            if (pos == -1) {
                nodeName = pathname;
            } else {
                nodeName = pathname.substring(0, pos);
                remainder = pathname.substring(pos + 1);
            }
            BrokerPreferences child = getNode(nodeName);
            // Missing segments are created on the way down, so this lookup never returns null.
            if (child == null) {
                child = new BrokerMemoryPreferences(this, nodeName);
            }
            if (remainder == null) return child;
            return child.node(remainder);
        }
    }

    /**
     * Checks that the given name corresponds to a valid node. 
     * 
     * @param pathname the name of the node. If this starts with "/" then the name is relative to the root, otherwise it is relative to this node.
     * @return <code>boolean</code>
     */
    public boolean nodeExists(String pathname) {
        // Unlike node, this never creates nodes, so it can be used to probe without growing the
        // tree.
        if (pathname.startsWith("/")) return root.nodeExists(pathname.substring(1));

        String nodeName = null;
        String remainder = null;
        int pos = pathname.indexOf("/");
        if (pos == -1) nodeName = pathname; else {
            nodeName = pathname.substring(0, pos);
            remainder = pathname.substring(pos + 1);
        }
        BrokerPreferences child = getNode(nodeName);
        if (child != null) {
            if (remainder == null) return true;
            return child.nodeExists(remainder);
        }
        return false;
    }

    /**
     * Linear scan by name; the first match wins if names repeat.
     */
    protected BrokerPreferences getNode(String name) {
        for (int i = 0; i < childnodes.size(); i++) {
            BrokerPreferences child = (BrokerPreferences) childnodes.elementAt(i);
            if (child.name().equals(name)) return child;
        }
        return null;
    }

    /** 
     * Removes this node from the tree.
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    public void removeNode() throws BrokerComponentException {
        // Throws NullPointerException on the root, which has no parent; the removed node keeps its
        // own children and parent link.
        parent.removeChild(this);
    }

    /** 
     * Returns the name of this node.
     * 
     * @return <code>String</code>
     */
    public String name() {
        return name;
    }

    /** 
     * Returns the absolute path name of this node.
     * 
     * @return <code>String</code>
     */
    public String absolutePath() {
        // Only the root gives "/", so a child of root reads "/name"; for example root child
        // "MicroBroker" yields "/MicroBroker".
        if (parent == null) return "/";
        if (parent.parent == null) return "/" + name;
        return parent.absolutePath() + "/" + name;
    }

    /** 
     * Makes any changes effective immediately. 
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    public void flush() throws BrokerComponentException {
    }

    /** 
     * Makes any changes effective immediately. In practice there may be no difference between this method and <code>flush()</code>.
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    public void sync() throws BrokerComponentException {
    }

    /**
     * Export the whole tree, starting at the root, to a <code>OutputStream</code>.
     *
     * @param os the output stream to write to
     * @exception com.ibm.micro.spi.BrokerComponentException thrown if the export fails.
     */
    public void exportPreferences(OutputStream os) throws BrokerComponentException {
        try {
            // Writes UTF-8, as the header declares.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(HEADER);
            writer.newLine();
            // Always exports from the shared root, not from the node this is called on.
            root.exportSubTree(writer);
            writer.write(FOOTER);
            writer.flush();
            // Closing the writer also closes the caller's stream.
            writer.close();
        } catch (IOException e) {
            throw new BrokerComponentException(e);
        }
    }

    protected void exportSubTree(BufferedWriter writer) throws IOException {
        writer.write(createPadding(indent));
        // The root line carries no name, so only non-root nodes are named on import.
        if (this == root) writer.write(ROOT_START); else writer.write(NODE_START + name + NODE_MIDDLE);
        writer.newLine();

        // An empty map is written as a single self-closing line, which importSubTree expects in
        // place of a map block.
        if (map.size() == 0) {
            writer.write(createPadding(indent + 1) + EMPTY_MAP);
            writer.newLine();
        } else {
            writer.write(createPadding(indent + 1) + MAP_START);
            writer.newLine();
            for (Enumeration myenum = map.keys(); myenum.hasMoreElements();) {
                String element = (String) myenum.nextElement();
                // Keys and values are escaped, so quotes in either do not break the quote-based
                // parsing on import. A byte array is written as Base64.
                Object value = map.get(element);
                writer.write(createPadding(indent + 2) + ENTRY_START + XMLWriter.escape(element) + ENTRY_MIDDLE + XMLWriter.escape(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value)) + ENTRY_END);
                writer.newLine();
            }
            writer.write(createPadding(indent + 1) + MAP_END);
            writer.newLine();
        }

        for (Enumeration myenum = childnodes.elements(); myenum.hasMoreElements();) {
            BrokerMemoryPreferences element = (BrokerMemoryPreferences) myenum.nextElement();
            element.exportSubTree(writer);
        }

        if (this == root) writer.write(createPadding(indent) + ROOT_END); else writer.write(createPadding(indent) + NODE_END);
        writer.newLine();
    }

    /**
     * Imports preferences from a <code>InputStream</code> into the root tree.
     *
     * @param is the input stream to read from
     * @exception com.ibm.micro.spi.BrokerComponentException thrown if the import fails.
     */
    public void importPreferences(InputStream is) throws BrokerComponentException {
        // Reads as UTF-8, matching what exportPreferences writes.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while (true) {
                line = reader.readLine();
                linenum++;
                if (line == null) break;
                line = line.trim();
                // Every root start line found is merged into the same shared root, so importing
                // twice adds to existing values rather than replacing them.
                if (line.startsWith(ROOT_START)) root.importSubTree(reader);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new BrokerComponentException(e);
        }
    }

    /**
     * Expects the first line after a node opening to be either a map block or an empty map;
     * anything else returns without reading children.
     */
    protected void importSubTree(BufferedReader reader) throws IOException, BrokerComponentException {
        linenum++;
        String line = reader.readLine();
        if (line == null) throw new BrokerComponentException(new Exception("Invalid preferences "));
        line = line.trim();
        // Each entry line is split on its first four double quotes to get key and value; stored as
        // Strings whatever type was exported.
        if (line.startsWith(MAP_START)) {
            while (true) {
                linenum++;
                // readLine returning null here means the input ended inside a map block, which
                // surfaces as a NullPointerException.
                line = reader.readLine().trim();
                if (line.startsWith(MAP_END)) break;
                // Entries look like <entry key="..." value="..." />
                int keyStart = line.indexOf("\"");
                // For the line <entry key="k" value="v" /> the quotes sit at 11, 13, 21 and 23,
                // giving key "k" and value "v".
                int keyEnd = line.indexOf("\"", keyStart + 1);
                int valueStart = line.indexOf("\"", keyEnd + 1);
                int valueEnd = line.indexOf("\"", valueStart + 1);
                String key = line.substring(keyStart + 1, keyEnd);
                String value = line.substring(valueStart + 1, valueEnd);
                put(unescape(key), unescape(value));
            }
        }

        // After a map block, line holds the map end tag, so this branch also runs after entries
        // are read.
        if (line.startsWith(MAP_END) || line.startsWith(EMPTY_MAP)) {
            while (true) {
                linenum++;
                line = reader.readLine().trim();
                if (line.startsWith(NODE_END)) return;
                if (line.startsWith(ROOT_END)) return;
                if (line.startsWith(NODE_START)) {
                    // Strips the node start and the two-character tag close, so <node name="x">
                    // gives "x"; node is relative to this node, creating it if new.
                    String name = line.substring(NODE_START.length(), line.length() - 2);
                    BrokerMemoryPreferences prefs = (BrokerMemoryPreferences) node(name);
                    prefs.importSubTree(reader);
                }
            }
        }
    }

    private static String unescape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("&amp;", i)) { buf.append('&'); i += 4; }
            else if (s.startsWith("&lt;", i)) { buf.append('<'); i += 3; }
            else if (s.startsWith("&gt;", i)) { buf.append('>'); i += 3; }
            else if (s.startsWith("&quot;", i)) { buf.append('"'); i += 5; }
            else buf.append(s.charAt(i));
        }
        return buf.toString();
    }

    protected void removeChild(BrokerPreferences child) {
        childnodes.remove(child);
    }

    protected void addChild(BrokerPreferences child) {
        childnodes.addElement(child);
    }

    public String toString() {
        // Builds the same layout as exportSubTree but without line breaks.
        StringBuffer buf = new StringBuffer();
        buf.append(createPadding(indent));
        if (this == root) buf.append(ROOT_START); else buf.append(NODE_START + name + NODE_MIDDLE);

        if (map.size() == 0) {
            buf.append(createPadding(indent + 1) + EMPTY_MAP);
        } else {
            buf.append(createPadding(indent + 1) + MAP_START);
            for (Enumeration myenum = map.keys(); myenum.hasMoreElements();) {
                String element = (String) myenum.nextElement();
                buf.append(createPadding(indent + 2) + ENTRY_START + element + ENTRY_MIDDLE + map.get(element) + ENTRY_END);
            }
            buf.append(createPadding(indent + 1) + MAP_END);
        }

        for (Enumeration myenum = childnodes.elements(); myenum.hasMoreElements();) {
            BrokerPreferences element = (BrokerPreferences) myenum.nextElement();
            buf.append(element.toString());
        }

        if (this == root) buf.append(createPadding(indent) + ROOT_END); else buf.append(createPadding(indent) + NODE_END);
        return buf.toString();
    }

    String createPadding(int size) {
        String spacing = "";
        for (int i = 0; i < size; i++) {
            // Each level adds one INDENT, so size 3 gives six spaces.
            spacing += INDENT;
        }
        return spacing;
    }

    /**
     * Export starts with this text, which includes the root of the preferences element; FOOTER
     * closes it.
     */
    static String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<!DOCTYPE preferences SYSTEM 'http://java.sun.com/dtd/preferences.dtd'>\n\n<preferences EXTERNAL_XML_VERSION=\"1.0\">";
    static String EMPTY_MAP = "<map />";
    static String MAP_START = "<map>";
    static String MAP_END = "</map>";
    static String ENTRY_START = "<entry key=\"";
    static String ENTRY_MIDDLE = "\" value=\"";
    static String ENTRY_END = "\" />";
    static String NODE_START = "<node name=\"";
    static String NODE_MIDDLE = "\">";
    static String NODE_END = "</node>";
    static String INDENT = "  ";
    static String ROOT_START = "<root type=\"system\">";
    static String ROOT_END = "</root>";
    static String FOOTER = "</preferences>";
}
