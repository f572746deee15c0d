package com.cylevan.core.syncmedia;

import android.content.Context;
import android.os.Build;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.pcb.democenter.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * EndPCBSession class has code for ending pcb session. OSP Call is made in this class.
 *
 */
public class EndPCBSession extends BaseCnsEndpoint {

    /**
     * Appended to the base URL, so a base of "/svc" gives "/svc/end_session.osp". A trailing slash
     * on the base would produce a double slash.
     */
    private static final String LOGOUT_PCB_URL = "/end_session.osp";

    private final static String SID_KEY = "SID";
    private final static String paramNameValueSeparator = "=";

    public EndPCBSession(Context context, String baseRequestURL) {
        super(context, baseRequestURL);
    }

    /**
     * Sends the end session request for the given session id
     *
     * @param sID session id
     * @return Server Response
     */
    public Response execute(final String sID) {
        Request request =  createPCBEndSessionRequest(sID);
        Log.debug("Logout with PCB request sent");
        // The response is returned as is, with no status check or parsing.
        return processRequest(request, true);
    }

    /**
     * Creates the PCB Request URL and puts into the request
     *
     * @param sID session id
     * @return Postdata Request Object Containing the pcb url and the post data
     */
    private Request createPCBEndSessionRequest(final String sID){
        Request request = new Request();
        Map<String, String> requestHeaders = new HashMap<String, String>();
        request.setUrl(mBaseRequestURL + LOGOUT_PCB_URL);
        request.setMethodType("POST");
        StringBuffer postData = new StringBuffer();
        // The body is a single form field. For example, sID "abc" gives "SID=abc". A null sID is
        // appended as the text "null".
        postData.append(SID_KEY).append(paramNameValueSeparator).append(sID);
        // Encoded with the platform default charset, which is UTF-8 on Android.
        request.setPostData(postData.toString().getBytes());
        requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        String osVersion = Build.VERSION.RELEASE;
        // The OS release string fills %1$s. For example, release "13" ends the header with "/
        // Android 13".
        String userAgent = String.format("Welrotec CloudConvergenceClient 1.0 / Android %1$s", osVersion);
        requestHeaders.put("User-Agent", userAgent);
        request.setHeaders(requestHeaders);

        return request;
    }

    /**
     * This endpoint builds and sends its request in execute, so these base-class hooks just return
     * null.
     */
    @Override
    protected Request createEndPointRequest(RequestType currentRequestType) {
        return null;
    }

    @Override
    protected RequestType handleResponse(Response resp,
                                         RequestType currentRequestType) {
        return null;
    }


}
