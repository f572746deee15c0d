package com.welrotec.cnslibrary.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Response Object which wraps received data and error information from server
 * when a HTTP request gets completed
 * 
 * 
 */

public class Response
{
    private int mResponseCode;
    private byte[] mResponseData;
    private Map<String, List<String>> mResponseHeaders = new HashMap<String, List<String>>();

    /**
     * @return Returns HTTP response code
     */
    public int getResponseCode()
    {
        return mResponseCode;
    }

    /**
     * Sets HTTP response code
     * 
     * @param responseCode
     */
	public void setResponseCode(int responseCode)
	{
		this.mResponseCode = responseCode;
	}
	
	public String getResponseBody()
	{
	    // Decodes with the platform default charset. Returns null while no data is set, as after a
	    // failed read.
	    if(mResponseData != null)
	        return new String(mResponseData);
	    
	    return null;
	}

    /**
     * @return Return received data(byte)
     */
    public byte[] getResponseData()
    {
        return mResponseData;
    }
    
    // TODO: we should not be passing byte arrays around but streams
    // We should be using the stream to read and process as someone is sending it to us.
    /**
     * Sets the data which was received from server
     * 
     * @param responseData
     */
    public void setResponseData(byte[] responseData)
    {
        // Copies the array, and a null argument throws NullPointerException. getResponseData
        // returns the stored copy itself.
        this.mResponseData = responseData.clone();
    }

    /**
     * Method which will add received response header key and value to
     * {@link Map}
     * 
     * @param headerFieldEntry {@link Map.Entry<String, List<String>>}
     */
	public void addMultiResponseHeader(Map.Entry<String, List<String>> headerFieldEntry)
	{
	    String headerKey = headerFieldEntry.getKey();
	    if(headerKey != null) {
            // Keys are lowercased, so names differing only in case collapse and the later list
            // wins.
            mResponseHeaders.put(headerKey.toLowerCase(), headerFieldEntry.getValue());
        }
	}

	/**
	 * Returns List of the values available for mentioned headerKey.
	 * 
	 * @param headerKey
	 * @return List<String> For example, Location -> These Locations would have values in List object.
	 */
	public List<String> getMultiResponseHeaders(String headerKey)
	{
		// The lookup is case-sensitive against lowercased keys, so pass "location", not
		// "Location". Returns null for an absent header.
		return mResponseHeaders.get(headerKey);
	}

	/**
	 * All of the response header values will be available in this Map.
	 * 
	 * @return
	 */
	public Map<String, List<String>> getMultiResponseHeaders()
	{
		return mResponseHeaders;
	}
}
