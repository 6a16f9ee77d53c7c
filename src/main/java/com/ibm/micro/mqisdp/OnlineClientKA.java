/*
 * Holds an online keepalive entry that ties a connected client to its expiry time. The entries are
 * ordered by that time. The expiry can be refreshed from the client, and equality likewise looks
 * only at the expiry.
 */
package com.ibm.micro.mqisdp;

import com.ibm.micro.storage.Comparator;

/*
 * Online keepalive entry of a connected client, ordered by expiry time.
 */

public class OnlineClientKA implements Comparator {
  public String clientID = null; 
  public OnlineClient myClient = null;
  
  private int keepAlivePeriod = 0;
  private long Expires = 0;

  public OnlineClientKA()
  {    
  }
  
  public OnlineClientKA(OnlineClient myClient, int keepalive)
  {
    this.clientID = myClient.getClientID();
    this.keepAlivePeriod = keepalive;
    // For example, a 60-second period gives an expiry 60000 ms after construction.
    Expires = System.currentTimeMillis() + (keepalive * 1000);
    this.myClient = myClient;
  }
    
  public void fix()
  {
    Expires++;
  }
  
  public boolean expired()
  {
    return System.currentTimeMillis() >= Expires;
  }
  
  /**
   * This replaces the computed expiry with the client's current one, so activity seen by the
   * client moves this entry later.
   */
  public void updateExpiry()
  {
    Expires = myClient.getExpiry();
  }
  
  public int millisLeft()
  {
    // This is negative once the entry has passed its expiry.
    return (int) (Expires - System.currentTimeMillis());
  }
  
  public int kaSeconds()
  {
    return keepAlivePeriod;
  }
  
  public boolean equals(Object o)
  {
    OnlineClientKA oc = (OnlineClientKA) o;
    
    return (oc.Expires == Expires); 
  }
  
  public int compare(Object o1, Object o2)
  {
    OnlineClientKA oc1 = (OnlineClientKA) o1;
    OnlineClientKA oc2 = (OnlineClientKA) o2;
    
    // The sign of the expiry difference gives the order: an earlier expiry sorts first, and an
    // equal expiry returns 0.
    return (int) (oc1.Expires - oc2.Expires);
  }

}
