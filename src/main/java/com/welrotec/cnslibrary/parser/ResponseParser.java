package com.welrotec.cnslibrary.parser;

/**
 * This class provides methodology to parse the response string received from server and converts it as a specific response object for further use
 */
public abstract class ResponseParser<T> {

    /**
     * To Get response object created from response string received from server
     *
     * @param responseString the response string received from server
     * @return the response object created from response string received from server
     */
    public abstract T parseResponse(String responseString);
}
