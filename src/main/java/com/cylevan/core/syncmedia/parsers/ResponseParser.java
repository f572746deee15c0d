package com.cylevan.core.syncmedia.parsers;

/**
 * ResponseParser is an Abstract class which offers methods for parsing server response
 *
 */
public abstract class ResponseParser<T> {

    /**
     * Method containing logic to parse the response from the server
     *
     * @param responseString - String from the server
     * @return the parsed object, or null on failure
     */
    public abstract T parseResponse(String responseString);
}
