package com.ibm.micro;

import com.ibm.micro.mqisdp.OnlineClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the CommsAdapter for local aka - in VM communications.
 * Uses Pipes to write directly to the desired endpoint  
 * 
 */
public class LocalAdapter implements CommsAdapter {

	// Input StreamAdapter to the endpoint 
	private PipedInputStream brokerInput = null;
	// Input StreamAdapter for the client (which is a local)
	private PipedInputStream clientInput = null;
	
	// OutputStream Adapter to send mesages to the endpoint
	private PipedOutputStream brokerOutput = null;	
	//OutputStream Adapter to sendmessages to the client ( who is a local)s 
	private PipedOutputStream clientOutput = null;

	
	/**
	 *    Constructor 
	 */
	public LocalAdapter() throws IOException {
		// The two pipes cross over, so bytes written by either side surface on the other side's
		// input. The broker reads brokerInput and writes brokerOutput, while the client reads
		// clientInput and writes clientOutput.
		brokerInput = new PipedInputStream();
		clientInput = new PipedInputStream();
		
		// The out put stream where the messages for the endpoint will
		// be written to writes to what the would be the client input
	    brokerOutput=new PipedOutputStream(clientInput);
	    // The out put stream where the messages of the client will
	    // be written to writes to the broker input
	    clientOutput= new PipedOutputStream(brokerInput);
	    
	    
	}
	
	/**
	 * Only brokerInput gets the client handler, and only connect calls this, when the listener has
	 * no separate thread. Without it, incoming client data has no handler attached on the broker
	 * side.
	 */
	protected void setClientHandler(OnlineClient theClientHandler){
	    brokerInput.setClientHandler( theClientHandler );
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.CommsAdapter#close()
	 */
	public void close() throws IOException {
		// nothing to do
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.CommsAdapter#getAdapterInfo()
	 */
	public String getAdapterInfo() {
		return "LocalAdapter";
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.CommsAdapter#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		// This is the broker's side. It receives what the client writes to getClientOutputStream.
		return brokerInput;
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.CommsAdapter#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		// This is the broker's side. Whatever is written here is read back from
		// getClientInputStream.
		return brokerOutput;
	}

	/**
	 * Client side to get an InputStream to read from the broker
	 * @return java.io.InputStream 
	 */
	public InputStream getClientInputStream() throws IOException {
		// This is the client's side, fed by the broker's getOutputStream.
		return clientInput;
	}

	/**
	 * Client side to get an OutputStream to write to the broker
	 * @return java.io.OutputStream 
	 */
	public OutputStream getClientOutputStream() throws IOException {		
		// This is the client's side. Writes here arrive on the broker's getInputStream.
		return clientOutput;
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.CommsAdapter#setParameter(int, int)
	 */
	public void setParameter(int property, int value)
			throws IOException {
		// nothing to do
	}

}
