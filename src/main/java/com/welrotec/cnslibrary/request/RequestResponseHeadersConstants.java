/*
 * Holds shared constants for building HTTP requests and handling responses: header names,
 * String.format templates for header values, method names, status codes, copy modes and size
 * limits. The class has no state, and other code reads the fields directly.
 */
package com.welrotec.cnslibrary.request;

/**
 * An extensive collection of all the HTTP Request and response headers(i.e Method type, header names value, errorCodes)
 * used; using the constant makes it easier to modify values when there's a change in API requirement from server
 */

public final class RequestResponseHeadersConstants
{
    
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private RequestResponseHeadersConstants(){
    }
    

    public static final String HEADER_LOCATION = "Location";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String HEADER_CONTENT_RANGE = "Content-Range";
    
    /**
     * This is a positional format template; formatting it with 0, 1023 and 4096 gives
     * "0-1023/4096".
     */
    public static final String HEADER_CONTENT_RANGE_VALUE = "%1$s-%2$s/%3$s";

    /**
     * Formatting with 2048 gives "bytes=2048-", a range with no end offset.
     */
    public static final String HEADER_RANGE_VALUE = "bytes=%1$s-";
    
    public static final String HEADER_RANGE = "Range";

    public static final String HEADER_LAST_MODIFIED = "Last-Modified";

    public static final String HEADER_UNMODIFIED_SINCE = "If-Unmodified-Since";

    public static final String HEADER_USER_AGENT = "User-Agent";

    public static final String HEADER_USER_AGENT_VALUE = "Welrotec CloudConvergenceClient 1.0 / Android %1$s";

    public static final String HEADER_X_PART = "X-Part";
    
    /**
     * Formatting with 3 and 10 gives "3/10".
     */
    public static final String HEADER_X_PART_VALUE = "%1$s/%2$s";
    
    public static final String HEADER_COOKIE = "Cookie";

    public static final String CONTENT_TYPE_JSON = "application/json";

    public static final String STORAGE_FILENAME = "x-storage-filename";

    public static final String CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    
    public static final String ACCEPT_KEY = "Accept";
    
    public static final String ACCEPT_VALUE = "*/*";

    /**
     * It is already lowercase, so it matches the keys Response stores, because
     * addMultiResponseHeader lowercases every header name.
     */
    public static final String COOKIE_FORMAT = "set-cookie";
    
    /**
     * 51 * 1024 = 52224 bytes.
     */
    public static final long MIN_CONTENT_LENGTH = 51 * 1024;

    /**
     * 1024 * 1024 * 1024 = 1073741824 is computed in int arithmetic, and it fits below the int
     * maximum before widening to long.
     */
    public static final long MAX_CONTENT_LENGTH = 1024 * 1024 * 1024;
    
    public static final String MMOGSESSIONID = "MMOGSESSION";
    
    public static final String JSESSIONID = "JSESSIONID";

    public static final String PUT = "PUT";

    public static final String GET = "GET";

    public static final String POST = "POST";

    public static final String DELETE = "DELETE";

    public static final String HEAD = "HEAD";
    
    /**
     * This is an index into the value list that Response returns for a header; Response keys are
     * lowercase, so HEADER_LOCATION must be lowercased before lookup.
     */
    public static final int LOCATION_IN_HEADERS_VALUE_LIST = 0;
    
    public static final int COPYMODE_NAME_CHANGED = 1;

    public static final int COPYMODE_DONT_CREATE = 2;

    public static final int COPYMODE_OVERWRITE = 3;
    
    public static final int OK = 200;

    public static final int CREATED = 201;

    public static final int NO_CONTENT = 204;
    
    public static final int PARTIAL_CONTENT = 206;

    /**
     * HttpHandler turns off redirect following, so codes such as 302 and 308 reach the caller as
     * response codes.
     */
    public static final int MOVED_TEMPORARILY = 302;

    public static final int RESUME_INCOMPLETE = 308;

    public static final int FORBIDDEN = 403;

    public static final int NOT_FOUND = 404;

    public static final int PRE_CONDITION_FAILED = 412;
    
    public static final int INSUFFICIENT_STORAGE = 507;
    
    public static final int SERVICE_UNAVAILABLE = 503;

    public static final int INTERNAL_SERVER_ERROR = 500;

	public static final String SAMLRESPONSE_KEY = "SAMLResponse";
	
	public static final String RELAYSTATE_KEY = "RelayState";
	public static final String RELAYSTATE_VALUE = "https://files.example/api/2/files/filter?picture=true";
}
