package com.welrotec.cnslibrary.request;

import java.util.Map;

/**
 * A Object which holds HTTP request information, which are URL, HEADER,
 * METHOD_TYPE - GET/ POST/ PUT, POST_DATA to send request to server using
 * HttpURLConnection
 * 
 * 
 */

public class Request
{

    /**
     * A null method type keeps the HttpURLConnection default. A null URL makes HttpHandler return
     * no connection for that attempt.
     */
    private String mMethodType;
    private String mUrl;
    /**
     * Stored and returned by reference, not copied. Each entry becomes one request property.
     */
    private Map<String, String> mHeaders;
    private byte[] mPostData;
    private RequestType mRequestType;

    /**
     * Returns HTTP request method, GET/POST/PUT
     */
    public String getMethodType()
    {
        return mMethodType;
    }

    /**
     * Sets HTTP request method type
     * 
     * @param methodType
     */
    public void setMethodType(String methodType)
    {
        this.mMethodType = methodType;
    }

    /**
     * @return Returns HTTP request Url
     */
    public String getUrl()
    {
        return mUrl;
    }

    /**
     * Sets HTTP request Url
     * 
     * @param url
     */
    public void setUrl(String url)
    {
        this.mUrl = url;
    }

    /**
     * @return Returns the key,value pair of all HTTP request headers which is set to HttpURLConnection before
     * sending the request
     */
    public Map<String, String> getHeaders()
    {
        return mHeaders;
    }

    /**
     * Sets the key,value pair of all HTTP request headers
     * 
     * @param headers
     */
    public void setHeaders(Map<String, String> headers)
    {
        this.mHeaders = headers;
    }

    /**
     * @return Returns the post data that was set for this request
     */
    public byte[] getPostData()
    {
        return mPostData;
    }

    /**
     * Sets the post data for this request
     * 
     * @param postData
     */
    public void setPostData(byte[] postData)
    {
        // The array is copied, so later changes by the caller do not reach the request. A null
        // argument throws NullPointerException, so post data cannot be cleared once set. Any
        // non-null body, even an empty one, turns on output.
        this.mPostData = postData.clone();
    }

    /**
     * Returns request type for this request
     */
    public RequestType getRequestType()
    {
        return mRequestType;
    }
    
    /**
     * Sets request type for this request
     * 
     * @param requestType
     */

    public void setRequestType(RequestType requestType)
    {
        this.mRequestType = requestType;
    }

}
