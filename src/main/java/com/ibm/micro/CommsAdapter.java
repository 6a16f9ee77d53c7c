package com.ibm.micro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface representing a TCP/IP adapter for use in MicroBroker.
 *
 * This interface serves to overlay features like streaming and individual communication channels on top of whatever
 * native transports that are appropriate for the platform.
 */
public interface CommsAdapter {

    /**
     * Property value which controls the timeout period on a read from the adapter input stream.
     */
    public static final int SO_TIMEOUT = 1;

    /**
     * Returns an InputStream for reading which may have been modified for target platform, transport or security reasons.
     * @return An abstracted input stream
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns an OutputStream for writing which may have been modified for target platform, transport or security
     * reasons.
     *
     * @return An abstracted output stream
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * Close the adapter, stopping any attempt to pass data over the transport and freeing underlying system resources.
     */
    public void close() throws IOException;

    /**
     * Return a string containing information about the adapter.
     *
     * @return String Information from the underlying transport
     */
    public String getAdapterInfo();

    /**
     * Specify the value of a property which controls the behaviour of this adapter.
     *
     * @param property One of the properties of this interface
     * @param value The value to set for the specified property
     */
    public void setParameter(int property, int value) throws IOException;
}
