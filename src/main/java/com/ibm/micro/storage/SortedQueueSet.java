package com.ibm.micro.storage;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.Debug;
import com.ibm.micro.Microbroker;
import com.ibm.micro.mqisdp.OfflineClient;
import com.ibm.micro.mqisdp.OnlineClientKA;
import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.queue.QueuedPublication;
import com.ibm.micro.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A sorted queue that uses an Index to provide the ability to get/delete
 * items on the queue in random order.
 * This structure allows addressable message sorting, identifiable by strings.
 */
public class SortedQueueSet implements Serializable {

	private static final long serialVersionUID = -7604568222855455530L;
	
	private SortedVector queue = null; 
	// index to the queued objects
	private Hashtable qIndex = null;
	// reverse index, object to index
	private Hashtable rIndex = null;

	private String name = "noname";
	
	private Object type = null; // the comparator, used to choose the dump layout

	private final int maxQueueSize;
	
	public int max_size_stat = 0;

	/**
	 * MQS sets both the fullness limit and the initial index capacity.
	 */
	public SortedQueueSet(BrokerProperties brokerProperties, Comparator comparator, String name) {

		this.maxQueueSize = brokerProperties.getIntProperty("MQS");
			
		queue = new SortedVector(comparator);
		qIndex = new Hashtable(this.maxQueueSize);
		rIndex = new Hashtable(this.maxQueueSize);
		this.name = name;
		this.type = comparator;
	}
	
	/**
	 * Returns an index value for a string and id number pair.
	 * @param string the string.
	 * @param id th id number.
	 * @return the index String.
	 */
	public static String index(String string, int id){
		// Example: index("c1", 7) gives "c1|id|7"; getAll and removeAll match on such prefixes.
		return new String(string+"|id|"+id);
	}
	
	/**
	 * Returns an index value for a string and id number pair.
	 * @param string the string.
	 * @param id th id number.
	 * @return the index String.
	 */
	public static String index(String string, long id){
		return new String(string+"|id|"+id);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		// Only the index is written; the sorted vector and reverse index are rebuilt from it on
		// read.
		s.writeObject(queue.comparator());
		s.writeObject(qIndex);
		s.writeObject(name);
		s.writeObject(type);
		s.writeInt(max_size_stat);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		Comparator comparator = (Comparator) s.readObject();
		qIndex = (Hashtable) s.readObject();	
		name = (String) s.readObject();
		type = s.readObject();
		max_size_stat = s.readInt();
		
		queue = new SortedVector(comparator);
		// maxQueueSize is final and not restored by defaultReadObject here, so capacity may be 0
		// after deserialising; that only affects the initial size.
		rIndex = new Hashtable(this.maxQueueSize);

		// add objects in sorted order
		Enumeration i = qIndex.keys();
		while (i.hasMoreElements()) {
			String ind = (String) i.nextElement();
			// Entries are re-added one by one, so the comparator restores the order regardless of
			// hashtable key order.
			Comparator obj = (Comparator) qIndex.get(ind);
			queue.add(obj);
			rIndex.put(obj,ind);
		}
	}
	
	/**
	 * Adds an object to the queue.
	 * @param object the object.
	 * @param index the index pair.
	 * @return true if successfully, false otherwise.
	 */
	synchronized public boolean add(Comparator object, String index){

		// Both the object and the index must be new; the three structures are kept the same size.
		if (queue.contains(object) == false && qIndex.containsKey(index) == false) {
			// add to queue and index
			queue.add(object);
			qIndex.put(index, object);
			rIndex.put(object, index);
			
			// maintain high-water mark stats
			if (this.size() > max_size_stat) {
				max_size_stat = this.size();
			}
			
			// check queue and index data structures
			if (queue.size()!=qIndex.size() || queue.size()!=rIndex.size()) {
				Microbroker.trace.traceFourArgs((byte) 1, this, (short) 401, this.name, new Integer(queue.size()), new Integer(qIndex.size()), new Integer(rIndex.size()));
			}
			return true;
			
		// incorrect use
		} else {
			// log indexes with the same name that are trying to be overwritten
			if (qIndex.containsKey(index) && queue.contains(object)==false) {
				Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 400, this.name, index);
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns the object with the given index.
	 * @param index th index pair.
	 * @return the object.
	 */
	synchronized public Comparator get(String index){
		if (qIndex.containsKey(index))
			return (Comparator) qIndex.get(index);
		else
			return null;
	}

	/**
	 * Returns a vector of the objects with an index radix.
	 * @param prefix the start of th index radix.
	 * @return the objects.
	 */
	synchronized public Vector getAll(String prefix){
		Enumeration i = qIndex.keys();
		Vector c = new Vector();
		while (i.hasMoreElements()) {
			String index = (String)i.nextElement(); 
			if (index.startsWith(prefix))
				c.addElement(get(index));
		}
		return c;
	}

	/**
	 * Finds and returns an object in the queue by equivalence.
	 * @param comparable the object.
	 * @return the object.
	 */
	synchronized public Comparator getComparable(Comparator comparable){
		if (queue.contains(comparable)){
			Object index = rIndex.get(comparable);
			return (Comparator)qIndex.get(index);
		} else
			return null;
	}
	
	/**
	 * Returns the first object in the queue.
	 * @return the object.
	 */
	synchronized public Comparator getFirst(){
		if (!queue.isEmpty())
			return queue.first();
		else
			return null;
	}
	
	/**
	 * Removes an object from the queue.
	 * @param index the index pair.
	 * @return the object.
	 */
	synchronized public Comparator remove(String index){
		if (qIndex.containsKey(index)){
			Comparator o = (Comparator) qIndex.remove(index);
			
			Object ch = rIndex.remove(o);
			if (ch == null){
				Debug.debug("rIndex didn't contain object");
			}
			
			if (!queue.remove(o)){
				Debug.debug("Queue didn't contain object");
			}
			
			// check queue and index data structures
			if (queue.size()!=qIndex.size() || queue.size()!=rIndex.size())
				Debug.debug(name+": QUEUE IMBALANCE after remove(): Size of Queue: "+queue.size()+" Size of Index: "+qIndex.size()+" Size of rIndex: "+rIndex.size());

			return o;
		} else
			return null;
	}
	
	/**
	 * Removes the head of the queue.
	 * @return the object.
	 */
	synchronized public Comparator removeFirst(){
		if (!queue.isEmpty()){
			Comparator o = queue.first();
			// rIndex gives the index of the head object, which is then removed from qIndex,
			// keeping all three structures in step.
			qIndex.remove(rIndex.remove(o));
			queue.remove(o);
			
			// check queue and index data structures
			if (queue.size()!=qIndex.size() || queue.size()!=rIndex.size())
				Debug.debug(name+": QUEUE IMBALANCE after removeFirst(): Size of Queue: "+queue.size()+" Size of Index: "+qIndex.size()+" Size of rIndex: "+rIndex.size());

			return o;
		} else
			return null;
	}
	
	/**
	 * Removes an object that is equivalent to the given object.
	 * @param comparable the object.
	 * @return the removed object.
	 */
	synchronized public Comparator removeComparable(Comparator comparable){
		if (queue.contains(comparable)){
			Object index = rIndex.remove(comparable);
			Comparator o = (Comparator)qIndex.remove(index);
			queue.remove(o);
			return o;
		} else
			return null;
	}

	/**
	 * Removes all objects from the queue with given index radix.
	 * @param prefix the radix pair.
	 */
	synchronized public void removeAll(String prefix){
		Enumeration i = qIndex.keys();
		Vector keys = new Vector();
		while (i.hasMoreElements()) {
			String index = (String)i.nextElement(); 
			if (index.startsWith(prefix))
				keys.addElement(index);
		}
		i = keys.elements();
		while (i.hasMoreElements())
			remove((String)i.nextElement()); 
	}
	
	/**
	 * Returns true if the specified object is in the queue.
	 * @param object the object.
	 * @return true or false.
	 */
	synchronized public boolean contains(Comparator object){
		return queue.contains(object);
	}
	
	/**
	 * Returns true if the specified index is in the queue.
	 * @param index the index pair.
	 * @return true or false.
	 */
	synchronized public boolean containsIndex(String index){
		return qIndex.containsKey(index);
	}

	/**
	 * Returns an enumeration of the objects in the queue.
	 * @return the objects.
	 */
	public Enumeration elements(){
		// Not synchronized and follows qIndex, so the order is not the sorted queue order.
		return qIndex.elements();
	}
	
	/**
	 * Returns true if the queue is empty.
	 * @return true or false.
	 */
	synchronized public boolean isEmpty(){
		return queue.isEmpty();
	}
	
	/**
	 * Returns true if the queue is full.
	 * @return true or false.
	 */
	synchronized public boolean isFull(){
		// Full at MQS items; add does not check this, so callers must.
		return (queue.size()>=this.maxQueueSize);
	}
	
	/**
	 * Returns the size of the queue.
	 * @return the size.
	 */
	synchronized public int size(){
		return queue.size();
	}

	/**
	 * Output a fairly formatted view of the queue and details
	 * of the queued objects held within suitable for system management.
	 * @return the formatted queue table.
	 */
	synchronized public byte[] dump(){

		String[] cols = {"Object"};
		int[] widths = {100};
		// The layout is chosen from the comparator's type, so a queue holding mixed types prints
		// rows under one header.
		if (type instanceof QueuedPublication) {
			cols = new String[] {"Type","Recipient","PubID","QoS","Dup"};
			widths = new int[] {20,20,8,3,3};
		}
		else if (type instanceof QueuedPubrel) {
			cols = new String[] {"Type","Recipient","MsgID","Dup"};
			widths = new int[] {20,20,8,3};
		}
		else
		if (type instanceof OfflineClient || type instanceof OnlineClientKA) {
			cols = new String[] {"Type","ClientID","MillisLeft"};
			widths = new int[] {20,20,10};
		}
		
		byte[] out = StringUtils.tableTop("Queue '"+name+"' (size: "+size()+")",cols,widths);
		if (!isEmpty()) {
			Enumeration i = queue.elements();
			while (i.hasMoreElements()) {
				Object o = i.nextElement();
				if (o instanceof QueuedPublication){
					QueuedPublication qp = (QueuedPublication)o;
					cols = new String[] {"QueuedPublication",qp.clientID,""+qp.pubID,""+qp.QoS,(qp.dup?"T":"F")};
				} else
				if (o instanceof QueuedPubrel) {
					QueuedPubrel qp = (QueuedPubrel)o;
					cols = new String[] {"QueuedPubrel",qp.clientID,""+qp.msgID,(qp.dup?"T":"F")};
				} else
				if (o instanceof OnlineClientKA) {
					OnlineClientKA ok = (OnlineClientKA)o;
					cols = new String[] {"OnlineClientKA",ok.clientID,""+ok.millisLeft()};
				} else
				if (o instanceof OfflineClient) {
					OfflineClient ok = (OfflineClient)o;
					cols = new String[] {"OfflineClient",ok.clientID,""+ok.millisLeft()};
				} else {
					cols = new String[] {o.getClass().getName()};
				}
				out = StringUtils.concat(out,StringUtils.tableRow(cols,widths));
			}
		}
		out = StringUtils.concat(out,StringUtils.tableEnd(widths));
		return out;
	}
}
