package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerNotConnectedException;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;

/**
 * This is the AdminHandler Implementation for this MicroWebSphere broker.
 */
public class BrokerAdminHandler 
  extends AdminHandler 
{
  private AdminProvider admin = null;
  
  /**
   * Sets the reference to the Admin component
   * @param impl The Admin component for this broker.
   */
  public void setAdminComponent(AdminComponent impl)
  {
    // The cast requires the component passed in to be an AdminProvider; any other AdminComponent
    // throws ClassCastException.
    admin = (AdminProvider)impl;
  }
  
  /** This method handles the low level actions defined in the
   * IAdminHandler interface.
   * 
   * @param request The request to process.
   * @param response Used to return the response to the caller. Must be
   * set up by the caller in order for the handler to modify it.
   * @throws AdminException
   */
  protected void internalProcessRequest(AdminRequest request, AdminResponse response)
    throws AdminException
  {
    // If there is no admin component then the broker is not available for requests.
    // Reply back to the client saying this.
    if (admin == null)
    {
      throw new BrokerNotConnectedException("Broker not running");
    }
    else
    {
      // Get the admin component o process this request.
      AdminResponse tempResponse = 
        admin.handleAdminRequest(request);

      // Write the bytes to the relevant response object.
      response.restore(tempResponse.toByteArray());
    }
  }

}
