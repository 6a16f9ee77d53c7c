package com.ibm.mqttdirect.security.access;

import com.ibm.mqttdirect.security.authentication.IAccessRightExtractor;

import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Factory class to get instance of and configure an Access Controller.
 * 
 */
public class ClientAccessControllerFactory {

    private static final String DEFAULT_CALICOACCESS = "com.ibm.ip.security.user.authorisation.AccessControllerImpl";
    //The class name of the access controller to instantiate
    private static String CALICOACCESS = "com.ibm.ip.security.user.authorisation.AccessControllerImpl";

    private static IClientAccessController accessController = null;
    
    /** Set the class name of the {@link IClientAccessController} implementation
       to be instantiated by {@link #getInstance(Subject)}.
       @param c a non null String class name containing the properly configured class
  	 */
    public static synchronized void setClientAccessControllerClass(String c) {
    	CALICOACCESS = c;
    }

	public static synchronized IClientAccessController getInstance(Subject sub) {
        if (accessController == null ||
	    	       !accessController.getClass().getName().equals(CALICOACCESS)) {
	        try {
	        	Class c = Class.forName(CALICOACCESS);
				accessController = (IClientAccessController)c.newInstance();
	        } catch (Exception e) {
            	//use default
 	        	System.err.println("Could not instantiate " + CALICOACCESS +". Using default AC.");
	        }
        }
        
		IClientAccessController res = accessController;
    	
    	if (res == null) {
    		ClientAccessControllerJAAS acCtrl = new ClientAccessControllerJAAS(sub);
    		res = acCtrl;
    
    		Set p = sub.getPrincipals();
    		if ( p != null ) {
    			Iterator i = p.iterator();
    			while (i.hasNext()) {
    				IAccessRightExtractor ac = (IAccessRightExtractor)i.next();
    				acCtrl.addNewRights(ac.getQueueReadSet(),
    					       ac.getQueueWriteSet(),ac.getTopicReadSet(),ac.getTopicWriteSet());
    			}
    		}
    	}
		
    	return res;
	}
}
