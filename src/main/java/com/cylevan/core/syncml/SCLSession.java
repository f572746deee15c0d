/*
 * Drives the client side of a SyncML session for a subclass that implements performSync. The
 * constructor derives limits, URL and session ID from the selected profile and RConf, and the
 * setters must supply the HTTP, crypto, environment, file and database handlers before any
 * exchange. initialize sends credentials, device info and alerts, retrying on an MD5 challenge;
 * sendData then spreads each engine's changes over size-limited messages, and receiveData applies
 * server changes until a reply carries token 18. Each round builds a new m_OutParser tree, posts
 * it through HTTP_PostAsyncEx and parses the reply into m_Parser for the next round; failures set
 * a ScreenSync status and the shared abort flag.
 */
package com.cylevan.core.syncml;

import android.content.Context;
import android.os.Build;

import com.welrotec.pcb.democenter.ScreenSync;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBRuntimeException;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.datatypes.CharArrayHolder;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.mobile.datatypes.StringHolder;
import com.cylevan.core.mobile.datatypes.VectorHolder;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SCLEngineHolder;
import com.cylevan.core.syncml.datatypes.SCLItem;
import com.cylevan.core.syncml.datatypes.SCLMapItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.CryptoHandler;
import com.cylevan.core.syncml.handler.CustoUpdateHandler;
import com.cylevan.core.syncml.handler.DBHandler;
import com.cylevan.core.syncml.handler.EnvironmentHandler;
import com.cylevan.core.syncml.handler.FileHandler;
import com.cylevan.core.syncml.handler.HttpHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ***************************************************************************
 * <p/>
 * The SCLSession implements the OMA SyncML Client Synchronization
 * protocol engine.
 * <p/>
 * The platform is accessed through the handler objects
 * (EnvironmentHandler, CryptoHandler, ..).
 * <p/>
 * ***************************************************************************
 */
public abstract class SCLSession {

    /**
     * Phase codes handed to profile.setCurrentAction so the profile can report what the session is
     * doing; within this class only WORKING (while an engine loads its changes), SENDING and
     * RECEIVING are set.
     */
    public static final int SYNC_ACTION_ABORTING = 0;
    public static final int SYNC_ACTION_WORKING = 1;
    public static final int SYNC_ACTION_SENDING = 2;
    public static final int SYNC_ACTION_RECEIVING = 3;
    public static final int SYNC_ACTION_AUTHENTICATING = 4;
    public static final int SYNC_ACTION_FINALIZING = 5;
    public static final int SYNC_ACTION_INITIALISING = 6;

    /**
     * Android context used to reach the profile storage and to build engines in setAlertDB.
     */
    protected Context context;

    /**
     * Profile selected at construction; it supplies the URL, login, password and session IDs, and
     * receives the current phase and data type while the sync runs.
     */
    protected SyncProfile profile;

    /**
     * Ends in "/syncml.osp" after the constructor, but checkHeader replaces it with any address
     * the server's header carries under token 33, so later posts and status targets use the
     * server's value as given.
     */
    protected String m_SyncMLURL;

    /**
     * Outgoing message size limit, starting at 500000; checkHeader only lowers it to a smaller
     * server value, and calcMoreItemAndGetData fills messages to 95 percent of it.
     */
    private int m_MaxMsgSize;

    /**
     * Object size limit written into the header and into the meta block of each engine's first
     * token 42 element; starts from RConf.getMaxObjSize and checkHeader only lowers it.
     */
    private int m_MaxObjSize;

    /**
     * Chooses the credential scheme in buildCredentials; false gives the basic "login:password"
     * encoding, and processAuthFailure sets it once the server challenges with syncml:auth-md5.
     */
    private boolean m_IsMD5;

    /**
     * Picks which statistics HTTP_PostAsyncEx records on failed attempts: the restore counters
     * when true, the sync counters together with type otherwise.
     */
    protected boolean refreshSync;

    /**
     * Shared abort switch: read after almost every step, and set by this class when a status,
     * version or MIME check fails, so every loop unwinds at its next check.
     */
    protected SyncTriggerHandler syncTriggerHandler;

    /**
     * Sync kind passed with the error statistics when the last post attempt fails and refreshSync
     * is false.
     */
    private int type;

    /**
     * Becomes true when checkAuthStatus accepts the header status, and is passed into every later
     * header built by initSyncML.
     */
    private boolean m_AuthSuccess;

    /**
     * Stays true only while every engine added through setAlertDB has sync type fOneWayClient or
     * fRefreshClient; receiveData uses it to stop without another post once nothing is left to
     * send and m_Final is set.
     */
    private boolean m_ClientOneWayOnly;

    /**
     * Protocol version written into headers and device info; fV12 while use12 stays true, and
     * checkHeader aborts unless it is fV12.
     */
    private int m_SyncMLVer;

    /**
     * ID of the next outgoing message; buildInitHeader writes it into the header and then
     * increments it, so while a message is being filled its own ID is m_MsgID - 1.
     */
    private int m_MsgID;

    /**
     * Message reference taken from the server's header (token 27) by checkHeader and written into
     * every status this class sends back.
     */
    private int m_MsgRef;

    /**
     * Command ID counter for the message being built; every command or status element takes the
     * current value and increments it, and it is reset to 1 after each reply arrives because the
     * next message numbers its commands from 1 again.
     */
    private IntHolder m_CmdID = new IntHolder();

    /**
     * Tree of the message being built; buildInitHeader replaces it with a new parser for every
     * message, so nothing from an earlier message is carried over.
     */
    private SCLParser m_OutParser = null;

    /**
     * Parsed form of the latest server reply; the check, process and status methods all read it,
     * so it is replaced only after they have finished with the previous reply.
     */
    private SCLParser m_Parser = null;

    /**
     * Value from the last MD5 challenge, stored base64-decoded by processAuthFailure and mixed
     * into the second digest in buildCredentials.
     */
    private String m_Nonce;

    /**
     * Local item store handed to engines for loading, applying and finalizing items; set only
     * through setDBHandler.
     */
    protected DBHandler m_DataBase = null;

    /**
     * Header map sent with every post; filled once by prepareHttpHeaders when setHttpHandler is
     * called.
     */
    private Hashtable m_HttpHeaders;

    /**
     * Authentication type placed into the header; starts as basic and is overwritten with the meta
     * type of the server's challenge.
     */
    private StringHolder m_AuthType = new StringHolder();

    /**
     * Authentication format placed into the header, replaced by the format the server sends with
     * an MD5 challenge.
     */
    private StringHolder m_AuthFormat = new StringHolder();

    /**
     * Number of items placed in the message being built; calcMoreItemAndGetData and
     * insertSyncItems stop adding items once it passes 50, and it is reset together with m_CmdID
     * after each reply.
     */
    private int m_ItemCount = 0;

    /**
     * Result of checkAuthStatus when the server asked for MD5 credentials; initialize then builds
     * another header that carries them.
     */
    private static final int AUTH_CHAL = -1;

    /**
     * Result when the header was refused with a non-MD5 challenge or no header status was found;
     * initialize reports fAuthFail.
     */
    private static final int AUTH_FAIL = 0;

    /**
     * Result when the header status is 200 or 212.
     */
    private static final int AUTH_OK = 1;

    /**
     * Result when the reply has no token 43 element to read statuses from; initialize reports
     * fFail.
     */
    private static final int AUTH_PARSEERR = 2;

    /** Error source: a command status */
    private static final int COMMAND = 1;

    /** Error source: the alert status */
    private static final int ALERT = 2;

    /** Error source: the header status */
    private static final int HEADER = 4;

    /**
     * Set from the "MaxMsgSize" feature; when true, image items use maxMM_MsgSize instead of
     * m_MaxMsgSize.
     */
    private boolean useMMCustomMsgSize = false;

    /**
     * Message size limit used for video items always and for image items when useMMCustomMsgSize
     * is on; parsed from the feature value, with 500000 as the default.
     */
    private int maxMM_MsgSize;

    /**
     * Fixed true, so the session uses version 1.2, names the device info source "./devinf12" and
     * reports "1.2" inside it.
     */
    private boolean use12 = true;

    /**
     * Number of engines whose local changes are not yet fully sent; setAlertDB increments it,
     * addSyncCmd decrements it as each engine's items all fit, and sendData keeps posting messages
     * while it is not zero.
     */
    protected int m_EngineCount;

    /**
     * HTTP transport; setHttpHandler must be called before any post, since it also builds the
     * header map.
     */
    protected HttpHandler m_Http;

    /**
     * Optional progress receiver; the three progress helpers do nothing while it is null.
     */
    private ProgressListener m_progInit;

    /**
     * SCLEngine objects in the order setAlertDB added them; alerts, device info and sync commands
     * are written in this order.
     */
    protected Vector m_EngineList;

    /**
     * Pending ID mappings for server adds that succeeded locally; addMapTag fills it in pdDelItems
     * and processMapTagList writes and empties it at the end of processSync, so each mapping is
     * sent once.
     */
    private Vector m_MapTagList;

    /**
     * Session ID written into every header and stored back into the profile by initializeSync and
     * finishSync.
     */
    private String m_SessionID;

    /**
     * Set by processSync when a reply contains token 18 anywhere; receiveData loops until it is
     * true.
     */
    private boolean m_Final;

    /**
     * Supplies the IMEI, vendor and model for headers, status sources and device info.
     */
    private EnvironmentHandler m_env;

    /**
     * Supplies base64 and MD5 encoding for credentials and base64 decoding of the challenge value.
     */
    private CryptoHandler m_cryptoHandler;

    private CustoUpdateHandler m_custoUpdateHandler;

    /**
     * Passed to every SCLParser this class creates.
     */
    private FileHandler m_FileHandler;

    /**
     * How many times HTTP_PostAsyncEx tries one post; the "RetryRequest" feature value when
     * enabled, otherwise 1.
     */
    private int retryCount;
    
    /** 
    *  Profile Setting for usage of Single Sign On 
    */
    private boolean useSIDAuth = false;
    
    /** 
     * Single Sign On Session ID 
     */
    private String sID = null;
    
    /** 
     *  stats info - number of Bytes 
     */
    private long amountOfBytes;	

    /** 
     *  stats info - duration of network communication  
     */
    private long milisecondOfNetworkDuration;

    /**
     * Builds session state from the selected profile and RConf features; it sets no handlers, so
     * setHttpHandler, setCryptoHandler, setEnvironmentHandler, setFileHandler and setDBHandler
     * have to be called before the sync steps, which use them without checks.
     */
    public SCLSession(SyncTriggerHandler syncTriggerHandler, Context context, boolean refreshSync, int type)
    {
    	amountOfBytes = 0;
    	milisecondOfNetworkDuration = 0; 
   
        this.context = context;
        // All profile-based settings below come from this one lookup, except the single sign on
        // check, which looks the selected profile up again.
        this.profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

        this.m_SyncMLURL = profile.getSyncMLURL();
        // Appends the endpoint name unless already present, adding a slash only when needed: "a/b"
        // becomes "a/b/syncml.osp", "a/b/" becomes "a/b/syncml.osp", and "a/b/syncml.osp" is kept
        // as is.
        if (!m_SyncMLURL.endsWith("/syncml.osp")) {
			if (m_SyncMLURL.endsWith("/")) {
				m_SyncMLURL += "syncml.osp";
			} else {
				m_SyncMLURL += "/syncml.osp";
			}
		}

        m_MaxMsgSize = 500000; // 500 kb
        // Object limit from configuration; like the message limit it can only shrink later,
        // through checkHeader.
        m_MaxObjSize = RConf.getMaxObjSize(context);
        this.syncTriggerHandler = syncTriggerHandler;
        this.type = type;
        this.refreshSync = refreshSync;
        m_IsMD5 = false; // no pw MD5 auth by default
        m_AuthSuccess = false;
        // Starts true and is cleared by setAlertDB as soon as one engine has a type other than
        // fOneWayClient or fRefreshClient.
        m_ClientOneWayOnly = true;
        // We support 1.2
        if (use12) {
            m_SyncMLVer = SCLParser.fV12;
        } else {
            m_SyncMLVer = SCLParser.fV11;
        }
        // Initializing first ID for SyncML header
        m_MsgID = 1;
        // Initializing first ID for command start
        m_MsgRef = 1;
        // Command numbering starts at 1 in every message; initialize, sendData and receiveData
        // reset it the same way after each reply.
        m_CmdID.value = 1;
        m_ItemCount = 0;

        /*
         * Create new objects
         */
        m_EngineCount = 0;
        m_Http = null;
        m_OutParser = null;
        m_Parser = null;
        m_DataBase = null;
        m_EngineList = new Vector();
        m_MapTagList = new Vector();
        m_SessionID = profile.getNextSessionID();

        // An ID containing the substring "-1" anywhere, such as "-1" or "7-12", is replaced by
        // "1"; IDs without it are used unchanged.
        if (m_SessionID.indexOf("-1") != -1) {
            m_SessionID  = "1";
        }

        m_Final = false;

        // Basic authentication with base64 format is the default; processAuthFailure replaces both
        // values when the server challenges with MD5.
        m_AuthType.value = "syncml:auth-basic";
        m_AuthFormat.value = "b64";

        this.useMMCustomMsgSize = RConf.isFeatureEnabled("MaxMsgSize", false);
        // The feature value goes through Integer.parseInt, so a non-numeric value makes the
        // constructor throw NumberFormatException; the default string "500000" gives the same
        // limit as the disabled case.
        if (this.useMMCustomMsgSize) {
            String value = RConf.getFeatureValue("MaxMsgSize", profile, String.valueOf(500000));
            this.maxMM_MsgSize = Integer.parseInt(value);
        } else {
            this.maxMM_MsgSize = 500000;    // 500 KB
        }
        
        /* Retry Sync Request Feature */
        if (RConf.isFeatureEnabled("RetryRequest", false)) {
        	// With the feature on and no value configured the default "1" applies, the same single
        	// attempt as with the feature off; a value of 3 gives up to three post attempts.
        	String value = RConf.getFeatureValue("RetryRequest", profile, String.valueOf(1));
        	this.retryCount = Integer.parseInt(value);
        } else {
        	this.retryCount = 1;
        }
        
        /* Single Sign On Feature  */
        
        if (RConf.isFeatureEnabled("SettingsSavedRemotely", false)) {
        	// Single sign on applies only when the feature value is exactly "version2"; any other
        	// value, including the default "version0", keeps login and password credentials.
        	String value = RConf.getFeatureValue("SettingsSavedRemotely", AndroidProfileStorageHandler.getInstance(context).getSelectedProfile(), "version0");   
        	if (value.equals("version2"))
        	{
        		
        		this.useSIDAuth =  true;
        		
        		// This ID is later sent as the password with an empty login when buildInitHeader
        		// computes credentials.
        		this.sID = profile.getSSOSessionID(context);
        	}

        }
    }

    /**
     * Current limit, possibly lowered by checkHeader after the first reply.
     */
    public int getM_MaxMsgSize()
    {
        return m_MaxMsgSize;
    }

    /**
     * Current object limit, possibly lowered by checkHeader after the first reply.
     */
    public int getM_MaxObjSize()
    {
        return m_MaxObjSize;
    }
    
    /**
     * Total bytes of all requests sent plus all replies received so far; a request whose post
     * fails is counted, but no reply bytes are added for it.
     */
    public long size()
    {
    	return amountOfBytes;
    	
    }
    
    /**
     * Milliseconds spent in posts that succeeded, summed over all rounds; failed posts, including
     * all their retries, add nothing.
     */
    public long networkDuration () 
    {
    	return milisecondOfNetworkDuration;
    }

    /**
     * Starts from the handler's default header map and sets five entries on it, replacing any
     * default with the same key; the result is reused for every post.
     */
    private void prepareHttpHeaders()
    {
        m_HttpHeaders = m_Http.getDefaultHeader();

        m_HttpHeaders.put("User-Agent", "O3SIS-Android");
        m_HttpHeaders.put("Accept","application/vnd.syncml+wbxml");
        m_HttpHeaders.put("Accept-Charset","ISO-8859-1, UTF-8");
        m_HttpHeaders.put("Content-Type", "application/vnd.syncml+wbxml");
        m_HttpHeaders.put("Content-Transfer-Encoding","quoted-printable");
    }

    /**
     * The listener set here receives all later progress calls; null turns progress reporting off.
     */
    public void setProgressListener(ProgressListener pi)
    {
        m_progInit = pi;
    }

    public void setCryptoHandler(CryptoHandler cryptoHandler)
    {
        m_cryptoHandler = cryptoHandler;
    }


    public void setDBHandler(DBHandler dbHandler)
    {
        m_DataBase = dbHandler;
    }

    /**
     * Must come before the first post, because the header map is built here from this handler's
     * defaults.
     */
    public void setHttpHandler(HttpHandler httpHandler)
    {
        m_Http = httpHandler;
        prepareHttpHeaders();

    }

    public void setEnvironmentHandler(EnvironmentHandler envHandler)
    {
        m_env = envHandler;
    }

    public void setFileHandler(FileHandler filehandler)
    {
        m_FileHandler = filehandler;
    }


    /**
     * Entry point for each database to sync: creates the engine for the item, appends it to
     * m_EngineList and counts it in m_EngineCount, while a null item changes nothing. Example:
     * adding one item with fOneWayClient and another with fFastSync leaves both engines listed,
     * m_EngineCount at 2 and m_ClientOneWayOnly false.
     */
    void setAlertDB(DataStoreItem item, Context context)
    {
        SCLEngine engine = null;
        if (item != null)
        {
            engine = SCLEngine.getSCLEngine(item,context);
            int itemsyncmode = item.getM_SyncType();
            if ((itemsyncmode != SCLEngine.fOneWayClient) && (itemsyncmode != SCLEngine.fRefreshClient))
            {
                m_ClientOneWayOnly = false;
            }
            m_EngineList.addElement(engine);
            m_EngineCount++;
        }
    }

    /**
     * Sets the limit directly; unlike checkHeader it can also raise it.
     */
    void setMaxMsgSize(int MaxMsgSize)
    {
        m_MaxMsgSize = MaxMsgSize;
    }

    void setMaxObjSize(int MaxObjSize)
    {
        m_MaxObjSize = MaxObjSize;
    }

    /**
     * Posts one request, trying up to retryCount times, and returns true on the first success.
     * Failed attempts after the first count as retries in PCBStatistics, and the last failed
     * attempt also records an error with the result code and reply body and sets fNetworkError.
     * Example with retryCount 3 and three failures: attempt 1 records nothing, attempt 2 one
     * retry, attempt 3 another retry plus the error, then false. An abort seen between attempts
     * sets fCancel and returns false.
     */
    private boolean HTTP_PostAsyncEx(String requestUrl, byte req[], int reqLen, ByteArrayOutputStream reply, IntHolder replyLen, IntHolder resultCode)
    {
        int count = 1;
        pump();	// Update the gui
        // An abort before the first attempt returns false without setting any status.
        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
        {
        	return false;
        }
        while(count <= retryCount){   
        	Log.debug("ATTEMP to connect No. " + count);
            if(m_Http.postAsyncEx(requestUrl, req, reqLen, reply, replyLen, resultCode, m_HttpHeaders)){
              return true;
            }
            // connection failed
        	if (count != 1) {
        		if (refreshSync) {
        			PCBStatistics.getInstance().recordActionRestoreRetry();
        		}
        		else{
        			PCBStatistics.getInstance().recordActionSyncRetry();
        		}
        	} 
        	
        	if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
            {   
        		ScreenSync.setCurrentSyncStatus(Status.fCancel);
            	return false;
            }
        	
        	// Only the final attempt records the error, so one failed post produces one error
        	// entry however many tries it took.
        	if( count == retryCount){
        		if (refreshSync) {
        			PCBStatistics.getInstance().recordActionRestoreError(resultCode.value, new String(reply.toByteArray()));
        		} else {
        			PCBStatistics.getInstance().recordActionSyncError(type, resultCode.value, new String(reply.toByteArray()));
        		}

        		ScreenSync.setCurrentSyncStatus(Status.fNetworkError);
        		return false;
        	}
        	count++;
        }
        return true;
    }


    // helper method that put an alert request message in output vector.
    private boolean addAlert(Vector output){
        for(Enumeration pos = m_EngineList.elements(); pos.hasMoreElements();) {
        	pump();	// Update the gui
	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
	        {
	        	return false;
	        }
            SCLEngine engine = (SCLEngine)pos.nextElement();
            Vector vctr2 =
                    m_OutParser.addChild(output, 6, 0, null);
            // Every command takes a new ID from the counter it shares with the other elements of
            // the same message.
            m_OutParser.addChild(vctr2, 11, 0, m_CmdID.value, null);
            m_CmdID.value++;
            m_OutParser.addChild(vctr2, 15, 0, engine.getSyncType(), null);
            vctr2 = m_OutParser.addChild(vctr2, 20, 0, null);
            // The client database goes in as source and the server database as target;
            // setSourceAndTarget leaves out a null or empty name.
            setSourceAndTarget(vctr2, engine.getClientDB(), engine.getServerDB());
            vctr2 = m_OutParser.addChild(vctr2, 26, 0, null);
            vctr2 = m_OutParser.addChild(vctr2, 5, 1, null);
            m_OutParser.addChild(vctr2, 10, 1,
                    engine.getLastAnchor(),null);
            m_OutParser.addChild(vctr2, 15, 1, engine.getNextAnchor(), null);
        }
        m_OutParser.addChild(output, 18, 0, null);	
        return true;
    }

    // answers the alerts received from the server with a status
    private void addAlertStatus(Vector output){
        IntHolder inth = new IntHolder();
        IntHolder cmdlist = new IntHolder();
        SCLItem item = m_Parser.findItemEx(null, 43, 0);
        SCLItem item1;
        Vector vctr2;
        if(item != null) {
            for(Enumeration pos = item.getM_Children().elements();pos.hasMoreElements();) {
            	pump();	// Update the gui
    	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
    	        {
            	return;
    	        }
                item1 = (SCLItem)pos.nextElement();
                vctr2 = item1.getM_Children();
                // The command ID is read before the switch so each status refers to the command it
                // answers.
                m_Parser.getItemValueEx(vctr2, 11, 0, cmdlist);
                switch(item1.getM_Tok()) {
                    case 6:
                        if(m_Parser.getItemValueEx(vctr2, 54, 0, inth)){
                            addStatusReply(output, cmdlist.value, null, null, (byte) 6,
							-106, null, m_MsgRef);
                        } else {
                            m_Parser.getItemValueEx(vctr2, 15, 0, inth);
                            if(inth.value < 200 || inth.value > 205) break;
                            addStatusReply(output, cmdlist.value, null, null, (byte) 6,
						   200, null, m_MsgRef);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // helper method that put all the sync request messages including the data into the output object.
    private boolean addSyncCmd(Vector output){
        boolean flag = true;
        Enumeration pos = m_EngineList.elements();
        Vector meta;
        Vector syncTag;
        do {
            if(!pos.hasMoreElements()) {
                if(m_EngineCount == 0) {
                    m_OutParser.addChild(output, 18, 0, null);
                    break;
                } else {
                    flag = false;
                    break;
                }
            }
            pump();	// Update the gui
            if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
            {
            	flag = false;
            	break;
            }
            SCLEngine engine = (SCLEngine)pos.nextElement();
            // Engines finished in an earlier message are skipped, so each later message only
            // carries the engines still in progress.
            if(engine.isAllDataSent()) {
                continue;
            }
            syncTag = m_OutParser.addChild(output, 42, 0, null);
            m_OutParser.addChild(syncTag, 11, 0, m_CmdID.value, null);
            m_CmdID.value++;
            setSourceAndTarget(syncTag, engine.getClientDB(), engine.getServerDB());
            // Only the first message for an engine loads its changes through initData, announces
            // their count under token 51 and sends the object limit in meta; continuation messages
            // only repeat the command ID and database names. Example: an engine with 120 changes
            // spread over three messages announces 120 once.
            if(!engine.isStartSentData()) {
            	profile.setCurrentAction(SYNC_ACTION_WORKING);
            	profile.setCurrentDataType(engine.getDataType());
            	engine.initData(m_DataBase);
            	setProgressMaximum(engine.getNumberOfChanges());
    			setProgressValue(0);
                profile.setCurrentAction(SYNC_ACTION_SENDING);
            	profile.setCurrentDataType(engine.getDataType());
                m_OutParser.addChild(syncTag, 51, 0, engine.getNumberOfChanges(), null);

                meta =
                        m_OutParser.addChild(syncTag, 26, 0, null);
                m_OutParser.addChild(meta, 21, 1, m_MaxObjSize, null);
            }
            // For engines whose type is neither fRefreshServer nor fOneWayServer, the progress
            // maximum is set to the change count each time the engine is resumed in a new message.
            if(engine.getSyncType() != SCLEngine.fRefreshServer && engine.getSyncType() != SCLEngine.fOneWayServer) {
                int noOfChanges = engine.getNumberOfChanges();
                setProgressMaximum(noOfChanges);
                profile.setCurrentAction(SYNC_ACTION_SENDING);
            	profile.setCurrentDataType(engine.getDataType());
                if (engine.isAllDataSent()) {
                    setProgressValue(0);
                }
            }

            // False means the message filled up, an item continues into the next message, or the
            // sync aborted; the engine stays counted and not all-sent, so sendData comes back to
            // it.
            if(!insertSyncItems(engine, syncTag)) {
                flag = false;
                break;
            }

            // Reached only when every item of the engine fit, so the engine leaves the count and
            // later messages skip it.
            m_EngineCount--;
            engine.setAllDataSent(true);
            setProgressMaximum(0);
            setProgressValue(0);
        } while(true);
        return flag;
    }

    /* helper method that put the sync items (can be contacts or appointments) into the output object.
     * This method is called from the addSyncCmd(Vector) method*/
    protected boolean insertSyncItems(SCLEngine engine, Vector syncTag){
        Vector command = new Vector();
        Vector source;
        BooleanHolder boolholder = new BooleanHolder();
        boolean flag = false;
        Vector dataList = engine.getDataList();
        Enumeration pos = dataList.elements();
        do {
            if(!pos.hasMoreElements()) {
                flag = true;
                break;
            }
            CharArrayHolder sendData = new CharArrayHolder();
            SyncItem item = (SyncItem)pos.nextElement();
            // Set on every item visited, processed or not, so once this method has run on a
            // non-empty list addSyncCmd no longer repeats the first-message setup for the engine.
            engine.setStartSentData(true);
            if(item.m_Processed){
              continue;
            }
            // Fetches the part of the item that goes into this message; boolholder reports whether
            // a remainder is left over.
            boolean flag1 = calcMoreItemAndGetData(engine, item, sendData, 0L, boolholder);
            // A false result (unreadable or empty item) drops any data and moves on to the next
            // item, leaving this one unprocessed.
            if(!flag1) {
                if(sendData.value != null) {
                    sendData.value = null;
                }
            } else {
                if(syncTriggerHandler.isSyncAborted()) { // Check if the sync should abort
                	break;
                }

                // Treated as a full message: a non-delete item got no data because too little room
                // was left or more than 50 items were added, or a delete pushed the count past 50.
                // The loop stops with the item unprocessed and the next message, with the count
                // back at 0, picks it up first. Example: deletes 1 to 50 are added, the 51st
                // raises m_ItemCount to 51 and waits for the next message.
                if((sendData.value == null && item.m_Command != SyncML.fDel) || (sendData.value != null && sendData.value.length == 0 && item.m_Command == SyncML.fDel && m_ItemCount > 50)) {
                    break;
                }
                pump();	// Update the gui
                if(item.m_Command == SyncML.fAdd){
                  command = m_OutParser.addChild(syncTag, 32, 0, null);
                }
                else if(item.m_Command == SyncML.fUpd)
                {
                    command = m_OutParser.addChild(syncTag, 32, 0, null);
                }
                else if(item.m_Command == SyncML.fDel) {
                    command = m_OutParser.addChild(syncTag, 16, 0, null);
                }else if(item.m_Command == SyncML.fMov) {
                    command = m_OutParser.addChild(syncTag, 59, 0, null);
                }
                // Records which message and command carry the item; processSyncItemStatus matches
                // the server's status on these two numbers. m_MsgID - 1 is used because
                // buildInitHeader already incremented it after writing this message's header.
                item.m_MsgID = m_MsgID - 1;
                item.m_CmdID = m_CmdID.value;
                m_OutParser.addChild(command, 11, 0, m_CmdID.value, null);
                m_CmdID.value++;

                Vector vctr7 = m_OutParser.addChild(command, 26, 0, null);
                m_OutParser.addChild(vctr7, 19, 1, item.m_MIMEType, null);
                vctr7 = m_OutParser.addChild(command, 20, 0, null);
                source = m_OutParser.addChild(vctr7, 39, 0, null);
                m_OutParser.addChild(source, 23, 0, item.m_ClientID, null);
                if(item.m_Command == SyncML.fAdd || item.m_Command == SyncML.fUpd) {
                	// Only add and update carry data; a delete or move sends just the client ID.
                	m_OutParser.addChild(vctr7, 15, 0, sendData.value, sendData.value.length, null);
                }

                // The item did not fit completely: token 52 follows its first part, the engine is
                // marked as not all-sent, and the loop stops with the item unprocessed, so the
                // next message visits it again for the next part.
                if(boolholder.value) {
                    m_OutParser.addChild(vctr7, 52, 0, null);
                    engine.setAllDataSent(false);
                    break;
                }
                // From here the item is completely in the message: progress advances, the item is
                // marked processed so later messages skip it, and its data and streams are
                // released.
                incCurrentProgressValue(1);
                item.m_Processed = true;
                if(engine.getDataType() != SCLEngine.fMail && !item.isStreamingItem()) {
                    item.m_Data = null;
                }
                item.close(false);
                item.m_Data = null;
            }
        } while(true);
        return flag;
    }

    /**
     * Forwards to the listener only when one is set; the two other progress helpers work the same
     * way.
     */
    protected void incCurrentProgressValue(int inc)
    {
        if (m_progInit != null)
        {
        	m_progInit.incCurrentProgressValue(inc);
        }
    }

    /**
     * @param maximum
     */
    protected void setProgressMaximum(int maximum)
    {
        if (m_progInit != null)
        {
        	m_progInit.setProgressMaximum(maximum);
        }
    }

    protected void setProgressValue(int value)
    {        
        if (m_progInit != null)
        {
        	m_progInit.setCurrentProgressValue(value);
        }
    }

    //helper method that calculate the authentication credentials.
    private boolean buildCredentials(String login, String passwd, StringHolder creds){
        if(!m_IsMD5){
            creds.value = login + ":" + passwd;
            creds.value = m_cryptoHandler.base64encode(creds.value.getBytes(), 0, creds.value.length());
        } else {
            StringHolder sth2 = new StringHolder();

            creds.value = " ";
            creds.value += login;
            creds.value += ":";
            creds.value += passwd;
            byte[] resArray= m_cryptoHandler.md5encode(creds.value);
            sth2.value = m_cryptoHandler.base64encode(resArray, 16, (resArray.length));
            creds.value = " ";
            creds.value += sth2.value;
            creds.value += ":";
            creds.value += m_Nonce;

            StringHolder sth3 = new StringHolder();
            byte[] result2Array = m_cryptoHandler.md5encode(creds.value);
            sth3.value = m_cryptoHandler.base64encode(result2Array, 16, result2Array.length);
            creds.value = sth3.value;
        }
        return false;
    }

    // helper method that contruct the SyncML header.
    private boolean buildInitHeader(VectorHolder vh, boolean flag){
        StringHolder creds = new StringHolder();
        boolean flag1 = true;
        m_OutParser = null;
        m_OutParser = new SCLParser(m_FileHandler);
        if(flag) {

            // With single sign on the profile's session ID serves as the password with an empty
            // login; otherwise the profile's login and password are used.
            if (useSIDAuth)
            {
            	buildCredentials("", sID, creds); // Take from Settings
            }

            else
            	buildCredentials(profile.getLogin(), profile.getPassword(), creds);
        }
        pump();	// Update the gui
        if (syncTriggerHandler.isSyncAborted()) {
        	// Check if the sync should abort
        	flag1 = false;
        } else {
	        vh.value = m_OutParser.initSyncML(m_SyncMLVer, m_SessionID, m_MsgID, m_SyncMLURL, m_env.getIMEI(), creds.value, 
	        							profile.getLogin(), m_MaxMsgSize, m_MaxObjSize, m_AuthType.value, m_AuthFormat.value, m_AuthSuccess );
	        m_MsgID++;
        }

        return flag1;
    }

    // check the status of the sync alert
    private boolean checkAlertStatus() {
        boolean flag = false;
        StringHolder sth = new StringHolder();
        IntHolder inth = new IntHolder();
        SCLItem item = m_Parser.findItemEx(null, 43, 0);
        SCLItem item1;
        Vector vctr1;
        if(item != null) {
            for(Enumeration pos = item.getM_Children().elements();pos.hasMoreElements();) {
            	pump();	// Update the gui
    	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
    	        {
    	        	return flag;
    	        }
                item1 = (SCLItem)pos.nextElement();
                vctr1 = item1.getM_Children();
                m_Parser.getItemValueEx(vctr1, 11, 0, inth);
                switch(item1.getM_Tok()) {
                    case 41:
                        m_Parser.getItemValueEx(vctr1, 10, 0, sth);
                        if("Alert".equals(sth.value)) {
                            m_Parser.getItemValueEx(vctr1, 15, 0, sth);
                            if(!"200".equals(sth.value)) {
                            	// "508" changes only the engine whose client database name equals
                            	// the token 40 value exactly, using the mapping in resetSyncType,
                            	// and the scan goes on.
                            	if ("508".equals(sth.value)) {
                            		StringHolder target = new StringHolder();
                                	m_Parser.getItemValueEx(vctr1, 40, 0, target);
                            		resetSyncType(target.value);
                            	} else {
                            		// Example: "409" maps to fSyncAlreadyRunning and is thrown;
                            		// "404" maps to -1 and ends in fDBFail with the abort flag
                            		// set.
                            		int errorCode = getErrorCode(ALERT, sth.value);
                                	if (errorCode != -1) {
                                	    throw new PCBRuntimeException(errorCode);
                                	} else {
                                		syncTriggerHandler.setAbortSync(true);
                                		ScreenSync.setCurrentSyncStatus(Status.fDBFail);
                                		return flag;
                                	}
                            	}                   	
                            }
                        }
                        break;

                   default:
                        break;
                }
            }
            flag = true;
        }
        return flag;
    }

    // helper method that check the authentication status.
    private int checkAuthStatus(){
        int i = AUTH_FAIL;
        StringHolder sth = new StringHolder();
        IntHolder inth = new IntHolder();
        SCLItem item = m_Parser.findItemEx(null, 43, 0);
        SCLItem item1;
        Vector vctr1;
        if(item != null) {
            for(Enumeration pos = item.getM_Children().elements();pos.hasMoreElements();) {
            	pump();	// Update the gui
    	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
    	        {
    	        	return i;
    	        }
                item1 = (SCLItem)pos.nextElement();
                vctr1 = item1.getM_Children();
                m_Parser.getItemValueEx(vctr1, 11, 0, inth);
                switch(item1.getM_Tok()){
                    case 41:
                        m_Parser.getItemValueEx(vctr1, 10, 0, sth);
                        if(sth.value.equals("SyncHdr")){
                            m_Parser.getItemValueEx(vctr1, 12, 0, sth);
                            // A "SyncHdr" status with another reference value is skipped and the
                            // scan goes on.
                            if(!sth.value.equals("0"))
                                break;
                            m_Parser.getItemValueEx(vctr1, 15, 0, sth);
                            if(sth.value.equals("212") || sth.value.equals("200")){
                                m_AuthSuccess = true;
                                return AUTH_OK;
                            }
                            return processAuthFailure();
                        }
                    break;
                    default:
                        break;
                }
            }
            return i;
        }
        return AUTH_PARSEERR;
    }

    // helper method that check the SyncML header.
    private boolean checkHeaderStatus(){
        boolean flag = false;
        StringHolder sth = new StringHolder();
        IntHolder inth = new IntHolder();
        SCLItem item = m_Parser.findItemEx(null, 43, 0);
        SCLItem item1;
        Vector vctr1;
        if(item != null) {
            for(Enumeration pos = item.getM_Children().elements();pos.hasMoreElements();) {
            	pump();	// Update the gui
    	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
    	        {
    	        	return flag;
    	        }
                item1 = (SCLItem)pos.nextElement();
                vctr1 = item1.getM_Children();
                m_Parser.getItemValueEx(vctr1, 11, 0, inth);
                switch(item1.getM_Tok()){
                    case 41:
                        m_Parser.getItemValueEx(vctr1, 10, 0, sth);
                        if(sth.value.equals("SyncHdr")){
                            m_Parser.getItemValueEx(vctr1, 15, 0, sth);
                            if(!sth.value.equals("200") && !sth.value.equals("212")) {
                            	int errorCode = getErrorCode(HEADER, sth.value);
                            	if (errorCode != -1) {
                            	    throw new PCBRuntimeException(errorCode);
                            	} else {
                            		return flag;
                            	}
                            } else {
                            	return true;
                            }
                        }
                    break;
                    default:
                        break;
                }
            }
        }
        return flag;
    }

    // helper method that check the SyncML header and set the protocol version, msgref, sync url and sync status.
    private boolean checkHeader(){

        boolean flag = false;
        String verDTD = null;
        String verProto = null;
        IntHolder msgSize = new IntHolder();
        IntHolder objSize = new IntHolder();
        Vector vctr = m_Parser.getSubTreeEx(null, 44, 0);
        if(vctr != null) {
        	if (m_Parser.getItemValueEx(vctr, 12, 1, msgSize)){
        		// Server limits in attribute page 1 are adopted only when smaller. Example: a
        		// server message limit of 300000 replaces 500000, while 800000 is ignored.
        		if (msgSize.value < m_MaxMsgSize){
        			m_MaxMsgSize = msgSize.value;     // Constraine m_MaxMsgSize by server value
        		}
            }

             if (m_Parser.getItemValueEx(vctr, 21, 1, objSize)){
            	 if (objSize.value < m_MaxObjSize){
            		 m_MaxObjSize = objSize.value;  // Constraine m_MaxObjSize by server value
            	 }
              }
        	
            Enumeration pos = vctr.elements();
           while(pos.hasMoreElements()) {
        	   pump();	// Update the gui
   	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
   	        {
   	        	return flag;
   	        }
                SCLItem item = (SCLItem)pos.nextElement();
                switch(item.getM_Tok()) {        
                    case 27:
                        if(item.getM_Data() != null) {
                            // The reference is replaced only when the element has data; otherwise
                            // the earlier value stays.
                            m_MsgRef = Integer.parseInt(new String(item.getM_Data()));
                        }
                        break;
                   case 49:
                        verDTD = new String(item.getM_Data());
                        break;
                    case 50:
                        verProto = new String(item.getM_Data());
                        break;
                   
                    case 33:
                    	m_SyncMLURL = new String(item.getM_Data()); // this is synLocURL
                        break;

                    default:
                        break;
                }
            }
            if (m_SyncMLVer != SCLParser.fV12 || !verDTD.equals("1.2") || !verProto.equals("SyncML/1.2"))
            {
            	ScreenSync.setCurrentSyncStatus(Status.fWrongVersion);
            	syncTriggerHandler.setAbortSync(true);
            } 
            flag = true;
        }
        return flag;
    }

    // this function is called when the sync is initialized. Initializes the engines and stores the session id
    protected void initializeSync()
    {
        for(Enumeration pos = m_EngineList.elements(); pos.hasMoreElements();)
        {
        	pump();	// Update the gui
	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
	        {
	        	return;
	        }
            SCLEngine engine = (SCLEngine)pos.nextElement();
            engine.initializeSync(m_DataBase);
        }

        /* Update State */
        profile.setSessionID(m_SessionID);
    }

    //this method is called when the sync is finaly successful. It update the anchors of the engines.
    protected final void finishSync()
    {
        for(Enumeration pos = m_EngineList.elements(); pos.hasMoreElements();)
        {
            SCLEngine engine = (SCLEngine)pos.nextElement();
            engine.finishSync(m_DataBase);
            engine.setLastAnchor(engine.getNextAnchor());
            int nextAnchor = Integer.parseInt(engine.getNextAnchor());
            engine.setNextAnchor(Integer.toString(++nextAnchor));
            
        }

        /* Update State */
        profile.setSessionID(m_SessionID);
    }

    //helper method that read the client and server side id.
    private void getSourceAndTarget(Vector list, StringHolder source, StringHolder target){
        source.value = "";
        target.value = "";
        SCLItem item = m_Parser.findItemEx(list, 39, 0);
        Vector vctr ;
        if(item != null) {
            vctr = item.getM_Children();
            m_Parser.getItemValueEx(vctr, 23, 0, source);
        }
        item = m_Parser.findItemEx(list, 46, 0);
        if(item != null) {
            vctr = item.getM_Children();
            m_Parser.getItemValueEx(vctr, 23, 0, target);
        }
    }

    //helper method that read the client, server and parent side ids.
    private void getSourceTargetAndParent(Vector list, StringHolder source, StringHolder target, StringHolder parent){
        source.value = "";
        target.value = "";
        SCLItem item = m_Parser.findItemEx(list, 39, 0);
        Vector vctr ;
        if(item != null) {
            vctr = item.getM_Children();
            m_Parser.getItemValueEx(vctr, 23, 0, source);
        }
        item = m_Parser.findItemEx(list, 46, 0);
        if(item != null) {
            vctr = item.getM_Children();
            m_Parser.getItemValueEx(vctr, 23, 0, target);
        }
        item = m_Parser.findItemEx(list, 58, 0);
        if(item != null) {
            vctr = item.getM_Children();
            m_Parser.getItemValueEx(vctr, 23, 0, parent);
        }
    }

   

    //initializing the sync (SyncML initialization) by exchanging the auththentication infor, header info and alert sync info.
    protected final boolean initialize(){
        IntHolder replyLen = new IntHolder();
        IntHolder reqLen = new IntHolder();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        IntHolder resultCode = new IntHolder();
        pump();
        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
        {
        	return false;
        }

        /* Loop the sync header creation in case we need re-authentication */
        VectorHolder vecholder = new VectorHolder();
        // Each round is one attempt, so a server that keeps challenging is asked at most three
        // times.
        for(int ind = 0; ind < 3; ind++) {
            buildInitHeader(vecholder, true);
            putDevInfo(vecholder.value);
            addAlert(vecholder.value);

            pump();	// Update the gui
	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
	        {
	        	return false;
	        }

            // Encodes the whole message into request and its byte length into reqLen; that length
            // is added to the byte total before the post, so it counts even if the post fails.
            m_OutParser.getBinDoc(request, reqLen, false);
           
            // The timer covers only the post, and its time is added only after a success.
            long time = System.currentTimeMillis();
     
            amountOfBytes = amountOfBytes  + reqLen.value;
            
            if(!HTTP_PostAsyncEx(m_SyncMLURL, request.toByteArray(), reqLen.value, reply, replyLen, resultCode)){
                try {
                    request.close();
                } catch (IOException e) {
                }
                return false;
            }
                       		
            amountOfBytes = amountOfBytes  + replyLen.value;
            milisecondOfNetworkDuration = milisecondOfNetworkDuration + (System.currentTimeMillis() - time);
            
            try {
                request.close();
            } catch (IOException e) {
            }
            request = new ByteArrayOutputStream();
	        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
	        {
	        	return false;
	        }
            // The next message numbers its commands from 1 again, and its item count starts at 0.
            m_CmdID.value = 1;
            m_ItemCount = 0;
            if(reply != null && replyLen.value > 0) {
                m_Parser = null;
                m_Parser = new SCLParser(m_FileHandler);
                m_Parser.parse(reply.toByteArray(), replyLen.value);
                try {
                    reply.close();
                } catch (IOException e) {
                }
                reply = new ByteArrayOutputStream();
                // checkHeader runs before the authentication check so the server's limits, message
                // reference and URL are taken over even when another round follows.
                checkHeader();
                int startResponseCode = checkAuthStatus();
                pump();	// Update the gui
		        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
		        {
		        	return false;
		        }
                if(startResponseCode == AUTH_OK) {
                    return true;
                }
                if (startResponseCode == AUTH_FAIL) {
                    ScreenSync.setCurrentSyncStatus(Status.fAuthFail);
                	return false;
                }
                
                if (startResponseCode == AUTH_PARSEERR) {
                	ScreenSync.setCurrentSyncStatus(Status.fFail);
                	return false;
                }
                
            } else {
                if (reply != null) {
                    try {
                        reply.close();
                    } catch (IOException e) {
                    }
                }
                return false;
            }
        }
        ScreenSync.setCurrentSyncStatus(Status.fAuthFail);
        return false;
    }

    /**
     * Sleeps 10 ms on the calling thread before the abort check that follows each call; an
     * interrupt during the sleep is caught, so the sleep just ends early.
     */
    protected final void pump()
    {
        try
        {
            //We leave this thread, so the gui can do his work
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
        }
    }
    

    //helper method that process the fail status
    private int processAuthFailure(){
        int i = AUTH_FAIL;
        Vector vctr;
        SCLItem item = m_Parser.findItemEx(null, 9, 0);
        if(item != null) {
            vctr = item.getM_Children();
            m_Parser.getItemValueEx(vctr, 19, 1, m_AuthType);
            if("syncml:auth-md5".equals(m_AuthType.value)){
                m_IsMD5 = true;
                StringHolder encodedNonce = new StringHolder();
                m_Parser.getItemValueEx(vctr, 16, 1, encodedNonce);
                byte[] buffer = m_cryptoHandler.base64decode(encodedNonce.value);
                // The decoded bytes become a String with the platform default charset before being
                // stored.
                String nonce = new String(buffer);
                
                m_Nonce = nonce;
                m_Parser.getItemValueEx(vctr, 7, 1, m_AuthFormat);
                i = AUTH_CHAL;
            }
        }
        return i;
    }

    //this method deals with the sync mapping messages. It constructs a new mapping message and add updated ids.
    private void processMapTagList(Vector output){
        Vector vctr;
        Vector vctr3;
        Vector vctr5;
        if(m_MapTagList.size() != 0) {
            for(Enumeration pos = m_MapTagList.elements();pos.hasMoreElements();) {
                SCLMapItem mapItem = (SCLMapItem)pos.nextElement();
                vctr3 = m_OutParser.addChild(output, 24, 0, null);
                m_OutParser.addChild(vctr3, 11, 0, m_CmdID.value, null);
                m_CmdID.value++;
                vctr = m_OutParser.addChild(vctr3, 46, 0, null);
                m_OutParser.addChild(vctr, 23, 0, mapItem.getM_TargetDB(), null);
                vctr = m_OutParser.addChild(vctr3, 39, 0, null);
                m_OutParser.addChild(vctr, 23, 0, mapItem.getM_SourceDB(), null);
                vctr = m_OutParser.addChild(vctr3, 25, 0, null);
                vctr5 = m_OutParser.addChild(vctr, 46, 0, null);
                m_OutParser.addChild(vctr5, 23, 0, mapItem.getM_TargetID(), null);
                vctr5 = m_OutParser.addChild(vctr, 39, 0, null);
                m_OutParser.addChild(vctr5, 23, 0, mapItem.getM_SourceID(), null);
            }
            m_MapTagList.removeAllElements();
        }
    }

    //deals with process messages received from server.
    private boolean processSync(Vector vec)
    {
        StringHolder targetSH = new StringHolder();
        StringHolder sourceSH = new StringHolder();
        IntHolder cmdIDIH = new IntHolder();
        IntHolder noOfChanges = new IntHolder();
        SCLEngineHolder engineHolder = new SCLEngineHolder();
        boolean flag = false;
        SCLItem item = m_Parser.findItemEx(null, 43, 0);
        SCLItem item1 ;
        Vector vctr1 ;
        if(item != null) {
            for(Enumeration pos = item.getM_Children().elements();pos.hasMoreElements();) {
                
                // Reset before each child; a child that leaves it at -1 skips the progress setup.
                noOfChanges.value = -1;
                
                if(syncTriggerHandler.isSyncAborted()){
                	return false;
                }
                
                item1 = (SCLItem)pos.nextElement();
                vctr1 = item1.getM_Children();
                m_Parser.getItemValueEx(vctr1, 11, 0, cmdIDIH);
                m_Parser.getItemValueEx(vctr1, 51, 0, noOfChanges);
                switch(item1.getM_Tok()) {
                    case 42:
                        getSourceAndTarget(vctr1, sourceSH, targetSH);
                        pump();	// Update the gui
        		        if (syncTriggerHandler.isSyncAborted())
        		        {
        		        	return false;
        		        }
                        if(noOfChanges.value != -1) {
                            // The engine is looked up here only to report its data type;
                            // processSyncItem finds it again itself.
                            findEngineByTarget(targetSH.value, engineHolder);
                            setProgressMaximum(noOfChanges.value);
                            profile.setCurrentAction(SYNC_ACTION_RECEIVING);
                        	profile.setCurrentDataType(engineHolder.value.getDataType());
                            setProgressValue(0);
                        }
                       
                        if(!syncTriggerHandler.isSyncAborted()) {
                            processSyncItem(vec, vctr1, targetSH.value, sourceSH.value);
                        } else {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            processMapTagList(vec);
            if(m_Parser.findItemEx(null, 18, 0) != null){
                m_Final = true;
            }
             
            flag = true;
        }
        return flag;
    }

    //this method find the actual engine by the target id.
    private boolean findEngineByTarget(String target, SCLEngineHolder engineHolder)
    {
        for(Enumeration pos = m_EngineList.elements(); pos.hasMoreElements();)
        {
            engineHolder.value = (SCLEngine)pos.nextElement();
            String clientDB = engineHolder.value.getClientDB();
            if(clientDB.toLowerCase().equals(target.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // this method process an individual sync item.
    private boolean processSyncItem(Vector output, Vector vector, String target, String source){
        SCLEngineHolder engineHolder = new SCLEngineHolder();
        IntHolder cmdID = new IntHolder();
        Vector processItems  = new Vector();
        Vector vctr;
        m_Parser.getItemValueEx(vector, 11, 0, cmdID);
           
        if(findEngineByTarget(target, engineHolder)) {
            
            // Queued first, so the status for the enclosing element comes before those of its
            // commands.
            ProcessItem proItem = new ProcessItem(source, target, cmdID.value, 200, (byte) 42);
            processItems.addElement(proItem );
        }
        else
        {
    		syncTriggerHandler.setAbortSync(true);
        	ScreenSync.setCurrentSyncStatus(Status.fDBFail);
        }
        for(Enumeration pos = vector.elements(); pos.hasMoreElements();) {
        	if(!syncTriggerHandler.isSyncAborted()){
	            SCLItem item = (SCLItem)pos.nextElement();
	            vctr = item.getM_Children();
	            // Presence of token 29 is carried into ProcessItem.noResp, which makes pdDelItems
	            // skip the status for that item.
	            SCLItem noResp = m_Parser.findItem(vctr, 29, 0);
	            switch(item.getM_Tok()) {
	          
	                case 5:
	                case 16:
	                case 32:
	                case 59:
	                    if(item.getM_Tok() == 59 && m_SyncMLVer < SCLParser.fV12 && noResp == null) {
	                        ProcessItem proItem = new ProcessItem(source, target, cmdID.value, 406, (byte)item.getM_Tok());
	                        processItems.addElement(proItem );
	                        break;
	                    }
	                    // Each of the four commands goes through pdDel, which sets the local
	                    // command from tok.
	                    pdDel(output, vctr, (byte)item.getM_Tok(), engineHolder.value, processItems);
	                    break;
	   
	                case 13:
	                case 36:
	                    if(noResp == null) {
	                        ProcessItem proItem = new ProcessItem(source, target, cmdID.value, 406, (byte)item.getM_Tok());
	                        processItems.addElement(proItem );
	                    }
	                    break;
	                default:
	                    break;
	            }
        	} else {
	            return false;
        	}
        }

        // everything from the new message of the server is done, process it for the target db
        pdDelItems(output, engineHolder.value, processItems);

        return true;
    }

    //this method process the individual sync item and constructed items (complex item with more info)
    private boolean pdDel(Vector output, Vector vector, byte tok, SCLEngine engine, Vector procItms){
        SyncItem syncItem = new SyncItem(m_DataBase.getItemDB(engine.getDataType()));
        StringHolder fromSID = new StringHolder();
        StringHolder toSID = new StringHolder();
        StringHolder parentSID = new StringHolder();
        StringHolder dataSH = new StringHolder();
        StringHolder mime = new StringHolder();
        IntHolder cmdIDIH = new IntHolder();
        IntHolder sizeIH = new IntHolder();
        boolean flag = false;
        
        // -1 stands for no size declared at command level.
        sizeIH.value = -1;
        pump();	// Update the gui
        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
        {
        	return false;
        }
        m_Parser.getItemValueEx(vector, 11, 0, cmdIDIH);
        m_Parser.getItemValueEx(vector, 19, 1, mime);
        // Command-level size from the meta; an item's own size, read below, takes precedence.
        m_Parser.getItemValueEx(vector, 18, 1, sizeIH);

        SCLItem noResp = m_Parser.findItem(vector, 29, 0);
        for(Enumeration pos = vector.elements(); pos.hasMoreElements();) {
        	if(syncTriggerHandler.isSyncAborted())
        	{
        		return false;
        	}
        	SCLItem item = (SCLItem)pos.nextElement();
            Vector vctr = item.getM_Children();
            if(item.getM_Tok() != 20) {
                continue;
            }

            syncItem = new SyncItem(m_DataBase.getItemDB(engine.getDataType()));
            getSourceTargetAndParent(vctr, fromSID, toSID, parentSID);
            
            boolean isMoreItem = false; // boolean indicating if we should wait for another item
            
            // Token 52 means more parts of this item follow. The more-item is created on the first
            // part and its client ID cleared on every part, so the choice below keeps using it
            // while parts keep coming.
            if(m_Parser.findItemEx(vctr, 52, 0) != null) { // Checks if we have another item
            	isMoreItem = true; 
				if (engine.getMoreItem() == null) { // if not exexcuted, no item in Engine
					engine.setMoreItem(new SyncItem(m_DataBase.getItemDB(engine.getDataType())));
					
				}
				engine.getMoreItem().m_ClientID = ""; // reset client id
				
            }
            
            SyncItem actualItem = null;
            
            // The more-item is continued when its client ID is empty or equals this item's target
            // ID; any other item is handled as a separate new one. Example: parts for client ID
            // "12" all go into the more-item, and the final part for "12" completes it.
            if(engine.getMoreItem() != null) {//MoreDataHandling
                String ClientID = engine.getMoreItem().m_ClientID;
                if(ClientID.length() == 0 || ClientID.equals(toSID.value)) // the id is not set, so we have to insert the engine.getMoreItem() first and continue with the data
                {
                	actualItem = engine.getMoreItem();
                    // flag records that a pending more-item was used, and is what this method
                    // returns.
                    flag = true;
                } else
                	actualItem = syncItem;
            } else
            {
            	actualItem = syncItem;
            }

            m_Parser.getItemValueEx(vctr, 18, 1, actualItem.m_Size);
            // An item without its own size falls back to the command's size; both may be -1, which
            // skips the length check below.
            if(actualItem.m_Size.value == -1) {
                actualItem.m_Size.value = sizeIH.value;
            }

            actualItem.m_ClientID   = toSID.value;
            actualItem.m_ServerID   = fromSID.value;
            actualItem.m_ClientParentID = parentSID.value;
            // tok selects the local command: 5 add, 32 update, 59 move, 16 delete.
            if(tok == 5)
            	actualItem.m_Command = SyncML.fAdd;
            else if (tok == 32)
            	actualItem.m_Command = SyncML.fUpd;   
           else if (tok == 59)
        	   actualItem.m_Command = SyncML.fMov;
            else if (tok == 16)
            {
            	actualItem.m_Command = SyncML.fDel; 
    			
    			// A delete carrying token 7 also gets status 406 under token 7 unless no response
    			// was requested; the delete itself is still queued.
    			SCLItem formatItem = m_Parser.findItem(vctr, 7, 0);
    			if(formatItem != null && noResp == null)
    			{
                    ProcessItem proItem = new ProcessItem(fromSID.value, toSID.value, cmdIDIH.value, 406, (byte) 7);
                    procItms.addElement(proItem );
    			}
            }
            
            // Streaming engines write each part into the item's stream; others append the text to
            // m_Data, so parts arriving in order build the full content. Example: "BEGIN:VC"
            // followed by "ARD" gives "BEGIN:VCARD".
            if(engine.isStreaming()) {
                SCLItem tmpItem = m_Parser.findItemEx(vctr, 15, 0);
                actualItem.openL();
                actualItem.write(tmpItem.getM_Data(),tmpItem.getM_Data().length);
            } else {
                m_Parser.getItemValueEx(vctr, 15, 0, dataSH);
                if (actualItem.m_Data != null) {
                    String dataStr = new String(actualItem.m_Data);
                    dataStr += dataSH.value;
                    actualItem.m_Data = dataStr.toCharArray();
                } else {
                    actualItem.m_Data = dataSH.value.toCharArray();
                }
            }
            
            actualItem.m_MIMEType = mime.value;
            
            // MIME type is checked only outside a multi-part transfer: a non-delete item whose
            // type differs from the engine's sets fWrongMIMEType and aborts, which the loop sees
            // at its next item.
            if(engine.getMoreItem() == null ) {
               
                if(!mime.value.equals(engine.getMIMEType()) && actualItem.m_Command != SyncML.fDel) {
                	ScreenSync.setCurrentSyncStatus(Status.fWrongMIMEType);
        			syncTriggerHandler.setAbortSync(true);
                }
                
            }
            
            // Each non-final part is answered with status 213 and marked hasMoreData, and the loop
            // moves on without a length check.
            if(isMoreItem) // This item is not final, goto next element
            {
                ProcessItem proItem = new ProcessItem(fromSID.value, toSID.value, cmdIDIH.value, 213, tok);
                proItem.hasMoreData = true;
                procItms.addElement(proItem );
                continue; // next loop iteration skip
            }
            
            // The length compared is the stream's overall length for streaming items and the char
            // count of m_Data otherwise. Example: declared size 3000 and three parts of 1000 pass;
            // parts totalling 2990 get 424.
            long size = 0;
            if (engine.isStreaming())
            {
            	size = actualItem.getOverallLength(true);
            }
            else
            {
            	size = actualItem.getM_Data().length;
            }
            
            if( actualItem.m_Size.value != -1 && size != actualItem.m_Size.value ) {
                ProcessItem proItem = new ProcessItem(fromSID.value, toSID.value, cmdIDIH.value, 424, tok);
                procItms.addElement(proItem);
                DataStoreItem ds = engine.getDataStoreItem();
                ds.setM_FailClient(ds.getM_FailClient() + 1);

            } else {
                if(actualItem.m_Command == SyncML.fAdd || actualItem.m_Command == SyncML.fUpd || actualItem.m_Command == SyncML.fDel || actualItem.m_Command == SyncML.fMov) {
                    ProcessItem proItem = new ProcessItem(actualItem, fromSID.value, toSID.value, cmdIDIH.value, tok);
                    proItem.noResp =  noResp != null;
                    procItms.addElement(proItem);
                }
            }

            // The more-item is cleared once it has been completed or rejected, so the next
            // multi-part item starts fresh.
            if (engine.getMoreItem() != null && actualItem.equals(engine.getMoreItem()))
                engine.setMoreItem(null);
            
            if (engine.isStreaming())
            {
            	actualItem.close(true);
            }
            // Reset so the next part or reuse of this item reads its size anew.
            actualItem.m_Size.value = -1;

        }
        
        return flag;
    }

    //this methods process/finalize the server sync items at the databse level. after processing it precess the returned message for the server.
    private void pdDelItems(Vector output, SCLEngine engine, Vector processItems){

    	engine.processServerData(processItems, m_DataBase);
                
        for(Enumeration pos = processItems.elements(); pos.hasMoreElements();) {
            ProcessItem procItem = (ProcessItem)pos.nextElement();
            SyncItem client = procItem.syncItem;
            if(!procItem.processItem) {
                if(!procItem.noResp) {
                	
                    addStatusReply(output, procItem.cmdID, procItem.source, procItem.target, procItem.tok, procItem.rcCode, null, m_MsgRef);
                }
            } else {
                if(!procItem.noResp) {
                    addStatusReply(output,procItem.cmdID, procItem.source, procItem.target, procItem.tok, procItem.rcCode,  null, m_MsgRef);
                }

                // The map pairs the new local ID with the server's ID so processMapTagList can
                // report it at the end of processSync.
                if(client.m_Command == SyncML.fAdd && procItem.rcCode == SyncML.fAddUpdSuccess) {
                    addMapTag(client, engine.getClientDB(), engine.getServerDB());
                }
                if(!procItem.success  && !procItem.noResp){
                    int statusCode;
                    if(procItem.rcCode == SCLEngine.ECO_NOSPACE)
                        	statusCode = 420;
                    else
                    	statusCode = SyncML.fDBFailed;
                    addStatusReply(output, procItem.cmdID, procItem.source, procItem.target, procItem.tok,
                                statusCode, null, m_MsgRef);
                }
                client.setM_Data(null);
                client.m_Size.value = -1;
            }
        }
           
  }

    //adds a mapping of client and server id to the mapping tag list.
    private void addMapTag(SyncItem syncItem, String clientDB, String serverDB){
        SCLMapItem mapItem = new SCLMapItem();
        mapItem.setM_TargetDB(serverDB);
        mapItem.setM_SourceDB(clientDB);
        mapItem.setM_SourceID(syncItem.m_ClientID);
        mapItem.setM_TargetID(syncItem.m_ServerID);
        m_MapTagList.addElement(mapItem);
    }

    // prcess the message info.
    private void processSyncItemStatus(String cmdIDref, String msgIDref, String cmd, String dataCode)
    {
        if(cmdIDref.length() == 0 || msgIDref.length() == 0 || cmd.length() == 0) {
            return;
        }
        // The outer loop ends early once the sync is aborted.
        for(Enumeration pos = m_EngineList.elements(); pos.hasMoreElements() && !syncTriggerHandler.isSyncAborted(); ) {
            SCLEngine engine = (SCLEngine)pos.nextElement();
            for(Enumeration pos1 = engine.getDataList().elements(); pos1.hasMoreElements();) {
                SyncItem client = (SyncItem)pos1.nextElement();
                // Integer.parseInt is applied to both references, so a non-numeric reference
                // throws NumberFormatException to the caller.
                if(client.m_CmdID == Integer.parseInt(cmdIDref) && client.m_MsgID == Integer.parseInt(msgIDref) && !dataCode.equals("213")) {
                	int errorCode = getErrorCode(COMMAND, dataCode);
                	if (errorCode != -1) {
                	    throw new PCBRuntimeException(errorCode);
                	}
                    if(dataCode.indexOf("201") == -1 && dataCode.indexOf("200") == -1) {
                        engine.getDataStoreItem().setM_FailServer(engine.getDataStoreItem().getM_FailServer() + 1);
                    }
                    else if(client.m_Command == SyncML.fAdd && !"application/vnd.omads-folder+xml".equals(client.m_MIMEType)) {
                        // Counted only for adds whose type is not
                        // "application/vnd.omads-folder+xml"; such folder-type adds are finalized
                        // without a count.
                        engine.getDataStoreItem().setM_AddServer(engine.getDataStoreItem().getM_AddServer() + 1);
                    }
                    else if(client.m_Command == SyncML.fUpd) {
                        engine.getDataStoreItem().setM_UpdServer(engine.getDataStoreItem().getM_UpdServer() + 1);
                    }
                    else if(client.m_Command == SyncML.fDel) {
                        engine.getDataStoreItem().setM_DelServer(engine.getDataStoreItem().getM_DelServer() + 1);
                    }
                    m_DataBase.finalizeitem(engine.getDataType(), client);
                    client.m_Processed = true;
                }
            }
        }
    }

    // this method put the device information to the output parser.
    private boolean putDevInfo(Vector output){

        SCLParser devParser = new SCLParser(m_FileHandler);
        IntHolder datsize = new IntHolder();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        String deviceSoftwareVersion = "" ;
        Vector aMsg = m_OutParser.addChild(output, 31, 0, null);
        m_OutParser.addChild(aMsg, 11, 0, m_CmdID.value, null);
        m_CmdID.value++;
        Vector meta = m_OutParser.addChild(aMsg, 26, 0, null);
        String metaType = "application/vnd.syncml-devinf+wbxml";
        m_OutParser.addChild(meta, 19, 1, metaType, null);
        Vector itemTag = m_OutParser.addChild(aMsg, 20, 0, null);
        Vector sourceTag = m_OutParser.addChild(itemTag, 39, 0, null);
        if (use12) {
            m_OutParser.addChild(sourceTag, 23, 0, "./devinf12", null);
        } else {
            m_OutParser.addChild(sourceTag, 23, 0, "./devinf11", null);
        }
        Vector devInf = devParser.initDevInfo(m_SyncMLVer);
        if (use12) {
            devParser.addChildStr(devInf, 37, 2, "1.2");
        } else {
            devParser.addChildStr(devInf, 37, 2, "1.1");
        }
        devParser.addChildStr(devInf, 9, 2, m_env.getIMEI());
        devParser.addChildStr(devInf, 11, 2, "Client");
        devParser.addChildStr(devInf, 17, 2, m_env.getVendor(profile));
        devParser.addChildStr(devInf, 21, 2, m_env.getModel());
        try {
        	// The OS release passes through a UTF-8 round trip; every Java platform supports
        	// UTF-8, so the empty default stays only if that conversion fails.
        	String version = Build.VERSION.RELEASE;
        	byte[] utf8 = version.getBytes("UTF-8");
            deviceSoftwareVersion = new String(utf8,"UTF-8");
        } catch (final UnsupportedEncodingException e) {   
        }
        devParser.addChildStr(devInf, 30, 2, deviceSoftwareVersion);
        devParser.addChild(devInf, 40, 2, null);
        devParser.addChild(devInf, 41, 2, null);
        devParser.addChild(devInf, 42, 2, null);
        // Every datastore block lists all seven of these values.
        String  syncTypes[] = {"1", "2", "3", "4", "5", "6", "7"};

        for(Enumeration pos = m_EngineList.elements(); pos.hasMoreElements();) {
            if (syncTriggerHandler.isSyncAborted())
            {
            	return false;
            }
            SCLEngine engine = (SCLEngine)pos.nextElement();
            Vector dataStore;
            Vector capability;
            Vector property;
            // Contacts declare "text/x-vcard" 2.1 under tokens 26 and 34 and describe the vCard
            // properties in a token 5 capability.
            if((engine.getM_DataType() & SCLEngine.fContacts) != 0) {
                dataStore = devParser.addChild(devInf, 7, 2, null);
                devParser.addChildStr(dataStore, 29, 2, engine.getClientDB());
                capability = devParser.addChild(dataStore, 26, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcard");
                devParser.addChildStr(capability, 36, 2, "2.1");
                capability = devParser.addChild(dataStore, 34, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcard");
                devParser.addChildStr(capability, 36, 2, "2.1");
                capability = devParser.addChild(dataStore, 31, 2, null);
                for(int i = 0; i < 7; i++)
                    devParser.addChildStr(capability, 32, 2, syncTypes[i]);

                capability = devParser.addChild(dataStore, 5, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcard");
                devParser.addChildStr(capability, 36, 2, "2.1");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "BEGIN");
                devParser.addChildStr(property, 35, 2, "VCARD");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "VERSION");
                devParser.addChildStr(property, 35, 2, "2.1");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "N");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "TEL");
                devParser.addChildStr(property, 35, 2, "TYPE=WORK,VOICE");
                devParser.addChildStr(property, 35, 2, "TYPE=HOME,VOICE");
                devParser.addChildStr(property, 35, 2, "TYPE=VOICE,CELL");
                devParser.addChildStr(property, 35, 2, "TYPE=FAX");
                devParser.addChildStr(property, 35, 2, "TYPE=VOICE,PAGER");
                devParser.addChildStr(property, 35, 2, "TYPE=VOICE");
                devParser.addChildStr(property, 24, 2, "EMAIL");
                devParser.addChildStr(property, 35, 2, "TYPE=INTERNET");
                devParser.addChildStr(property, 24, 2, "URL");
                devParser.addChildStr(property, 24, 2, "ADR");
                devParser.addChildStr(property, 35, 2, "TYPE=INTL,POSTAL,PARCEL,WORK");
                devParser.addChildStr(property, 35, 2, "TYPE=INTL,POSTAL,PARCEL,HOME");
                devParser.addChildStr(property, 24, 2, "BDAY");
                devParser.addChildStr(property, 24, 2, "ORG");
                devParser.addChildStr(property, 24, 2, "NOTE");
                devParser.addChildStr(property, 24, 2, "TITLE");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "END");
                devParser.addChildStr(property, 35, 2, "VCARD");
            }
            // Appointments use "text/x-vcalendar" 1.0 with VEVENT-based properties.
            if((engine.getM_DataType() & SCLEngine.fAppointments) != 0) {
                dataStore = devParser.addChild(devInf, 7, 2, null);
                devParser.addChildStr(dataStore, 29, 2, engine.getClientDB());
                capability = devParser.addChild(dataStore, 26, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcalendar");
                devParser.addChildStr(capability, 36, 2, "1.0");
                capability = devParser.addChild(dataStore, 34, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcalendar");
                devParser.addChildStr(capability, 36, 2, "1.0");
                capability = devParser.addChild(dataStore, 31, 2, null);
                for(int i = 0; i < 7; i++)
                    devParser.addChildStr(capability, 32, 2, syncTypes[i]);

                capability = devParser.addChild(dataStore, 5, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcalendar");
                devParser.addChildStr(capability, 36, 2, "1.0");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "BEGIN");
                devParser.addChildStr(property, 35, 2, "VCALENDAR");
                devParser.addChildStr(property, 35, 2, "VEVENT");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "VERSION");
                devParser.addChildStr(property, 35, 2, "1.0");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "DESCRIPTION");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "SUMMARY");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "DTSTART");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "DTEND");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "RRULE");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "AALARM");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "LOCATION");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "STATUS");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "ATTENDEE");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "END");
                devParser.addChildStr(property, 35, 2, "VCALENDAR");
                devParser.addChildStr(property, 35, 2, "VEVENT");
            }
            // Tasks use the same type as appointments with VTODO-based properties.
            if((engine.getM_DataType() & SCLEngine.fTasks) != 0) {
                dataStore = devParser.addChild(devInf, 7, 2, null);
                devParser.addChildStr(dataStore, 29, 2, engine.getClientDB());
                capability = devParser.addChild(dataStore, 26, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcalendar");
                devParser.addChildStr(capability, 36, 2, "1.0");
                capability = devParser.addChild(dataStore, 34, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcalendar");
                devParser.addChildStr(capability, 36, 2, "1.0");
                capability = devParser.addChild(dataStore, 31, 2, null);
                for(int i = 0; i < 7; i++)
                    devParser.addChildStr(capability, 32, 2, syncTypes[i]);

                capability = devParser.addChild(dataStore, 5, 2, null);
                devParser.addChildStr(capability, 6, 2, "text/x-vcalendar");
                devParser.addChildStr(capability, 36, 2, "1.0");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "BEGIN");
                devParser.addChildStr(property, 35, 2, "VCALENDAR");
                devParser.addChildStr(property, 35, 2, "VTODO");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "VERSION");
                devParser.addChildStr(property, 35, 2, "1.0");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "DESCRIPTION");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "SUMMARY");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "PRIORITY");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "COMPLETED");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "RRULE");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "AALARM");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "STATUS");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "DUE");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "END");
                devParser.addChildStr(property, 35, 2, "VCALENDAR");
                devParser.addChildStr(property, 35, 2, "VTODO");
            }
            // Mail declares its XML email type under tokens 26, 25, 34 and 33, then two token 5
            // capabilities: one with "read" and "emailitem", one with "name" and "role".
            if((engine.getM_DataType() & SCLEngine.fMail) != 0) {
                dataStore = devParser.addChild(devInf, 7, 2, null);
                devParser.addChildStr(dataStore, 29, 2, engine.getClientDB());
                capability = devParser.addChild(dataStore, 26, 2, null);
                devParser.addChildStr(capability, 6, 2, "application/vnd.omads-email+xml");
                devParser.addChildStr(capability, 36, 2, "1.2");
                capability = devParser.addChild(dataStore, 25, 2, null);
                devParser.addChildStr(capability, 6, 2, "application/vnd.omads-email+xml");
                devParser.addChildStr(capability, 36, 2, "1.2");
                capability = devParser.addChild(dataStore, 34, 2, null);
                devParser.addChildStr(capability, 6, 2, "application/vnd.omads-email+xml");
                devParser.addChildStr(capability, 36, 2, "1.2");
                capability = devParser.addChild(dataStore, 33, 2, null);
                devParser.addChildStr(capability, 6, 2, "application/vnd.omads-email+xml");
                devParser.addChildStr(capability, 36, 2, "1.2");
                capability = devParser.addChild(dataStore, 5, 2, null);
                devParser.addChildStr(capability, 6, 2, "application/vnd.omads-email+xml");
                devParser.addChildStr(capability, 36, 2, "1.2");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "read");
                devParser.addChildStr(property, 8, 2, "bool");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "emailitem");
                devParser.addChildStr(property, 8, 2, "bin");
                capability = devParser.addChild(dataStore, 5, 2, null);
                devParser.addChildStr(capability, 6, 2, "application/vnd.omads-email+xml");
                devParser.addChildStr(capability, 36, 2, "1.2");
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "name");
                devParser.addChildStr(property, 8, 2, "text/plain");
                devParser.addChild(capability, 52, 2, null);
                property = devParser.addChild(capability, 43, 2, null);
                devParser.addChildStr(property, 24, 2, "role");
                devParser.addChildStr(property, 8, 2, "text/plain");
                devParser.addChildStr(property, 35, 2, "Inbox");
                devParser.addChildStr(property, 35, 2, "Outbox");
                devParser.addChildStr(property, 35, 2, "Drafts");
                devParser.addChildStr(property, 35, 2, "Sent");
                capability = devParser.addChild(dataStore, 31, 2, null);
                for(int i = 0; i < 7; i++)
                    devParser.addChildStr(capability, 32, 2, syncTypes[i]);

            }
        }
        // getBinDoc writes the encoded bytes into os and their count into datsize.
        devParser.getBinDoc(os, datsize, false);
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the char array has datsize chars
            // and keeps every byte value.
            String binDoc = new String(os.toByteArray(), "ISO-8859-1");
            char[] acharacter = binDoc.toCharArray();
            m_OutParser.addChild(aMsg, 15, 0, acharacter, datsize.value, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * @return
     */
    protected boolean receiveData()
    {
        IntHolder replyLen = new IntHolder();
        IntHolder reqLen = new IntHolder();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        IntHolder resultCode = new IntHolder();

        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
        {
        	return false;
        }
        // The first round reads the reply left by the previous exchange, since only processSync
        // sets m_Final.
        while(!m_Final) { //if no more is set
            boolean flag;
            checkHeader();
            VectorHolder vech = new VectorHolder();
            buildInitHeader(vech, false);
            try {
            	// The header status is answered with command reference 0, the IMEI as source and
            	// the URL as target.
            	if (!checkHeaderStatus()) {
	            	addStatusReply(vech.value, 0, m_env.getIMEI(), m_SyncMLURL, 
						   (byte) 44, 500, null, m_MsgRef);
	                return false;
	            }else{
	            	addStatusReply(vech.value, 0, m_env.getIMEI(), m_SyncMLURL, 
						   (byte) 44, 200, null, m_MsgRef);
	            }
            }catch (PCBRuntimeException e) {
            	addStatusReply(vech.value, 0, m_env.getIMEI(), m_SyncMLURL, 
						   (byte) 44, 500, null, m_MsgRef);
				ScreenSync.setCurrentSyncStatus( e.getErrorCode() );
            	syncTriggerHandler.setAbortSync(true);
            	return false;
			}

            try {

				receiveStati();
			} catch (PCBRuntimeException e) {
            	ScreenSync.setCurrentSyncStatus( e.getErrorCode() );
            	syncTriggerHandler.setAbortSync(true);
            	return false;
			}
            if ( syncTriggerHandler.isSyncAborted() )
			{
			     // Return from this function, because the sync should be cancelled
				return false;
			}
            flag = processSync(vech.value);
            if(!flag) {
                return false;
            }
            // Only sessions whose engines are all fOneWayClient or fRefreshClient stop here;
            // others post this message so its statuses and maps reach the server.
            if(m_EngineCount == 0 && m_Final && m_ClientOneWayOnly) {
                return true;
            }

            // Token 18 is appended to each message this loop sends, the same token whose presence
            // in a reply sets m_Final.
            m_OutParser.addChild(vech.value, 18, 0, null);
            m_OutParser.getBinDoc(request, reqLen, false);
            
            long time = System.currentTimeMillis();
            
            amountOfBytes = amountOfBytes  + reqLen.value;
         
            flag = HTTP_PostAsyncEx(m_SyncMLURL, request.toByteArray(), reqLen.value, reply, replyLen, resultCode); 
            
            if(!flag) {
                return false;
            }
                    
            amountOfBytes = amountOfBytes  + replyLen.value;
            milisecondOfNetworkDuration = milisecondOfNetworkDuration + (System.currentTimeMillis() - time);
            
            request = new ByteArrayOutputStream();

            if ( syncTriggerHandler.isSyncAborted() ) // Check if the sync should abort
			{
				// Return from this function, because the sync should be abort
				return false;
			}

            m_CmdID.value = 1;
            m_ItemCount = 0;

            // If processSync of this round set m_Final, the loop ends after this post and the new
            // reply is left for the caller.
            if(reply != null && replyLen.value > 0) {
                m_Parser = null;
                m_Parser = new SCLParser(m_FileHandler);
                m_Parser.parse(reply.toByteArray(), replyLen.value);
                reply = new ByteArrayOutputStream();
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    //process the sync item status message.
    private void receiveStati(){
        SCLItem item = m_Parser.findItemEx(null, 43, 0);
        if(item != null) {
            for(Enumeration pos = item.getM_Children().elements();pos.hasMoreElements();) {
            	pump();	// Update the gui
            	if ( syncTriggerHandler.isSyncAborted() ) // Check if the sync should abort
    			{
    				// Return from this function, because the sync should be abort
    				return;
    			}
                StringHolder cmdref = new StringHolder();
                StringHolder msgref = new StringHolder();
                StringHolder cmd = new StringHolder();
                StringHolder data = new StringHolder();
                SCLItem item1 = (SCLItem)pos.nextElement();
                Vector vctr1 = item1.getM_Children();
                switch(item1.getM_Tok()){
                    case 41:
                        m_Parser.getItemValueEx(vctr1, 12, 0, cmdref);
                        m_Parser.getItemValueEx(vctr1, 28, 0, msgref);
                        m_Parser.getItemValueEx(vctr1, 15, 0, data);
                        m_Parser.getItemValueEx(vctr1, 10, 0, cmd);
                        processSyncItemStatus(cmdref.value, msgref.value, cmd.value, data.value);
                        break;

                    default:
                    	break;
                                  
                }
            }
        }
    }
    
    /**
     * Changes the sync type of the first engine whose client database equals target exactly,
     * case-sensitive unlike findEngineByTarget: fFastSync becomes fSlowSync, fOneWayClient
     * fRefreshClient, fOneWayServer fRefreshServer, and any other type fSlowSync. No match changes
     * nothing.
     */
    private void resetSyncType(String target) {
    	for(Enumeration pos = m_EngineList.elements(); pos.hasMoreElements();) {
            SCLEngine engine = (SCLEngine)pos.nextElement();
            if (!engine.getClientDB().equals(target)) {
            	continue;
            }
            int syncType = engine.getSyncType();
            switch (syncType) {
            case SCLEngine.fFastSync:
            	engine.setSyncType(SCLEngine.fSlowSync);
            	break;
            case SCLEngine.fOneWayClient:
            	engine.setSyncType(SCLEngine.fRefreshClient);
            	break;
            case SCLEngine.fOneWayServer:
            	engine.setSyncType(SCLEngine.fRefreshServer);
            	break;
            default:
            	engine.setSyncType(SCLEngine.fSlowSync);
            	break;
            }
            break;
        }
    }

    /**
     * @return
     */
    protected boolean sendData(){
        IntHolder replyLen = new IntHolder();
        IntHolder reqLen = new IntHolder();
        IntHolder resultCode = new IntHolder();
        boolean firstRun = true;
        pump();	// Update the gui
        if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
        {
        	return false;
        }
        
        while(m_EngineCount != 0) {
            
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            replyLen.value = 0;
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            reqLen.value = 0;

            checkHeader();
        	VectorHolder vech = new VectorHolder();
		    buildInitHeader(vech, false);
        	try
    		{
        		if(!checkHeaderStatus()) {
		        	ScreenSync.setCurrentSyncStatus(Status.fFail);
		        	syncTriggerHandler.setAbortSync(true);
    				return false;
    			}else{
    				addStatusReply(vech.value, 0, m_env.getIMEI(), m_SyncMLURL, 
    						   (byte) 44, 200, null, m_MsgRef); 
    			}
        	}
    		catch (PCBRuntimeException e)
    		{
    			ScreenSync.setCurrentSyncStatus( e.getErrorCode() );
            	syncTriggerHandler.setAbortSync(true);
				return false;
			}
            // The alert statuses answer the alerts initialize sent, so only the first round, which
            // reads initialize's reply, checks and answers them.
            if(firstRun) {
                try {	
	                if(!checkAlertStatus()) {
	                	ScreenSync.setCurrentSyncStatus(Status.fFail);
	                	syncTriggerHandler.setAbortSync(true);
	                	return false;
	                }
                }
                catch (PCBRuntimeException e)
        		{
                	ScreenSync.setCurrentSyncStatus( e.getErrorCode() );
                	syncTriggerHandler.setAbortSync(true);
    				return false;
    			}
                addAlertStatus(vech.value);
                firstRun = false;
	          
            }
            try {
	            receiveStati();
            }catch (PCBRuntimeException e) {
               	ScreenSync.setCurrentSyncStatus( e.getErrorCode() );
               	syncTriggerHandler.setAbortSync(true);
       			return false;
   			}
            
            pump();	// Update the gui
            if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
            {
            	return false;
            }
            
            // The message may end before all items fit; m_EngineCount then stays above 0 and the
            // next round continues.
            addSyncCmd(vech.value);
            m_OutParser.getBinDoc(request, reqLen, false);
            
            long time = System.currentTimeMillis();

            amountOfBytes = amountOfBytes + reqLen.value;
            
            boolean posted = HTTP_PostAsyncEx(m_SyncMLURL, request.toByteArray(), reqLen.value, reply, replyLen, resultCode);
                       
            if(!posted) {
              return false;
            }
            
            amountOfBytes = amountOfBytes + replyLen.value;
            milisecondOfNetworkDuration = milisecondOfNetworkDuration + (System.currentTimeMillis() - time);
            
            pump();	// Update the gui
            if (syncTriggerHandler.isSyncAborted()) // Check if the sync should abort
            {
            	return false;
            }

            m_CmdID.value = 1;
            m_ItemCount = 0;
            
            if(reply != null && replyLen.value > 0) {
                
            	// This reply is what the next round, or receiveData after the loop, reads.
            	m_Parser = new SCLParser(m_FileHandler);
            	m_Parser.parse(reply.toByteArray(), replyLen.value);
                m_OutParser = new SCLParser(m_FileHandler);
                try {
                    reply.close();
                } catch (IOException e) {
                }
            } else {
                try {
                    reply.close();
                } catch (IOException e) {
                }
                return false;
            }
        }
        return true;
    }

    // this method forms an status report based on the seeting.
    private Vector addStatusReply(Vector vect, int cmdRef, String sourceSt,
    							  String targetStr, byte tok, int data,
    							  SCLItem tSclItem, int msgRef)
    {
        int lmsgRef = msgRef != -1 ? msgRef : m_MsgID;

        String token = SyncMLTags.getTagName(tok, 0);
        Vector vctr2 = null;
        vctr2 = m_OutParser.addChild(vect, 41, 0, null);
        m_OutParser.addChild(vctr2, 11, 0, m_CmdID.value, null);
        m_CmdID.value++;
        m_OutParser.addChild(vctr2, 28, 0, lmsgRef, null);
        m_OutParser.addChild(vctr2, 12, 0, cmdRef, null);

        if (sourceSt != null && sourceSt.length() > 0)
        	m_OutParser.addChild(vctr2, 40, 0, sourceSt, null);
        if (targetStr != null && targetStr.length() > 0)
        	m_OutParser.addChild(vctr2, 47, 0, targetStr, null);

        if (token != null)
        	m_OutParser.addChild(vctr2, 10, 0, token, null);
        m_OutParser.addChild(vctr2, 15, 0, data, tSclItem);
        return vctr2;
    }

   
    /**
     * Adds the client name under token 39 and the server name under token 46, skipping either when
     * null or empty.
     */
    private void setSourceAndTarget(Vector output, String client, String server) {
        Vector vctr2;
        if( client != null && client.length() != 0) {
            vctr2 = m_OutParser.addChild(output, 39, 0, null);
            m_OutParser.addChild(vctr2, 23, 0, client, null);
        }
        if( server != null && server.length() != 0) {
            vctr2 = m_OutParser.addChild(output, 46, 0, null);
            m_OutParser.addChild(vctr2, 23, 0, server, null);
        }
    }

    private void dumpTraffic (SCLParser parser, String direction) {
        if (m_FileHandler != null) {
            System.currentTimeMillis();
        }
    }

   
    /**
     * Puts the next piece of an outgoing item's data into data and sets boolholder when more of
     * the item is left for a later message. Returns false when the item has no data or cannot be
     * read. Returns true with data left unset when this message has no room, and
     * insertSyncItems then closes the message.
     */
    private boolean calcMoreItemAndGetData(SCLEngine engine, SyncItem client, CharArrayHolder data, long conpressedLen, BooleanHolder boolholder)
    {
        // Deletes need no data: they get an empty array, count toward the item limit, and never
        // continue into another message.
        if(client.m_Command == SyncML.fDel) {
            boolholder.value = false;
            data.value = new char[0];
            engine.setStartSentData(true);
            m_ItemCount++;
            return true;
        }

        boolean rc;
        if(!client.isStreamingItem()) {
            rc = engine.getItemData(client, m_DataBase);

            // Loading can leave the item a delete, which is then sent like one, without data.
            if(client.m_Command == SyncML.fDel) {
                boolholder.value = false;
                data.value = new char[0];
                engine.setStartSentData(true);
                m_ItemCount++;
                return true;
            }
        }
        else  {
            rc = client.openL();

        }
        // A failed load or open, or an empty item, returns false so insertSyncItems skips it.
        if(!rc) {
            return false;
        }
        engine.setStartSentData(true);
        long overallLen = client.getOverallLength(false);
        if(overallLen < 1L) {
            return false;
        }


        //is a custom max msc msize
        int selectedMaxMsgSize = m_MaxMsgSize;
        // Video always uses maxMM_MsgSize, images only when the feature is on, and other types
        // m_MaxMsgSize.
        if ((this.useMMCustomMsgSize && client.m_DataType == SCLEngine.fImages) || (client.m_DataType == SCLEngine.fVideo)) {
            selectedMaxMsgSize = this.maxMM_MsgSize;
        }

        //can be more or less
        long leftWorkingBlockMsgSpace = (int)(selectedMaxMsgSize * 0.95) - m_OutParser.getOutLen();
        // With under 200 chars left, data stays unset. insertSyncItems treats that as a full
        // message and the item goes into the next one.
        if(leftWorkingBlockMsgSpace < 200L) {
            return true;
        }
        // More than 50 items also leaves data unset, so insertSyncItems closes the message.
        if(m_ItemCount > 50) {
            return true;
        }
        m_ItemCount++;
        data.value = client.read(leftWorkingBlockMsgSpace);
        // Reading nothing counts as failure, and the item is skipped for this message.
        if(data.value == null || client.m_LastBytesRead < 1L) {
            return false;
        }
        // The item is complete only when less than the room was read and all its bytes have been
        // read; otherwise the next message carries more. Example: reading 10000 of 10000 bytes
        // with 175000 room ends the item; reading exactly 175000 of 400000 marks more.
        if(client.m_LastBytesRead < leftWorkingBlockMsgSpace && overallLen <= client.m_OverallBytesRead)
            boolholder.value = false;
        else
            boolholder.value = true;
        return true;
    }

	public CustoUpdateHandler getM_custoUpdateHandler() {
		return m_custoUpdateHandler;
	}

	public void setCustoUpdateHandler(CustoUpdateHandler custoUpdateHandler) {
		this.m_custoUpdateHandler = custoUpdateHandler;

	}
	

	/**
	 * Replaces the handler given to the constructor; every later abort check uses the new one.
	 */
	public void setSyncTriggerHandler(SyncTriggerHandler syncTriggerHandler)
	{
		this.syncTriggerHandler = syncTriggerHandler;
	}

	
	/**
	 * Left to subclasses; this class provides initialize, initializeSync, sendData, receiveData
	 * and finishSync as protected steps, and does not read the two flags itself.
	 */
	public abstract boolean  performSync(boolean isHTTPAuth, boolean authPasswordStored);
	
	/**
	 * Closes the streams of streaming items in every engine's list and then the HTTP handler. Any
	 * exception inside the try, including one from a handler that was never set, is swallowed, and
	 * the debug line is still written.
	 */
	public void cleanUp() {
		try {
			if(m_EngineList == null) {
				return;
			}
			for(Enumeration e = m_EngineList.elements(); e.hasMoreElements(); ) {
			        SCLEngine engine = (SCLEngine)e.nextElement();
			        Vector dataList = engine.getDataList();
			        Enumeration objs = dataList.elements();
			        while(objs != null && objs.hasMoreElements()) {
			                SyncItem syncItem = (SyncItem)objs.nextElement();
			                if(syncItem != null && syncItem.isStreamingItem()) {
			                        syncItem.closeStreams();
			                }
			        }
			}
			m_Http.close();
		} catch (Exception e) {
		}
		Log.debug("SCLSession::cleanUp - EXIT");
	}

	 /** Return the correct error code for an error message
	  * 
	  * @param where Where is the error?
	  * @param data the error data
	  * */
	 private int getErrorCode(int where, String data){
	 	// Codes we are searching for
	 	// 500...599 server error
	 	int errorCode = -1;
	 	try
	 	{
	 	errorCode = Integer.parseInt(data);
	 	}
	 	catch (NumberFormatException nfe)
	 	{
	 		errorCode =-1;
	 	}
	 	// 508 is left out, so it yields -1 here; checkAlertStatus handles it before calling this
	 	// method.
	 	if ((errorCode != -1) && (errorCode >= 500) && (errorCode <= 599)&& errorCode != 508)
	 	{
			return Status.fServerError;
	 	}
	
		else if (where == ALERT)
		{
			if ("402".equals(data)){
				return Status.fBillingError;
			}
			if ("409".equals(data)){
				return Status.fSyncAlreadyRunning;
			}
			
			if ("403".equals(data)){
				return Status.fBlocked;
			}
		}
	
		if ( (where == COMMAND))
		{
			if ("420".equals(data)){
				return Status.fNoStorage;
			}
		}
	 	return -1;
	 }

}
