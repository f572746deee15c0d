/*
 * Contract for Base64 decoding, Base64 encoding of a byte range, and MD5 of text.
 */
package com.cylevan.core.syncml.handler;

public interface CryptoHandler {

    public byte[] base64decode(String data);

    public String base64encode(byte[] base64, int b64Start, int b64Length);

    public byte[] md5encode(String txt);
}
