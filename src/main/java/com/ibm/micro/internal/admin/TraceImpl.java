/*
 * Sends trace requests through an AdminHandler, each built from three byte codes. The methods read
 * or set the trace level under the TraceLevel key, send a bare request with no properties in
 * performFFDC, or fetch the trace bytes and save them to a new file. No state is kept besides the
 * handler.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Trace;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.ByteAdminProperty;

import java.io.File;
import java.io.FileOutputStream;

public class TraceImpl implements Trace
{
    private AdminHandler handler = null;
    
    public TraceImpl(AdminHandler handler)
    {
        this.setAdminHandler(handler);
    }
    
    protected void setAdminHandler(AdminHandler handler) 
    {
        this.handler = handler;
    }   

    public String getTraceToFile(String directory) throws AdminException
    {
    	String theDirectory = ".";
    	
        AdminRequest req = 
            new AdminRequest(
                    (byte) 1, 
                    (byte) 0, 
                    (byte) 3);        
        
        // The trace is fetched before the directory is checked, and failures here propagate
        // unwrapped because they happen outside the try block.
        AdminResponse response = this.handler.processAdminRequest(req);
        byte[] trace = response.getByteArrayProperty("TraceInfo");
        
        if (directory != null)
        {
        	theDirectory = directory;
        }
        
		try
		{
			File dir = new File(theDirectory);
			String path = dir.getAbsolutePath();			
			// A null directory falls back to the working directory, and the file name carries the
			// current time, as in Trace_<millis>.trc, under the directory's absolute path.
			String fileName = path + File.separator + "Trace_" + System.currentTimeMillis() + ".trc";
			File trcFile = new File(fileName);
			FileOutputStream fos = new FileOutputStream(trcFile);
			boolean written = false;
			try
			{
				fos.write(trace);
				written = true;
			}
			finally
			{
				// The stream is closed first, and only then is a half-written file deleted.
				fos.close();
				if (!written)
				{
					trcFile.delete();
				}
			}
			return fileName;
		}
		catch(Exception e)
		{
			// Any file error, including one raised while opening the stream, is wrapped in an
			// AdminException.
			throw new AdminException("Error writing trace to file", e);
		}
    }

	public void performFFDC() throws AdminException 
	{        
        AdminRequest req = 
            new AdminRequest(
                    (byte) 1, 
                    (byte) 0, 
                    (byte) 4);        
        
        handler.processAdminRequest(req);    
	}
    
    public void setTraceLevel(byte traceLevel) throws AdminException  
    {
        AdminRequest req = 
            new AdminRequest(
                    (byte) 1, 
                    (byte) 1, 
                    (byte) 2);        
        // This request differs from getTraceLevel's in its second code and in carrying the new
        // level.
        req.addProperty(new ByteAdminProperty("TraceLevel",traceLevel));    
        this.handler.processAdminRequest(req);    
    }   

    public byte getTraceLevel() throws AdminException  
    {
        AdminRequest req = 
            new AdminRequest(
                    (byte) 1, 
                    (byte) 0, 
                    (byte) 2);        
        AdminResponse response = this.handler.processAdminRequest(req);    
        return response.getByteProperty("TraceLevel");
    }   
    
  
}
