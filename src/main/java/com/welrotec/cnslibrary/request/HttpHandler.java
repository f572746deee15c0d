package com.welrotec.cnslibrary.request;

import com.welrotec.cnslibrary.MediaSyncListener;
import com.welrotec.cnslibrary.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The default HTTP client used by the SDK to connect to the Welrotec Cloud server using the UrlConnection
 * 
 */

public class HttpHandler
{

    /**
     * Pause between failed attempts: 10000 ms. With retryCount 3 and every attempt failing, two
     * pauses follow, 20 s in all.
     */
    private static final int SLEEP_TIME = 10000;

    /**
     * In milliseconds: 60 s to connect and, separately, 60 s for each blocking read.
     */
    private static final int CONNECTION_TIMEOUT = 60000;

    private static final int READ_TIMEOUT = 60000;

    private static final int BUFFER_SIZE = 1024;
    
    private boolean isCancelled = false;
    
    private MediaSyncListener mListener;
    
    public void setListener(MediaSyncListener listener)
    {
        mListener = listener;
    }

    /**
     * Method to execute the HttpRequest using {@link HttpURLConnection}. This method will log the debug information
     * about the request,response and exceptions if any occures during the communication
     * 
     * @param requestHandler - {@link Request}
     * @param retryCount total retry count if any failure during interaction between devices and server.
     * @return {@link Response}
     */
    public Response executeRequest(Request requestHandler, int retryCount)
    {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        Response responseHandler = null;
        // retryCount counts all attempts, not extra ones. It drops before each try, and the loop
        // runs while it stays above 0. So 3 gives up to three attempts, and 0 or less still gives
        // one.
        int attempt_count = 1;

        Log.debug("Retry Count for this request is: " + retryCount);

        // over here we are trying to resend request if any failure occurs or if any data read fails
        do
        {
            Log.debug("Attempt to connect no:" + attempt_count);
            retryCount--;
            attempt_count++;
            // Errors in openConnection are swallowed, so it may return null. A null connection
            // then fails at getResponseCode and counts as a failed attempt. Any body is sent again
            // on each attempt.
            httpURLConnection = openConnection(requestHandler);

            try
            {
                // A new Response per attempt. When all attempts fail, the last one is returned,
                // with code 0 if no status was read and with null data.
                responseHandler = new Response();
                int responseCode = httpURLConnection.getResponseCode();
                responseHandler.setResponseCode(responseCode);

                Log.debug("RESPONSE:");
                Log.debug("RESPONSE CODE: " + responseCode);

                setResponseHeaders(httpURLConnection, responseHandler);

                // HttpURLConnection throws here for status 400 and above. Error replies are
                // therefore retried like network failures and end with a code and headers but no
                // body.
                inputStream = httpURLConnection.getInputStream();
                // A timeout partway through the body fails this attempt, like a network failure, with
                // code 0 and no data.
                byteArrayOutputStream = writeToBuffer(inputStream);
                if (byteArrayOutputStream == null)
                {
                    responseHandler = new Response();
                    throw new IOException("Failed while reading response body");
                }
                responseHandler.setResponseData(byteArrayOutputStream.toByteArray());
                
                byteArrayOutputStream.flush();
                
                dataExchanged(byteArrayOutputStream.toByteArray());

                // Read response success
                return responseHandler;
            }
            catch (IOException e)
            {
                Log.debug("Failed while reading inputStream=" + e + " " + e.getMessage());
                e.printStackTrace();
                // Read response failed

                makeThreadSleepIfRequired(retryCount);
            }
            catch (Exception e)
            {
                // Read response failed
                Log.debug("Exception occured during reading Response data=" + e + " " + e.getMessage());
                e.printStackTrace();

                makeThreadSleepIfRequired(retryCount);
            }
            finally
            {
                try
                {
                    if (byteArrayOutputStream != null)
                    {
                        byteArrayOutputStream.close();
                    }

                    if (inputStream != null)
                    {
                        inputStream.close();
                    }

                    if (httpURLConnection != null)
                    {
                        InputStream errorStream = httpURLConnection.getErrorStream();
                        if (errorStream != null)
                        {
                            errorStream.close();
                        }
                        httpURLConnection.disconnect();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
        }
        while (retryCount > 0 && !isCancelled() && !Thread.currentThread().isInterrupted());

        // Cancellation is checked only between attempts, not during a blocking read or a pause
        // already begun.
        return responseHandler;
    }

    /**
     * Method to make the thread to sleep for 10 sec
     * 
     * @param retryCount
     */
    private void makeThreadSleepIfRequired(int retryCount)
    {
        // retryCount is already decremented here, so no pause follows the last attempt. An
        // interrupt ends the pause early and no further attempt is made.
        if (retryCount > 0 && !isCancelled())
        {
            try
            {
                Thread.sleep(SLEEP_TIME);

            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Method to set all the response header {@link Map} to {@link Response}
     * 
     * @param httpURLConnection - {@link HttpURLConnection}
     * @param responseHandler - {@link Response}
     */
    private void setResponseHeaders(HttpURLConnection httpURLConnection, Response responseHandler)
    {
        // The status line comes under a null key, and addMultiResponseHeader drops it.
        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        Set<Map.Entry<String, List<String>>> fieldEntrySet = headerFields.entrySet();
        for (Map.Entry<String, List<String>> headerFieldEntry : fieldEntrySet)
        {
            responseHandler.addMultiResponseHeader(headerFieldEntry);
        }
    }

    /**
     * Method to write InputStream data to ByteArrayOutputStream
     * 
     * @param inputStream - {@link InputStream}
     * @return {@link ByteArrayOutputStream}
     */
    private ByteArrayOutputStream writeToBuffer(InputStream inputStream)
    {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
            {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

        }
        catch (Exception e)
        {
            Log.debug("Socket time-out while reading response input stream");
            e.printStackTrace();
            byteArrayOutputStream = null;
        }
        return byteArrayOutputStream;
    }

    /**
     * The method to open the HttpURLConnection connection to send request to server
     * 
     * @param requestHandler - {@link Request}
     * @return {@link HttpURLConnection}
     */
    private HttpURLConnection openConnection(Request requestHandler)
    {

        HttpURLConnection httpURLConnection = null;
        URL url = null;
        OutputStream outputStream = null;

        try
        {
            // A null URL leads to a NullPointerException on url below. The generic handler catches
            // it, so null is returned.
            if (requestHandler.getUrl() != null)
            {
                url = new URL(requestHandler.getUrl());
            }

            httpURLConnection = (HttpURLConnection) url.openConnection();

            if (requestHandler.getMethodType() != null)
            {
                httpURLConnection.setRequestMethod(requestHandler.getMethodType());
            }

            if (httpURLConnection != null)
            {
                // Set the connection Time Out as 60 sec and Read Timeout as 60 sec
                httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                httpURLConnection.setReadTimeout(READ_TIMEOUT);
                // Redirects reach the caller as they are, so a 302 keeps its Location header
                // instead of being followed.
                httpURLConnection.setInstanceFollowRedirects(false);
            }

            Log.debug("SENDING REQUEST: ");
            Log.debug(requestHandler.getMethodType() + " " + requestHandler.getUrl());

            // Headers must be set before getOutputStream, which connects. Setting them afterwards
            // throws.
            setRequestProperties(httpURLConnection, requestHandler);

            if (requestHandler.getPostData() != null)
            {
                httpURLConnection.setDoOutput(true);
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(requestHandler.getPostData());
                
                dataExchanged(requestHandler.getPostData());
            }
        }
        catch (MalformedURLException e)
        {
            Log.debug("Failed while creating URL=" + e + " " + e.getMessage());
            e.printStackTrace();

        }
        catch (IOException e)
        {
            Log.debug("Failed while making HttpURLConnection=" + e + " " + e.getMessage());
            e.printStackTrace();

        }
        catch (Exception e)
        {
            Log.debug("Request Failed " + e + " " + e.getMessage());
            e.printStackTrace();

        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();

                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
        }

        return httpURLConnection;
    }

    /**
     *Method that is used to set request header information into the {@link HttpURLConnection}
     * 
     * @param httpURLConnection - {@link HttpURLConnection}
     * @param requestHandler - {@link Request}
     */
    private void setRequestProperties(HttpURLConnection httpURLConnection, Request requestHandler)
    {
        Map<String, String> headers = requestHandler.getHeaders();
        if (headers != null)
        {
            Set<Map.Entry<String, String>> headerEntrySet = headers.entrySet();
            for (Map.Entry<String, String> headerEntry : headerEntrySet)
            {
                String headerKey = headerEntry.getKey();
                String headerValue = headerEntry.getValue();

                Log.debug(headerKey + ": " + headerValue);

                httpURLConnection.setRequestProperty(headerKey, headerValue);
            }
        }

    }
    
    private void dataExchanged(byte[] byteArray)
    {
        if(mListener != null)
        {
            mListener.dataExchanged(byteArray.length, false);
        }
    }
    
    /**
     * The flag stays set for later calls until resetCancelFlag is called. Each of those calls then
     * makes exactly one attempt.
     */
    public synchronized void cancel()
    {
        isCancelled = true;
    }
    
    public synchronized boolean isCancelled()
    {
        return isCancelled;
    }
    
    public synchronized void resetCancelFlag()
    {
        isCancelled = false;
    }
}
