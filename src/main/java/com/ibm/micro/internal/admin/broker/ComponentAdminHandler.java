package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.ws.objectManager.Transaction;

/**
 * Externally visible interface. This is the interface that all of the broker
 * components who need to handle administrator commands implement. They can
 * register an instance with the broker's <i>AdminComponent</i> provider and this
 * will delegate admin requests it receives to the correct handler.
 */
public interface ComponentAdminHandler
{
  /**
   * Handle the passed AdminRequest and return a response.
   * 
   * @param transaction
   *          the transaction with which the response should be tagged.
   * @param request
   *          the encoded request that represents the action that is going to be taken
   * @return An appropriate AdminResponse object.
   */
  AdminResponse handleAdminRequest(Transaction transaction, AdminRequest request);

  /**
   * Returns the component id that this handler handles
   *   
   * @return the component id.
   */
  byte getComponentId();

}
