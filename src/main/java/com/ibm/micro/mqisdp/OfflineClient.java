/*
 * Holds an offline keepalive entry: a client ID and the absolute time at which it expires. Entries
 * are compared and equated only by expiry time.
 */
package com.ibm.micro.mqisdp;

import com.ibm.micro.storage.Comparator;

/*
 * Offline keepalive entry of a client, ordered by expiry time.
 */

public class OfflineClient implements Comparator {
  public String clientID = null; 
  private int KeepAlivePeriod = 0;
  private long Expires = 0;

  public OfflineClient()
  {    
  }
  
  public OfflineClient(String clientID, int keepalive)
  {
    this.clientID = clientID;
    this.KeepAlivePeriod = keepalive;
    // The product is computed as a long, so a 30-second period expires 30000 ms from now.
    Expires = System.currentTimeMillis() + (keepalive * 1000L);
  }
  
  
  /**
   * Because equals and compare look only at Expires, moving it on by one millisecond makes this
   * entry differ from one with the same expiry.
   */
  public void fix()
  {
    Expires++;
  }
  
  public boolean expired()
  {
    return System.currentTimeMillis() >= Expires;
  }
  
  public int millisLeft()
  {
    // This is negative once the entry has expired, and is capped at Integer.MAX_VALUE for very
    // long periods.
    return (int) Math.min(Expires - System.currentTimeMillis(), Integer.MAX_VALUE);
  }
  
  public int kaSeconds()
  {
    return KeepAlivePeriod;
  }
  
  public boolean equals(Object o)
  {
    OfflineClient oc = (OfflineClient) o;
    
    return (oc.Expires == Expires); 
  }
  
  public int compare(Object o1, Object o2)
  {
    OfflineClient oc1 = (OfflineClient) o1;
    OfflineClient oc2 = (OfflineClient) o2;
    
    return (oc1.Expires < oc2.Expires) ? -1 : ((oc1.Expires == oc2.Expires) ? 0 : 1);
  }

}
