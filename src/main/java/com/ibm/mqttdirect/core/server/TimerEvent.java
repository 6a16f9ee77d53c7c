package com.ibm.mqttdirect.core.server;

import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;

/**
 * An internal TimerEvent.  This is used internally to manage expiry of
 * various timeouts such as keepalive, and for the TimeoutManager to store
 * information about the timeout to allow it to make decisions about when to
 * expire timeouts.
 */
class TimerEvent extends BaseEvent implements Comparable
{
  /**
   * The token passed in on the timerEvent API, this is passed back via
   * callback when the timer expires to allow the owner of the timer
   * event to identify the event to perform some action.
   */
  private Object completionToken = null;
  
  /**
   * The id identifying this timer event
   */
  public int timerID; 
  
  /** Time of next timer firing for this event */
  private long triggerTime = 0;
  
  /** Time of this timer firing */
  private long triggeredTime = 0;
  
  /** Period of event */
  private int period = -1;
  
  /**
   * @param destination
   * @param timeout
   * @param periodic
   * @param token
   * @param timerID
   */
  public TimerEvent(IProtocolHandler destination,
                    int timeout,
                    boolean periodic,
                    Object token,
                    int timerID)
  {
    this.destination = destination;
    this.triggerTime = System.currentTimeMillis()+timeout;
    if (periodic)
    {
      // A period of -1 marks a one-shot event, so a periodic timeout of -1 would make the event
      // look non-periodic.
      this.period = timeout;
    }
    this.completionToken = token;
    this.timerID = timerID;
  }
  
  public String toString()
  {
    // Shows the trigger time as seconds and milliseconds, e.g. 1234567 prints as "1234.567"; the
    // milliseconds part is not zero-padded, so 1000005 prints as "1000.5".
    return new StringBuffer()
      .append(triggerTime/1000)
      .append(".")
      .append(triggerTime % 1000).toString();
  }
  
  /**
   * @return Returns the completionToken.
   */
  public Object getCompletionToken()
  {
    return completionToken;
  }

  public int getPeriod()
  {
    return period;
  }
  
  public boolean isPeriodic()
  {
    return (period != -1);
  }
  
  public long getTriggerTime()
  {
    return triggerTime;
  }
  
  public void advanceToNextTriggerTime()
  {
    triggerTime += period;
    // If firing fell more than one period behind, missed firings are skipped and the event is
    // rescheduled one period from now rather than firing repeatedly to catch up.
    if ((triggerTime - System.currentTimeMillis()) < 0)
    {
      triggerTime = System.currentTimeMillis() + period;
    }
  }
  
  /**
   * Compare the trigger time of this event with the supplied event.
   * 
   * @return a negative integer, zero, or a positive integer as this 
   * TimerEvent is less than, equal to, or greater than the specified 
   * TimerEvent.
   */
  public int compareTo(Object that)
  {
    TimerEvent other = (TimerEvent) that;
    // Uses the sign of the difference rather than casting it to int, so large gaps cannot
    // overflow.
    long diff = this.getTriggerTime() - other.getTriggerTime();
    
    int res = -1;
    
    if (diff > 0)
    {
      res = 1;
    }
    else if (diff == 0)
    {
      // Equal trigger times are ordered by id so that distinct events never compare as equal in a
      // sorted collection.
      res = timerID - other.timerID;  // Use id to distinguish events
    }
    
    return res;
  }
  
  /**
   * @param object
   * @return boolean
   */
  public boolean equals(Object object)
  {
    // Throws ClassCastException for an argument that is not a TimerEvent; hashCode is not
    // overridden to match.
    TimerEvent other = (TimerEvent)object;
    return timerID == other.timerID;
  }
  
  /**
   * Fire the timer.
   * @throws MqttDirectException
   */
  public void perform()
    throws MqttDirectException
  {
    destination.handleTimeOut(triggeredTime, timerID, completionToken);
  }
  
  /**
   * Called to indicate that the TimerEvent has triggered 
   */
  public void triggered()
  {
    // Records the scheduled time before advanceToNextTriggerTime moves it, so that perform reports
    // the firing this call belongs to.
    this.triggeredTime = triggerTime;
    
  }
}
