package com.ibm.micro.internal.admin.shared;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.AuthorizationException;
import com.ibm.micro.admin.DuplicateResourceException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.ResourceInUseException;
import com.ibm.micro.admin.ResourceNotFoundException;

/**
 * Superclass of the internal classes used to handle administration actions for brokers. Subclasses of 
 * {@link AdminHandler} provide methods for sending commands to a broker. 
 */
public abstract class AdminHandler {
	/**
	 * Processes the supplied {@link AdminRequest} by sending it to the Broker, waits for 
	 * a response, and populates the supplied {@link AdminResponse} from the response 
	 * received from the Broker.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.AdminRequest
	 * @see com.ibm.micro.internal.admin.shared.AdminResponse
	 * 
	 * @param request {@link AdminRequest} containing the request to send
	 * @return Response returns the populated {@link AdminResponse}
	 * @exception AdminException
	 */
	public AdminResponse processAdminRequest(AdminRequest request) throws AdminException {
		AdminResponse response = new AdminResponse();
		
		internalProcessRequest(request, response);
		
		checkResponseOK(response);
		
		return response;
	}
	
	/**
	 * Sends the supplied {@link AdminRequest} to the Broker without waiting 
	 * for a response.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.AdminRequest
	 * 
	 * @param request The {@link AdminRequest} containing the request to send
	 * @exception AdminException
	 */
	public void sendAdminRequest(AdminRequest request) throws AdminException {
		internalProcessRequest(request,null);
	}
	
	/**
	 * Helper method for use by all subclasses, analyses the return code from the 
	 * command as returned in the response and throws the appropriate 
	 * exception if the command was not successful.
	 * <p>
	 * The reason code of the response selects the type of exception thrown; 
	 * unknown reason codes cause a plain {@link AdminException}.
	 * 
	 * @param response the response to check
	 * @throws AdminException if the command was not successful
	 */
	public void checkResponseOK (AdminResponse response) throws AdminException
	{
		if (response.getReturnCode() != 0)
		{
			String errMessage = response.getStringProperty("ErrorMessage");
			int reason = response.getReason() ;
			if (errMessage == null) {
				errMessage = new StringBuffer().append("Admin method failed (internal reason =").append(reason).append(")").toString() ;
			}
			switch (reason)
			{
			case 4:
				throw new ResourceNotFoundException(errMessage);
				
			case 5:
				throw new ResourceInUseException(errMessage);

			case 6:
				throw new InvalidParameterException(errMessage);

			case 7:
				throw new AuthorizationException(errMessage);

			case 8:
				throw new DuplicateResourceException(errMessage);

			default:
				throw new AdminException(errMessage);
			}
		}
	}
	
	/**
	 * Processes the supplied {@link AdminRequest}, asks for a reply if there is a non null AdminResponse 
	 * and stuffs the reply into the response parameter that becomes populated
	 * if no response, or a null AdminResponse, is supplied, the request is simply sent to the broker to action.
	 * 
	 * @param request {@link AdminRequest} object with the target parameters for the task
	 * @param response {@link AdminResponse} object with the result from the broker
	 * @exception AdminException
	 */
	protected abstract void internalProcessRequest(AdminRequest request, AdminResponse response) throws AdminException;
}
