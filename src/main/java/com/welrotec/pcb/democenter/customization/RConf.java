package com.welrotec.pcb.democenter.customization;

import android.content.Context;

import com.welrotec.pcb.democenter.SyncApp;
import com.welrotec.pcb.democenter.datatypes.RCEventMessage;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidHttpHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.remotecusto.RCTokens;
import com.cylevan.core.remotecusto.RemoteConfig;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the tables of the currently loaded remote customization. The static methods fetch the
 * config held by AndroidRemoteCustoHandler and cast it to RConf, so any other RemoteConfig
 * implementation there makes the cast throw ClassCastException. When no config is loaded, they
 * return the supplied default, or null, false or "" where no default is taken. The
 * underscore-prefixed instance methods do the actual table lookups.
 */
public class RConf implements RemoteConfig {
 
	   /*
     * Return the version of the graphics package.
     */
    public static String getGraphicsVersion()
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config.getLocalGraphicsVersion() : null;
    }
	
	public static String getVersion() {
		RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
		return config != null ? config.getLocalVersion() : null;
	}
	
    /*
     * Return the URL of the getHelpURL page.
     */
    public static String getHelpURL(Context c)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getHelpURL(c) : null;
    }	
    
    public String _getHelpURL(Context c)
    {
        String url;
        
        if (help != null)
        {
            url = help;
        }
        else
        {
            // With no help URL configured, a service-relative path is used.
            url = "/syncml_client/android/"+"/help.html";
        }        

        // If the getHelpURL is a relative url, then forward to the service.
        if ( url.indexOf("://") < 0)
        {
            AndroidProfileStorageHandler psh = AndroidProfileStorageHandler.getInstance(c);
            psh.getSelectedProfile();

            String tmpUrl = null;
            // The base comes from the string table entry "BaseURL", not from the credentials
            // table. It is null when that entry is absent.
            tmpUrl = getStr("BaseURL", null); 
            tmpUrl = AndroidHttpHandler.getService(tmpUrl);

            url = tmpUrl + url;
        }
        
        return url;
    }    

    /**
     * Retrieves a localized string for the supplied token.
     */
    public static String getStr(String token, String def)
    {
        String tmp = getRawStr(token, def);
        // A backslash followed by n in the customization text becomes a real line break. For
        // example, "A\\nB" becomes two lines. The result is null only when the entry is missing
        // and def is null.
        return tmp == null ? null : tmp.replace("\\n", "\n");
    } 
    
    private static String getRawStr(String token, String def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        // With no configuration loaded, def is returned.
        return config!=null ? config._getString(token, def) : def;
    }
    
    /**
     * Retrieves a localized string for the supplied resource id.
     */
    public static String getStr(int resId) 
    {
    	return SyncApp.getContext().getResources().getString(resId);
    }   
    
    /**
     * Retrieves the event data (eg. callback) associated with the token to use
     * after the event has occurred.
     */
    public static String getEventData(String token)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getEventData(token) : null;
    }
    
    /**
     * Retrieves the event data (eg. callback) associated with the token to use
     * after the event has occurred.
     */
    public String _getEventData(String token)
    {
    	String eventdata = null;
    	
        if (getStringTable() == null)
        {
            return null;
        }

        // Callbacks are stored under token + ".Callback" in the events table. An absent entry
        // gives null.
        String data = (String) getEventsTable().get(token + ".Callback");
        
        if (data != null)
        {
        	eventdata = data;
        }
        
        return eventdata;
    }
    
    /**
     * Returns the URL associated with the supplied database ID.
     */
    public static String getDatabase(String database, String def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getDatabase(database, def) : def;
    }

    /**
     * Returns the Server Database associated with the supplied database ID.
     */
    public static String getDatabaseServerDB(String database, String def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getDatabaseServerDB(database, def) : def;
    }
        
    /**
     * Determines if an database is enabled.
     */
    public static boolean isDatabaseEnabled(int database)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();
        // Without a loaded configuration, every database is reported disabled.
        boolean enabled = false;
        
        if (config != null)
        {
        	enabled = config._isDatabaseEnabled(database);
        }

        // This check runs after the configuration lookup so that it overrides it. Database 2 is
        // reported disabled on devices without calendar API support, even when the customization
        // enables it.
        if ((!AndroidEnvironmentHandler.isCalendarApiSupported()) && (database == SCLEngine.fAppointments)){ 	
        	// calendar is disabled when the calendar API is not supported
	        enabled = false; 
        }
        
        return enabled;
    }  
    
    /*
     * Determines if an database is default enabled.
     */
    public static boolean isDatabaseDefaultEnabled(int database)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();
        boolean enabled = false;
        
        if (config != null)
        {
        	enabled = config._isDatabaseDefaultEnabled(database);
        }

        if ((!AndroidEnvironmentHandler.isCalendarApiSupported()) && (database == SCLEngine.fAppointments)){ 	
        	// calendar is disabled when the calendar API is not supported
	        enabled = false; 
        }
        
        return enabled;
    }  
     
    /**
     * Determines if a feature is enabled.
     */
    public static boolean isFeatureEnabled(String token, boolean def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._isFeatureEnabled(token, def) : def;
    }
    
    /**
     * Determines if the feature is default enabled.
     */
    public static String getFeatureDefaultEnabled(String token, SyncProfile profile, String def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();
            
        String defenable;
        String settingsDefaultEnable;
        if (config != null)
        {
            defenable = config._getFeatureDefaultEnabled(token, profile, def); 
        }
        else
        {
            //Use user settings if exist
            settingsDefaultEnable = (String) profile.getConfigValue(token + ".DefaultEnable");
            
            if (settingsDefaultEnable == null)
            {
                defenable = def;
            }
            else
            {
                defenable = settingsDefaultEnable;
            }
        }
               
        return defenable; 
    }    

    /**
     * Determines if the feature is default enabled.
     */
    public static boolean isFeatureDefaultEnabled(String token, SyncProfile profile, boolean def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        boolean defenable;
        String settingsDefaultEnable;
        
        if (config != null)
        {
            defenable = config._isFeatureDefaultEnabled(token, profile, def); 
        }
        else
        {
            settingsDefaultEnable = (String) profile.getConfigValue(token + ".DefaultEnable");
            
            if (settingsDefaultEnable == null)
            {
                defenable = def;
            }
            else
            {
                defenable = StringUtil.strToBoolean(settingsDefaultEnable);
            }
        }    
            
        return defenable; 
    }

    /**
     * Retrieves the default image path from remote customization.
     */
    public static String getDefaultPathImages(String def)
    {
        return getDefaultPath(32, def, "Images.DefaultPath");
    }
    
    /**
     * Retrieves the default video path from remote customization.
     */
    public static String getDefaultPathVideo(String def)
    {
        return getDefaultPath(64, def, "Videos.DefaultPath");
    }
    
    private static String getDefaultPath(int db, String def, String datatypeid)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getDefaultPath(db, def, datatypeid) : def;
    }
    
    private String _getDefaultPath(int db, String def, String datatypeid)
    {
        String defpath;
        
        // Paths are looked up by datatypeid alone, such as "Images.DefaultPath" or
        // "Videos.DefaultPath".
        String data = (String) getDatabasesTable().get(datatypeid);

        if (data == null)
        {
            defpath = def;
        }
        else
        {
            defpath = data;
        }
        return defpath;
    }
    
    /*
     * Determines if the feature is default enabled.
     */
    public boolean isFeatureDefaultEnabled(String token, SyncProfile profile, boolean def, boolean getremote)
    {
        boolean defenable;
        
        String settingsDefaultEnable = (String) profile.getConfigValue(token + ".DefaultEnable");
        
        // With getremote true, the miscellaneous table wins and the profile value is ignored. If
        // the table has no entry, def is returned. With getremote false, a profile value takes
        // precedence.
        if (settingsDefaultEnable == null || getremote)
        {
            String data = (String) getMiscellaneousTable().get(token + ".DefaultEnable");
            
            if (data == null)
            {
                if (!getremote && settingsDefaultEnable != null)
                {			
                	defenable = StringUtil.strToBoolean(settingsDefaultEnable);			
                }
                else
                {
                	defenable = def;						
                }
            }
            else
            {
            	// Only the exact text "YES" counts as true. "yes", "true" and "1" all give false.
            	defenable = parseBoolean(data).booleanValue();			
            }
            
        }
        else
        {
            defenable = StringUtil.strToBoolean(settingsDefaultEnable);			
        }
        return defenable; 
    }  

    
    /**
     * Returns the retry intervals configured for re-syncing after a failed
     * synchronization attempt.
     */
    static public int[] getFeatureAutoRetryValue( SyncProfile profile)
    {
        String s = "";
        String retry;
        StringTokenizer strings;
        Vector<Integer> tokens = new Vector<Integer>();
        
        // The value is a comma-separated list of intervals. For example, "30, 60,,abc,120" gives
        // {30, 60, 120}. Blank and non-numeric entries, and numbers outside int range, are skipped
        // silently. Negative numbers, order and duplicates are kept as given. An empty value
        // yields a zero-length array.
        s = RConf.getFeatureValue("SyncAutoRetry", profile, "");
        strings = new StringTokenizer(s, ",", false);        
        
        while (strings.hasMoreTokens()) {
            retry = strings.nextToken().trim();
            if (retry.length() > 0) {		
                try {
                    int val = Integer.valueOf(retry).intValue();
                    tokens.addElement(new Integer(val));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        
        int[] vals = new int[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            vals[i] = tokens.get(i).intValue();
        }
        
        return vals; 
    }

    /**
     * Returns the value associated with a token. An optional default value
     * may be provided.
     */
    public static String getFeatureValue(String token, SyncProfile profile, String def)
    {
        String val;
        
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();
        
        if (config != null)
        {
            val = config._getFeatureValue(token, profile, def);
        }
        else
        {
        	if (profile != null) {	
        		//Use user settings if exist
        		String settingsvalue = (String)profile.getConfigValue(token + ".Value");
        		// Without a configuration, the profile's token + ".Value" entry is used, and def
        		// only when that entry is absent or there is no profile.
        		if (settingsvalue != null)
        			return settingsvalue;
        	}

        	val = def;
        }                        
        return val;    	
    }    
    
    /**
     * Returns the value associated with a token. An optional default value
     * may be provided.
     */
    public static String getCredentialValue(String token, SyncProfile profile, String def)
    {
        String val;
        
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();
        
        if (config != null)
        {
            val = config._getCredentialValue(token, profile, def);
        }
        else
        {
        	if (profile != null) {	
        		//Use user settings if exist
        		String settingsvalue = (String)profile.getConfigValue(token);		
        		// Without a configuration, the profile entry under the bare token is used, and def
        		// only when it is absent.
        		if (settingsvalue != null)						
        			return settingsvalue;
        	}

        	val = def;
        }                        
        return val;    	
    }
    
    /**
     * Returns the value associated with the token.
     */
    public static String getMediaLibValue(String token, String def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getMediaLibValue(token, def) : def;
    }
    
    /**
    @brief method to know if basepath/url is changed in the remote customization
     */
    public static boolean urlChanged(String strLastBasePath) {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._urlChanged(strLastBasePath) : false;
    }
    
    public static void refreshCredentials(SyncProfile profile)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        if (config != null) { config._refreshCredentials(profile); }
    }

    public static void refreshDatabases(SyncProfile profile)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        if (config != null) { config._refreshDatabases(profile); }
    }
    
    /**
     * Returns the remote customization page for the supplied profile.  If this
     * value is stored in the profile, it is returned, otherwise the value 
     * stored in the remote customization XML is returned.  If neither exist,
     * a blank string is returned.
     */
    public static String getRemoteCustoUrl(SyncProfile profile)
    {
        String settingsURL = null;

        if (profile != null)
        {
            settingsURL = (String) profile.getConfigValue("RemoteCustomizationURL");
            
            if (settingsURL != null)
            {
                return settingsURL;
            }
        }

        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getSettingsURL() : "";
    }    
    
    /**
     * Returns the remote customization XML page as a URL.
     */
    static public String getCustoURL(SyncProfile profile)
    {
        // If neither the profile nor the customization supplies a URL, this yields just
        // "/customizations.oja".
        return getRemoteCustoUrl(profile) + "/customizations.oja";       
    }

    static public void getCustomizationHTTPHeaders( Hashtable map, Context c)
    {
        String manufacturer = "EXAMPLESOFT";
        String model = "SyncML Client - Android";
        
        try
        {
            // If the lookup throws IllegalStateException, the built-in manufacturer name is kept.
            manufacturer = getStr("Manufacturer", "EXAMPLESOFT");
        }
        catch (IllegalStateException e)
        {
        } 
        
        // Hashtable rejects null values, so every header value put here must be non-null,
        // including the version name.
        map.put("X-CLIENTOS", "Android"+ ", " + "SyncML" + ", " + "123");
        map.put("X-CLIENTSCREEN", 0 + "," + 0);
        map.put("X-CLIENTMANUFACTURER", manufacturer);
        // For example, version name "2.1" gives "SyncML Client - Android 2.1".
        model = model + " " + AndroidEnvironmentHandler.getVersionName(c);
        map.put("X-CLIENTMODEL", model);
        map.put("X-CLIENTOEMINFO", "Android");
        map.put("X-SWVERSION", AndroidEnvironmentHandler.getVersionName(c));
    }

       
    //------------------------------------------------------------------------------------------
    //
    // Local Member data
    //
    //------------------------------------------------------------------------------------------

    /**
     * String table containing all localized strings. Stored by ID. 
     */
    private Hashtable stringtable;

    /**
     * Event table - contains data accessed when the get event occur 
     */
    private Hashtable eventsTable;

    /**
     * Credentials Table.  Contains login credentials such as base URL, login and password.
     */
    private Hashtable credentials;

    /**
     * Media Lib Table.  Contains media library settings.
     */
    private Hashtable mediaLib;
    
    
    /**
     * Miscellaneous Table.  Contains Misc settings such as default sync features.
     */
    private Hashtable miscellaneousTable;    

    /**
     * Table containing database-specific information, such as default URL and behavour.
     */
    private Hashtable databasesTable;

    /**
     * The location to find the getHelpURL content.
     */
    private String help;
    
    /**
     *The location to find the setting URL.
     */
    private String settingsURL;
    
    /**
     * The graphics table
     */
    private Hashtable graphicsTable;       

    /**
     * The version string of the current XML file
     */
    private String version;

    /**
     * The version string of the graphics file in use.
     */
    private String graphicsVersion; 
    
    /*
     * The Caption of the Application
     */
    private String caption;
    
    /*
     * The date/time format.
     */
    private String dateFormat;

    //------------------------------------------------------------------------------------------
    //
    // Calls implementing the RemoteConfig interface
    //
    //------------------------------------------------------------------------------------------
    
    /**
     * Returns the URL associated with the supplied database key.
     */
    public String _getDatabase(String database, String def)
    {
        String url;
        
        String data = (String) getDatabasesTable().get(database);
        
        if (data == null)
        {
            url = def;
        }
        else
        {
            url = data;
        }
        
        return url;        
    }

    /**
     * Returns the Server Database associated with the supplied database key.
     */
    public String _getDatabaseServerDB(String database, String def)
    {
        String url;
        
        // The server database is stored under the key database + ".ServerDB".
        String data = (String) getDatabasesTable().get(database + ".ServerDB");
        
        if (data == null)
        {
            url = def;
        }
        else
        {
            url = data;
        }
        
        return url;        
    }
    
    /**
     * The URL used to retrieve the remote configuration page.
     * If this value is not available, a blank string is returned.
     */
    public String _getSettingsURL()
    {
        // This never returns null, so getRemoteCustoUrl falls back to "" rather than null.
        return settingsURL==null ? "" : settingsURL;
    }
    
    /**
     * The version of the dynamic graphics package. If no version is defined, this 
     * method returns null;
     */
    public String getLocalGraphicsVersion()
    {
        return graphicsVersion;
    }    
    
    /**
     * Returns the current version of the XML file. If this value is available, it
     * is returned as a string, otherwise, null is returned.
     */
    public String getLocalVersion()
    {
        return version;
    } 
    
    /*
     * Determines if the feature is default enabled. Do not get from Remote Custo
     */
    public String _getFeatureDefaultEnabled(String token, SyncProfile profile, String def)
    {
        return getFeatureDefaultEnabled(token, profile, def, false); 
    }
    
    /*
     * Determines if the feature is default enabled. Gets from RC if getremote == true
     */
    public String getFeatureDefaultEnabled(String token, SyncProfile profile, String def, boolean getremote)
    {
        String defenable;
        String settingsDefaultEnable = null;
        
        if (profile != null) {	
            //Use user settings if exist
            settingsDefaultEnable = (String) profile.getConfigValue(token + ".DefaultEnable");
            
            if (settingsDefaultEnable != null && !getremote)
            {
                return settingsDefaultEnable;
            }
        }	
            
        // The same precedence applies as in getFeatureValue, using the key token +
        // ".DefaultEnable".
        defenable = (String) getMiscellaneousTable().get(token + ".DefaultEnable");
        
        if (defenable == null)
        {	
            if (!getremote && settingsDefaultEnable != null)
            {
                defenable = settingsDefaultEnable;
            }
            else
            {
                defenable = def;						
            }
        }			
        return defenable; 
    }

    /*
     * Returns default enabled value. Do not get from Remote Custo
     */
    public boolean _isFeatureDefaultEnabled(String token, SyncProfile profile, boolean def)
    {
        return isFeatureDefaultEnabled(token, profile, def, false); 
    }
    
    /**
     * Returns the value associated with a token. An optional default value
     * may be provided.  Do not get from Remote Custo
     */    
    public String _getFeatureValue(String token, SyncProfile profile, String def)
    {
        return getFeatureValue(token, profile, def, false);
    }
       
    /**
     * Returns the value associated with a token. An optional default value
     * may be provided.  Get from Remote Custo if getremote == true
     */    
    protected String getFeatureValue(String token, SyncProfile profile, String def, boolean getremote)
    {
        String defvalue;
        String value;
        
        value = null;		
        if (profile != null) {	
            //Use user settings if exist
            value = (String) profile.getConfigValue(token + ".Value");
            
            // The profile value under token + ".Value" wins unless getremote is set. With
            // getremote set, the miscellaneous table wins, and def is returned when it has no
            // entry, even if the profile has a value.
            if (value != null && !getremote)
            {
                return value;
            }
        }	
            
        defvalue = (String) getMiscellaneousTable().get(token + ".Value");
        
        if (defvalue == null) 
        {
            if (!getremote && value != null)
            {
                defvalue = value;
            }
            else
            {
                defvalue = def;						
            }
        }
        return defvalue; 

    }

    /** 
     * Parse a string and return a boolean value.
     */
    private Boolean parseBoolean(String s)
    {
        // This is case-sensitive. Only "YES" maps to true, every other non-null string maps to
        // false, and null stays null.
        if (s == null) {
            return null;
        } else if ((s).equals("YES")) {
            return new Boolean(true);
        } else {
            return new Boolean(false);
        }
    }    
    
    /**
     * !!! Local use only !!!
     * Set the version string of the XML file.
     */
    public void setVersion(String version)
    {
        this.version = version;
    } 

    /**
     * Determines if a feature is enabled.
     */
    public boolean _isFeatureEnabled(String token, boolean def)
    {
        String data = (String) getMiscellaneousTable().get(token + ".Enable");
        
        if (data != null)
        {
            // A present entry disables the feature unless it is exactly "YES", whatever def says.
            // Def applies only when the key is absent.
            return data.equals("YES");
        }
        
        return def;
    }
    
    /**
     * !!! Local use only !!!
     */
    protected Hashtable getStringTable()
    {
        // When no table is set, a new empty Hashtable is returned on every call. Entries put into
        // that result are not kept.
        return stringtable==null ? new Hashtable() : stringtable;
    }
    
    /**
     * !!! Local use only !!!
     */
    protected Hashtable getEventsTable()
    {
        return eventsTable==null ? new Hashtable() : eventsTable;        
    }    
    
    /**
     * !!! Local use only !!!
     * Sets the RConf string table;
     */
    public void setStringTable(Hashtable stringtable)
    {
        this.stringtable = stringtable;
    }
    
    /**
     * !!! Local use only !!!
     */
    protected Hashtable getMiscellaneousTable()
    {
        // Unlike the string, events and graphics tables, this returns the field as is. Lookups
        // through it require setMiscellaneousTable to have been called with a non-null table.
        return miscellaneousTable;
    }
    
    /**
     * Returns mediaLibTable;
     */
    protected Hashtable getMediaLibTable()
    {
        // This is returned as is, so _getMediaLibValue requires setMediaLibTable to have been
        // called with a non-null table.
        return mediaLib;
    }
    
    /**
     * Sets mediaLibTable;
     */
    public void setMediaLibTable(Hashtable mediaLib)
    {
        this.mediaLib = mediaLib;
    }

    /**
     * Sets the events table.
     */
    public void setEventsTable(Hashtable eventstable)
    {
        this.eventsTable = eventstable;
    }

    /**
     * Sets the Miscellaneous table where miscellaneous settings are stored.
     */
    public void setMiscellaneousTable(Hashtable misc)
    {
        this.miscellaneousTable = misc;
    }
    
    /**
     * Returns the structure that represents the configuration for databases.
     * for Local Use only
     */
    public Hashtable getDatabasesTable()
    {
        // This is returned as is. Path, server-database, file-type and enable lookups require a
        // non-null table to have been set.
        return this.databasesTable;
    }
    
    /**
     * Sets the databases table where database-specific settings are stored.
     */
    public void setDatabasesTable(Hashtable databases)
    {
        this.databasesTable = databases;
    }
    
    /**
     * Returns a specific database seting from the getDatabasesTable.
     */
    public boolean _isDatabaseEnabled(int database)
    {
        int id = database;
        Integer key = new Integer(id);
        // An id missing from DATABASE_IDS gives a null name, which concatenates into the key
        // "null.Enable".
        String databaseName = RCTokens.DATABASE_IDS.get(key);        
        return _isDatabaseEnabled(databaseName, id);
    }    
    
    /**
     * Returns a specific database seting from the getDatabasesTable.
     */
    public boolean _isDatabaseEnabled(String db, int database)
    {
        Hashtable table = getDatabasesTable();
        String data = (String) table.get(db + ".Enable");
        
        // A missing "<name>.Enable" entry means disabled, and only the exact value "YES" enables.
        if (data == null)
        {
            return false;
        }
        else
        {
            return data.equals("YES");
        }
    } 
    
    /**
     * Returns a specific database seting from the getDatabasesTable.
     */
    public boolean _isDatabaseDefaultEnabled(int database)
    {
        int id = database;
        Integer key = new Integer(id);
        String databaseName = RCTokens.DATABASE_IDS.get(key);        

        Hashtable table = getDatabasesTable();
        String data = (String) table.get(databaseName + ".DefaultEnable");
        
        // A missing "<name>.DefaultEnable" entry means not enabled by default.
        if (data == null)
        {
            return false;
        }
        else
        {
            return data.equals("YES");
        }
    }    
    
    /**    
     * Sets the settings URL that points to the remote customization 
     * XML.
     */
    public void _setSettingsURL(String SettingsURL)
    {
        this.settingsURL = SettingsURL;
    }

    /**
     * Sets the getHelpURL URL for the device.
     */
    public void setHelpURL(String url)
    {
        this.help = url;
    }    

    /**
     * Returns the localized string associated with the supplied token.
     */
    public String _getString(String token, String initial)
    {
        String tmp = initial;
        
        if (getStringTable() != null)
        {
            String data = (String) getStringTable().get(token);    
            
            // A missing token yields initial unchanged, which may be null.
            if (data == null)
            {
                tmp = initial;
            }
            else
            {
                tmp = data;
            }   
        }
        
        return tmp;
    }
    
    /**
     * Returns the Credential Table that containg
     * credentials for the deviceSettings.
     */
    protected Hashtable getCredentialsTable()
    {
        // This is returned as is. Credential lookups and refreshes require setCredentialsTable to
        // have been called with a non-null table.
        return credentials;
    }
    
    /**
     * Sets the Credentials Table for device settings which
     * contains credentials for device Urls, Database Urls and
     * settings.
     */
    public void setCredentialsTable(Hashtable creds)
    {
        this.credentials = creds;
    }    
    
    /**
     @brief Checks whether the basepath/url differs from the supplied one
     */
    protected boolean _urlChanged( String lastBaseurl) {
        boolean blnCurrentBaseurl=false;
        // BaseURL is read from the credentials table, so that table must be set before this is
        // called.
        String currentBaseUrl = (String)getCredentialsTable().get("BaseURL");
        // Two null URLs count as unchanged. The one-sided null cases are handled first, so the
        // equals test is reached only with both values non-null.
        if(currentBaseUrl != null || lastBaseurl != null) {
            if(lastBaseurl == null && currentBaseUrl != null) {
                blnCurrentBaseurl=true;
            } else if (lastBaseurl != null && currentBaseUrl == null){
                blnCurrentBaseurl=true;
            }else if(!currentBaseUrl.equals(lastBaseurl)) {
                blnCurrentBaseurl=true;
            }
        }
        return blnCurrentBaseurl;
    }
    
    
    /**
     * !!! Local use only !!!
     * Sets the graphics version.
     */
    public void setGraphicsVersion(String graphicsVersion)
    {
        this.graphicsVersion = graphicsVersion;
    }
    
    /**
     * Sets the map for the graphics.
     */
    public void setGraphicsTable(Hashtable table)
    {
        this.graphicsTable = table;
    }
    
    /**
     * Returns the map for the graphics, or an empty map if none is set.
     */
    public Hashtable getGraphicsTable()
    {
        return graphicsTable==null ? new Hashtable() : graphicsTable;
    }
    
    /**
     * Returns the graphic associated with the token. If the token does not
     * match with a graphic the value is null.
     */
    public String getGraphic(String token)
    {
        // This returns null for a token with no graphic, including when no graphics table is set.
        return (String) getGraphicsTable().get(token);
    }

    /**
     * Returns the value associated with a token. An optional default value
     * may be provided.  Do not get from Remote Custo
     */
    public String _getCredentialValue(String token, SyncProfile profile, String def)
    {
        return getCredentialValue(token, profile, def, false);
    }
    
    /**
     * Returns the value associated with a token. An optional default value
     * may be provided.  Get from Remote Custo if getremote == true
     */

    protected String getCredentialValue(String token, SyncProfile profile, String def, boolean getremote)
    {
        String val = null;
        String cred = null;
        
        if (profile != null) {	
            //Use user settings if exist
            val = (String) profile.getConfigValue(token);		
            // Credentials are stored in the profile under the bare token, without the ".Value"
            // suffix that feature values use.
            if (val != null && !getremote)
            {
                cred = val;
                return cred;
            }
        }	
            
        cred = (String) getCredentialsTable().get(token);
        
        if (cred == null) {
            if (!getremote && val != null)
            {
                cred = val;
            }
            else
            {
                cred = def;						
            }
        }
        
        return cred;

    }
    
    /**
     * Returns the mediaLib value  
     */
    public String _getMediaLibValue(String token, String def)
    {
        String mediaLibVal = null;
        mediaLibVal = (String) getMediaLibTable().get(token);
        // A missing entry falls back to def, which may itself be null.
        if (mediaLibVal == null)
        {
            mediaLibVal = def;
        }
        return mediaLibVal;
    }    
    
    /**
     * Refreshes the credentials into the profile based on the data
     * in the remote configuration file.
     */
    public void _refreshCredentials(SyncProfile profile)
    {
        String data;
        
        if (profile == null)
        {
            return;
        }
        
        // BaseURL, Login and Password are each mirrored into the profile. A key absent from the
        // credentials table is removed from the profile, so no earlier value survives a refresh.
        data = (String) getCredentialsTable().get("BaseURL");
        
        if (data == null)
        {
            profile.removeConfigValue("BaseURL");
        }
        else
        {
            profile.setConfigValue("BaseURL", data);
        }  

        data = (String) getCredentialsTable().get("Login");
        
        if (data == null)
        {
            profile.removeConfigValue("Login");
        }
        else
        {
            profile.setConfigValue("Login", data);
        }  
        
        data = (String) getCredentialsTable().get("Password");
        
        if (data == null)
        {
            profile.removeConfigValue("Password");
        }
        else
        {
            profile.setConfigValue("Password", data);
        }        
    }

    /**
     * Refreshes the databases into the profile based on the data
     * in the remote configuration file.
     */
    public void _refreshDatabases(SyncProfile profile)
    {         
        
        if (profile == null)
        {
            return;
        }
        // Each block below handles one database id. If the id is enabled, the profile gets an item
        // keyed by the Integer id, created by the factory when absent, and its server database is
        // set. If it is disabled, any existing item is removed. The server database goes through
        // the static accessor, so it comes from the handler's current config, or from the given
        // literal when none is loaded.
        Hashtable table = profile.getDataStoreItemList();
        String databaseName;
        boolean enabled;
        int id;
        Integer key;
        DataStoreItem dsi;        
        
        // CONTACTS
        id = SCLEngine.fContacts;
        key = new Integer(id);
        databaseName = RCTokens.DATABASE_IDS.get(key);        
        enabled = _isDatabaseEnabled(databaseName, id);
        dsi = (DataStoreItem) table.get(key);

        if (enabled)
        {
            if (dsi == null)
            {
                dsi = DataStoreItemFactory.getDataStoreItem(id);
                table.put(key, dsi);
            }
            dsi.setServerDB(getDatabaseServerDB(databaseName, "contacts"));
        }

        if (!enabled)
        {
            if (dsi != null)
            {
                table.remove(key);
            }
        }

        // APPOINTMENTS
        id = SCLEngine.fAppointments;
        key = new Integer(id);
        databaseName = RCTokens.DATABASE_IDS.get(key);        
        enabled = _isDatabaseEnabled(databaseName, id);
        dsi = (DataStoreItem) table.get(key);

        if (enabled)
        {
            if (dsi == null)
            {
                dsi = DataStoreItemFactory.getDataStoreItem(id);
                table.put(key, dsi);
            }
            dsi.setServerDB(getDatabaseServerDB(databaseName, "appointments"));
        }

        if (!enabled)
        {
            if (dsi != null)
            {
                table.remove(key);
            }
        }        

        // TASKS
        id = SCLEngine.fTasks;
        key = new Integer(id);
        databaseName = RCTokens.DATABASE_IDS.get(key);        
        enabled = _isDatabaseEnabled(databaseName, id);
        dsi = (DataStoreItem) table.get(key);

        if (enabled)
        {
            if (dsi == null)
            {
                dsi = DataStoreItemFactory.getDataStoreItem(id);
                table.put(key, dsi);
            }
            dsi.setServerDB(getDatabaseServerDB(databaseName, "tasks"));
        }

        if (!enabled)
        {
            if (dsi != null)
            {
                table.remove(key);
            }
        }        

        // IMAGES
        id = SCLEngine.fImages;
        key = new Integer(id);
        databaseName = RCTokens.DATABASE_IDS.get(key);        
        enabled = _isDatabaseEnabled(databaseName, id);
        dsi = (DataStoreItem) table.get(key);

        if (enabled)
        {
            if (dsi == null)
            {
                dsi = DataStoreItemFactory.getDataStoreItem(id);
                table.put(key, dsi);
            }
            dsi.setServerDB(getDatabaseServerDB(databaseName, "imagebin"));
        }

        if (!enabled)
        {
            if (dsi != null)
            {
                table.remove(key);
            }
        }        

        // VIDEOS
        id = SCLEngine.fVideo;
        key = new Integer(id);
        databaseName = RCTokens.DATABASE_IDS.get(key);        
        enabled = _isDatabaseEnabled(databaseName, id);
        dsi = (DataStoreItem) table.get(key);

        if (enabled)
        {
            if (dsi == null)
            {
                dsi = DataStoreItemFactory.getDataStoreItem(id);
                table.put(key, dsi);
            }
            dsi.setServerDB(getDatabaseServerDB(databaseName, "videobin"));
        }

        if (!enabled)
        {
            if (dsi != null)
            {
                table.remove(key);
            }
        }        

        // AUDIOS
        id = SCLEngine.fAudio;
        key = new Integer(id);
        databaseName = RCTokens.DATABASE_IDS.get(key);        
        enabled = _isDatabaseEnabled(databaseName, id);
        dsi = (DataStoreItem) table.get(key);

        if (enabled)
        {
            if (dsi == null)
            {
                dsi = DataStoreItemFactory.getDataStoreItem(id);
                table.put(key, dsi);
            }
            dsi.setServerDB(getDatabaseServerDB(databaseName, "audiobin"));
        }

        if (!enabled)
        {
            if (dsi != null)
            {
                table.remove(key);
            }
        }        
        
        // BOOKMARKS
        id = SCLEngine.fBookmarks;
        key = new Integer(id);
        databaseName = RCTokens.DATABASE_IDS.get(key);        
        enabled = _isDatabaseEnabled(databaseName, id);
        dsi = (DataStoreItem) table.get(key);

        if (enabled)
        {
            if (dsi == null)
            {
                dsi = DataStoreItemFactory.getDataStoreItem(id);
                table.put(key, dsi);
            }
            dsi.setServerDB(getDatabaseServerDB(databaseName, "bookmark_bin"));
        }

        if (!enabled)
        {
            if (dsi != null)
            {
                table.remove(key);
            }
        }
    }
    
    
    //****************************************************************
    // Public methods for rapid access to information
    //****************************************************************
    static
    public int resolveScheduleInterval( String rawInterval)
    {
        // Matching is case-sensitive. Any unknown text maps to 0, the same as "Hourly".
        // rawInterval must not be null.
        if (rawInterval.equals("Hourly")) {
            return 0;
        } else if (rawInterval.equals("Daily")) {
            return 1;
        } else if (rawInterval.equals("Weekly")) {
            return 2;
        } else if (rawInterval.equals("Monthly")) {
            return 3;
        }

        return 0;
    }
    

    static
    public String getScheduleIntervalString( int type)
    {
        // This is the inverse of resolveScheduleInterval for 0 to 3. Any other type yields null.
        switch (type) {
        case 0: return "Hourly";
        case 1: return "Daily";
        case 2: return "Weekly";
        case 3: return "Monthly";
        }
        
        return null;
    }
    
    /**
     * Retrieves the file types for the database from the remote customization.
     */
    public static String getDatabaseFileTypes(int dbId, String def)
    {
        RConf config = (RConf) AndroidRemoteCustoHandler.getConfig();        
        return config!=null ? config._getDatabaseFileTypes(dbId, def) : def;
    }    
    
    /**
     * Retrieves the file types for the database from the remote customization.
     */
    private String _getDatabaseFileTypes(int dbId, String def)
    {
        String filetypes;
        String data = null;
        // An unknown id gives a null token and the key "null.FileTypes".
        String token = RCTokens.DATABASE_IDS.get(new Integer(dbId));
        
        data = (String) getDatabasesTable().get(token + ".FileTypes");            
        
        if (data == null)
        {
            filetypes = def;
        }
        else
        {
        	filetypes = data;
        }
        
        return filetypes;
    }
    
    public static RCEventMessage getEvent( String token, String def)
    {
        String message;
        String url;
        
        // The message goes through getStr, so def is used when there is no config or no entry, and
        // backslash-n sequences become line breaks.
        message = getStr(token, def);
        url = getEventData(token);
        
        RCEventMessage m = new RCEventMessage();
        m.message = message;
        m.url = url;
        
        return m;
    }

    public static RCEventMessage getEvent( String token, int messageId)
    {
        String message;
        String url;
        
        message = getStr(messageId);
        // A null token skips the event lookup and leaves the URL null. The message comes from
        // Android resources, so an unknown id throws Resources.NotFoundException.
        url = (token != null) ? getEventData(token) : null;
        
        RCEventMessage m = new RCEventMessage();
        m.message = message;
        m.url = url;
        
        return m;
    }
    
    /**
     * Sets the caption of the application.
     */
    public void setCaption(String url)
    {
        this.caption = url;
    }
    
    /**
     * Returns the caption of the application.
     */
    public String getCaption()
    {
        return this.caption;
    }    
        
    
    // Returns the date format
    public String getDateFormat() {
    	return this.dateFormat;
    }
    
    //setDateFormat
    public void setDateFormat(String url)
    {
    	this.dateFormat = url;        
    }

    // Get maximum allowed item size for current profile
    public static int getMaxObjSize(Context context)
    {
    	AndroidProfileStorageHandler psh = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = psh.getSelectedProfile();
        int maxObjSize = profile.getMaxObjSize(); 
        // A positive size stored in the profile takes precedence over any customization value.
        // Zero or negative means the profile does not set one.
        if (maxObjSize > 0)
        {
        	return maxObjSize;
        }
        String profileMaxObjSize = getStr("MaxObjSize", "");
        // This point is reached when the profile sets no positive size. Empty or non-numeric text,
        // or a number beyond int range, keeps the default of 100 * 1024 * 1024 = 104857600 bytes.
        // A parsed zero or negative number is returned as written.
        maxObjSize = 100 * 1024 * 1024; // default: 100 MB
        try {
        	maxObjSize = Integer.parseInt(profileMaxObjSize);
        } catch(Exception e){
        	// no or wrong config value: keep the default
        }
        
        return maxObjSize; 
    }
}
