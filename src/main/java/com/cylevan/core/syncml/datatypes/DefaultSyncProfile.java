/*
 * Keeps one sync profile in memory: server URL, login, password, session ID, start and end times
 * with the derived duration, and a table of DataStoreItem entries, one per synced database. Times
 * are stored as millisecond longs with -1 for unset; setSyncEnd derives the duration only after
 * setSyncStart has run, and resetSyncEnd clears all three. setSyncType pushes one sync type into
 * each active store, while isPIMEnabled and isMediaEnabled combine store types and active flags
 * with RConf. Most other SyncProfile members return fixed values such as null, false, 0 or -1, and
 * their setters keep nothing.
 */
package com.cylevan.core.syncml.datatypes;

import android.content.Context;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.pcb.democenter.customization.RConf;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The Data Access Object implementation for handling a sync profile 
 *
 */
@Deprecated
public class DefaultSyncProfile implements SyncProfile {

	/**
	 * Both times are epoch milliseconds with -1 meaning not set, and the Date getters turn -1 into
	 * null.
	 */
	protected long syncStart=-1;
	protected long syncEnd=-1;
	/**
	 * Written by setSyncEnd as end minus start when a start is known, reset to 0 by resetSyncEnd,
	 * and writable directly through setLastSyncDuration.
	 */
	protected long lastSyncDuration;
	/**
	 * Kept as decimal text starting at "0"; getNextSessionID parses it, so it must stay a string
	 * that Integer.parseInt accepts.
	 */
	protected String sessionID="0";
	protected String profileName;
	protected String syncMLURL;
	protected String login;
	protected String password;
	/**
	 * Holds the profile's DataStoreItem objects as values; setSyncType, isPIMEnabled and
	 * isMediaEnabled walk only the values, so keys are not read here. The raw type means each
	 * value is cast to DataStoreItem when read.
	 */
	protected Hashtable dataStoreItemList = new Hashtable();
	protected int currentAction;
	/**
	 * Backs the direct outbox sync getter and setter and starts false.
	 */
	private boolean directOutboxSyncActivated = false;
	
	
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getProfileName()
	 */
	public String getProfileName() {
		return profileName;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setProfileName(java.lang.String)
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getDataStoreItemList()
	 */
	public Hashtable getDataStoreItemList() {
		// Returns the live table rather than a copy, so entries a caller adds or changes show up
		// in this profile.
		return dataStoreItemList;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setDataStoreItemList(java.util.Hashtable)
	 */
	public void setDataStoreItemList(Hashtable dataStoreItemList) {
		// Replaces the table reference; later walks use the new table, and a null table makes them
		// throw NullPointerException.
		this.dataStoreItemList = dataStoreItemList;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getSyncStart()
	 */
	public Date getSyncStart() {
		// A start of exactly -1 reads as unset, so this returns null before setSyncStart and after
		// resetSyncEnd, and a new Date is built on each call.
		return (syncStart != -1 ? new Date( syncStart ) : null );
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSyncStart(java.util.Date)
	 */
	public void setSyncStart(Date syncStart) {
		// Throws NullPointerException for a null Date; only the millisecond value is kept, so
		// later changes to the passed Date have no effect here.
		this.syncStart = syncStart.getTime();
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getSyncEnd()
	 */
	public Date getSyncEnd() {
		// Mirrors getSyncStart: null while the end is -1, otherwise a fresh Date from the stored
		// milliseconds.
		return (syncEnd !=-1 ? new Date(syncEnd) : null );
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#resetSyncEnd()
	 */
	public void resetSyncEnd() {	
		// Clears the start as well as the end and zeroes the duration, so both Date getters return
		// null afterwards and a later setSyncEnd leaves the duration at 0 until setSyncStart runs
		// again.
		syncStart =-1;
		syncEnd=-1;
		lastSyncDuration = 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSyncEnd(java.util.Date)
	 */
	public void setSyncEnd(Date syncEnd) {
		// The new end is stored first so the duration below uses it; a null Date throws
		// NullPointerException before anything changes.
		this.syncEnd = syncEnd.getTime();
			
		// Without a recorded start the previous duration stays. Example: start 1000 and end 4500
		// give a duration of 3500 ms; an end before the start gives a negative duration.
		if (syncStart != -1) {
			lastSyncDuration = this.syncEnd - this.syncStart;
		}
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSyncMLURL(java.lang.String)
	 */
	public void setSyncMLURL(String syncMLURL) {
		this.syncMLURL = syncMLURL;
	}
	/**
	 * @param login sets the login
	 */
	public void setLogin(String login) {
		this.login = login;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getSyncMLURL()
	 */
	public String getSyncMLURL() {
		return this.syncMLURL;
	}
	
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getLogin()
	 */
	public String getLogin() {
		return this.login;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getPassword()
	 */
	public String getPassword() {
		return password;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setPassword(java.lang.String)
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Formats a millisecond span as hours:minutes:seconds with each part padded to two digits.
	 * Example: 3725400 ms is 3725 s, giving 1 hour with 125 s left, then 2 minutes with 5 s left,
	 * so the text is "01:02:05".
	 */
	public String calcHMS(final long timeInMillis) 
	{
		// Integer division drops the leftover milliseconds before any part is computed, so 999 ms
		// formats as "00:00:00".
		int timeInSeconds= (int) (timeInMillis / 1000);
		int hours, minutes, seconds;
		// Each part is taken out of the remaining seconds in turn, so for a non-negative span
		// minutes and seconds always fall between 0 and 59.
		hours = timeInSeconds / 3600;
		timeInSeconds = timeInSeconds - (hours * 3600);
		minutes = timeInSeconds / 60;
		timeInSeconds = timeInSeconds - (minutes * 60);
		seconds = timeInSeconds;
			
		String retval="";
		// Hours are not capped at 24: 100 hours prints as "100". A negative part falls through to
		// the last branch and prints with its sign and no padding.
		if (hours == 0 )
		{
			retval+="00";
		}
		else if ( hours >0 && hours < 10)
		{
			retval+="0"+Integer.toString(hours);
		}
		else
		{
			retval+=Integer.toString(hours);
		}
		retval+=":";
		// Same padding rule as for hours: 0 becomes "00", 1 to 9 get a leading zero, anything else
		// is printed as is.
		if (minutes == 0 )
		{
			retval+="00";
		}
		else if ( minutes >0 && minutes < 10)
		{
			retval+="0"+Integer.toString(minutes);
		}
		else
		{
			retval+=Integer.toString(minutes);
		}
		retval+=":";
		// Same padding rule again, so the result always has two colons.
		if (seconds == 0 )
		{
			retval+="00";
		}
		else if ( seconds >0 && seconds < 10)
		{
			retval+="0"+Integer.toString(seconds);
		}
		else
		{
			retval+=Integer.toString(seconds);
		}
		
			
		return retval;
	}	
	
	
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSyncType(int)
	 */
	public void setSyncType(int syncType) 
	{
		// Applies one sync type to the stores in the table; inactive stores keep theirs, and the
		// profile itself keeps no copy, as getSyncType returns 0.
		DataStoreItem datastore;
			
		Enumeration pos = dataStoreItemList.elements();
		while (pos.hasMoreElements()) 
		{
			datastore = (DataStoreItem) pos.nextElement();
			if(datastore.isActive())
			{
				// appointments keeping sync type 203 are left unchanged
				if(datastore.getDataType()!=SCLEngine.fAppointments 
						|| (datastore.getDataType()==SCLEngine.fAppointments && datastore.getM_SyncType() != SCLEngine.fRefreshClient))
				{
					// Reached for each active store that is not an appointment store, and for an
					// active appointment store whose current type is not fRefreshClient; the
					// second clause only runs for appointments, so it amounts to checking the
					// current type.
					datastore.setM_SyncType(syncType);
				}
			}	
		}
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getLastSyncDuration()
	 */
	public long getLastSyncDuration() {
		return lastSyncDuration;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setLastSyncDuration(long)
	 */
	public void setLastSyncDuration(long lastSyncDuration) {
		this.lastSyncDuration = lastSyncDuration;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSessionID(java.lang.String)
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getSessionID()
	 */
	public String getSessionID() {
		return sessionID;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getNextSessionID()
	 */
	public String getNextSessionID() {
		// Parses the current ID and returns it plus one as text without storing it, so two calls
		// give the same value. Example: "41" gives "42". A non-numeric ID throws
		// NumberFormatException, and Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
		return Integer.toString(Integer.parseInt(sessionID)+1);
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getDeviceside()
	 */
	public String getDeviceside() {
		// Returns null, as do the tunnel and WAP getters below, and each matching setter keeps
		// nothing, so values set on this class cannot be read back.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getTunnelAuthPassword()
	 */
	public String getTunnelAuthPassword() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getTunnelAuthUsername()
	 */
	public String getTunnelAuthUsername() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getWapEnableWTLS()
	 */
	public String getWapEnableWTLS() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getWapGatewayAPN()
	 */
	public String getWapGatewayAPN() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getWapGatewayIP()
	 */
	public String getWapGatewayIP() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getWapGatewayPort()
	 */
	public String getWapGatewayPort() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setDeviceside(java.lang.String)
	 */
	public void setDeviceside(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setTunnelAuthPassword(java.lang.String)
	 */
	public void setTunnelAuthPassword(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setTunnelAuthUsername(java.lang.String)
	 */
	public void setTunnelAuthUsername(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setWapEnableWTLS(java.lang.String)
	 */
	public void setWapEnableWTLS(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setWapGatewayAPN(java.lang.String)
	 */
	public void setWapGatewayAPN(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setWapGatewayIP(java.lang.String)
	 */
	public void setWapGatewayIP(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setWapGatewayPort(java.lang.String)
	 */
	public void setWapGatewayPort(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getIPPushEnabled()
	 */
	public boolean getIPPushEnabled() {
		// IP push reads as off, its frequency, hold time, token and return code read as null, and
		// the matching setters keep nothing.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getIPPushFrequency()
	 */
	public String getIPPushFrequency() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getIPPushSanHoldTime()
	 */
	public String getIPPushSanHoldTime() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getIPPushToken()
	 */
	public String getIPPushToken() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setIPPushEnabled(boolean)
	 */
	public void setIPPushEnabled(boolean value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setIPPushFrequency(java.lang.String)
	 */
	public void setIPPushFrequency(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setIPPushSanHoldTime(java.lang.String)
	 */
	public void setIPPushSanHoldTime(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setIPPushToken(java.lang.String)
	 */
	public void setIPPushToken(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getClientIsInSync()
	 */
	public boolean getClientIsInSync() {
		// Always reports the client as not in sync, whatever setClientIsInSync received.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setClientIsInSync(boolean)
	 */
	public void setClientIsInSync(boolean value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getUpdateChecks()
	 */
	public int getUpdateChecks() {
		// Always 0, whatever setUpdateChecks received.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setUpdateChecks(int)
	 */
	public void setUpdateChecks(int value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getIPPushLastReturnCode()
	 */
	public String getIPPushLastReturnCode() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setIPPushLastReturnCode(java.lang.String)
	 */
	public void setIPPushLastReturnCode(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getVersion()
	 */
	public String getVersion() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setVersion(java.lang.String)
	 */
	public void setVersion(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getDirectOutboxSyncEnabled()
	 */
	public boolean getDirectOutboxSyncEnabled() {
		// The only switch among these settings whose setter is kept; it starts false.
		return directOutboxSyncActivated;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setDirectOutboxSyncEnabled(boolean)
	 */
	public void setDirectOutboxSyncEnabled(boolean value) {
		this.directOutboxSyncActivated = value;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isScheduledSyncEnabled()
	 */
	public boolean isScheduledSyncEnabled() {
		// Scheduled sync always reads as off, and getScheduledSyncType returns null.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setScheduledSyncEnabled(boolean)
	 */
	public void setScheduledSyncEnabled(boolean value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getScheduledSyncType()
	 */
	public String getScheduledSyncType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setScheduledSyncType(java.lang.String)
	 */
	public void setScheduledSyncType(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isSyncOnRoamingEnabled()
	 */
	public boolean isSyncOnRoamingEnabled() {
		// Roaming sync always reads as off.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSyncOnRoamingEnabled(boolean)
	 */
	public void setSyncOnRoamingEnabled(boolean value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getAppointmentServerDBName()
	 */
	public String getAppointmentServerDBName() {
		// The profile holds no per-type server database names; each of these getters returns null
		// whatever was set, and the names used in sync live on each DataStoreItem through
		// getServerDB.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getContactServerDBName()
	 */
	public String getContactServerDBName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getEMailServerDBName()
	 */
	public String getEMailServerDBName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getTaskServerDBName()
	 */
	public String getTaskServerDBName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setAppointmentServerDBName(java.lang.String)
	 */
	public void setAppointmentServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setContactServerDBName(java.lang.String)
	 */
	public void setContactServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setEMailServerDBName(java.lang.String)
	 */
	public void setEMailServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setTaskServerDBName(java.lang.String)
	 */
	public void setTaskServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isRemoteCustomized()
	 */
	public boolean isRemoteCustomized() {
		// Always false, so the profile never reports remote customization.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setRemoteCustomized(boolean)
	 */
	public void setRemoteCustomized(boolean value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getRemoteConfig()
	 */
	public Object getRemoteConfig() {
		// Always null; setRemoteConfig keeps nothing.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setRemoteConfig(java.lang.Object)
	 */
	public void setRemoteConfig(Object configObj) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getConfigValue(java.lang.String)
	 */
	public Object getConfigValue(String key) {
		// Returns null for every key, so a caller cannot tell a missing key from a stored null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setConfigValue(java.lang.String, java.lang.Object)
	 */
	public void setConfigValue(String key, Object value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setCurrentAction(int)
	 */
	public void setCurrentAction(int action) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getCurrentAction()
	 */
	public int getCurrentAction() {
		// Returns 0 whatever setCurrentAction received.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getConfig()
	 */
	public Hashtable getConfig() {
		// Returns null rather than an empty table, so a caller that iterates the result must check
		// for null first.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getCurrentDataType()
	 */
	public int getCurrentDataType() {
		// Returns 0 whatever setCurrentDataType received, and resetCurrentDataType changes
		// nothing.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#resetCurrentDataType()
	 */
	public void resetCurrentDataType() {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setCurrentDataType(int)
	 */
	public void setCurrentDataType(int type) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#removeConfigValue(java.lang.String)
	 */
	public void removeConfigValue(String credentialsLogin) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getAudioServerDBName()
	 */
	public String getAudioServerDBName() {
		// Media and bookmark database names also read as null; per-store names come from the
		// DataStoreItem entries.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getImageServerDBName()
	 */
	public String getImageServerDBName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getVideoServerDBName()
	 */
	public String getVideoServerDBName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setAudioServerDBName(java.lang.String)
	 */
	public void setAudioServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setImageServerDBName(java.lang.String)
	 */
	public void setImageServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setVideoServerDBName(java.lang.String)
	 */
	public void setVideoServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getBookmarksServerDBName()
	 */
	public String getBookmarksServerDBName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setBookmarksServerDBName(java.lang.String)
	 */
	public void setBookmarksServerDBName(String value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setBackgroundSync(int)
	 */
	public void setBackgroundSync(int value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setMessageBackup(int)
	 */
	public void setMessageBackup(int value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getBackgroundSync()
	 */
	public int getBackgroundSync() {
		// Background sync and message backup both read as 0.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getMessageBackup()
	 */
	public int getMessageBackup() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isSavePassword()
	 */
	public boolean isSavePassword() {
		// Always false, so the profile never reports that the password should be saved.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSavePassword(boolean)
	 */
	public void setSavePassword(boolean savePassword) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getSyncType()
	 */
	public int getSyncType() {
		// Returns 0 regardless of setSyncType, which writes only into the stores; each store's
		// value is read with getM_SyncType.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setNDRFlag(int)
	 */
	public void setNDRFlag(int value) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getNDRFlag()
	 */
	public int getNDRFlag() {
		// Always 0, whatever setNDRFlag received.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setAccountsPriorities(java.lang.String)
	 */
	public void setAccountsPriorities(String accList) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getAccountsPriorities()
	 */
	public Hashtable<String, Integer> getAccountsPriorities() {
		// Returns null rather than an empty table, whatever list was passed to
		// setAccountsPriorities.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setPhoneAccount(java.lang.String)
	 */
	public void setPhoneAccount(String phoneAccount) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getPhoneAccount()
	 */
	public String getPhoneAccount() {
		// Always null, whatever setPhoneAccount received.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setMaxObjSize(java.lang.String)
	 */
	public void setMaxObjSize(String maxObjSize) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getMaxObjSize()
	 */
	public int getMaxObjSize() {
		// Returns -1 for the maximum object size whatever setMaxObjSize received, so callers see
		// the same value every time.
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setBackgroundSyncMediaWifiOnly(boolean)
	 */
	public void setBackgroundSyncMediaWifiOnly(boolean mediaWifiOnly) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isBackgroundSyncMediaWifiOnly()
	 */
	public boolean isBackgroundSyncMediaWifiOnly() {
		// Always false, so media background sync is never limited to Wi-Fi by this profile.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isPIMEnabled()
	 */
	public boolean isPIMEnabled() {
		// The result turns true at the first enabled, active store whose type is contacts,
		// appointments or tasks; stores that RConf reports disabled or that are inactive are
		// skipped and leave the result as it is.
		boolean retVal = false;
		// This local hides the field of the same name but holds the same table, obtained through
		// the getter.
		Hashtable dataStoreItemList = this.getDataStoreItemList();
		Enumeration pos = dataStoreItemList.elements();
		// The !retVal test ends the loop at the first PIM store, so the else branch only ever
		// assigns false to a result that is already false, and the order of the Hashtable does not
		// change the outcome; an empty table gives false.
		while (pos.hasMoreElements() && !retVal) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			
			// contacts, appointments and tasks count as PIM data
			if(RConf.isDatabaseEnabled(dsi.getDataType()) && dsi.isActive()) {
				if(dsi.getDataType()==SCLEngine.fContacts || 
						dsi.getDataType()==SCLEngine.fAppointments ||
						dsi.getDataType()==SCLEngine.fTasks) {
					retVal=true;
				} else retVal=false;
			}	
		}
		return retVal;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isMediaEnabled()
	 */
	public boolean isMediaEnabled() {
		// Returns true at the first store whose type is images or video and that is enabled in
		// RConf and active; audio and bookmark stores do not count, and an empty table gives
		// false.
		Hashtable dataStoreItemList = this.getDataStoreItemList();
		Enumeration pos = dataStoreItemList.elements();
		while (pos.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			
			// images and videos count as media data
			if((dsi.getDataType()==SCLEngine.fImages || dsi.getDataType()==SCLEngine.fVideo)  &&
					RConf.isDatabaseEnabled(dsi.getDataType()) && dsi.isActive()) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getSamlAssertionResponse()
	 */
	public SAMLAssertionResponse getSamlAssertionResponse() {
		// Always null; setSamlAssertionResponse keeps nothing.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSamlAssertionResponse(com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse)
	 */
	public void setSamlAssertionResponse(SAMLAssertionResponse samlAssertionResponse) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setSSOSessionID(android.content.Context, java.lang.String)
	 */
	public void setSSOSessionID(Context context, String sid) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#getSSOSessionID(android.content.Context)
	 */
	public String getSSOSessionID(Context context) {
		// Always null for any Context; setSSOSessionID keeps nothing.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#setRefresh(boolean)
	 */
	public void setRefresh(boolean refresh) {
	}

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.SyncProfile#isRefresh()
	 */
	public boolean isRefresh() {
		// Always false; this setRefresh keeps nothing, unlike the refresh flag kept on each
		// DefaultDataStoreItem.
		return false;
	}


}
