package com.cylevan.core.remotecusto;

import java.util.Hashtable;

/**
 * Remote configuration Interface. The values setted by the different parsers/handlers needs to be stored. 
 */
public interface RemoteConfig {

	/**
	 * Sets the crendentials Table.
	 * @param credentials Hashtable
	 */
	public void setCredentialsTable(Hashtable credentials);

	/**
	 * Sets the databases Table.
	 * @param databases Hashtable
	 */
	public void setDatabasesTable(Hashtable databases);
	
	/**
	 * Sets the events Table.
	 * @param events Hashtable
	 */
	public void setEventsTable(Hashtable events);
		
	/**
	 * Sets the graphics Table.
	 * @param graphics Hashtable
	 */
	public void setGraphicsTable(Hashtable graphics);	
	
	/**
	 * Sets the version.
	 * @param version String
	 */
	public void setVersion(String version);
	
	/**
	 * Sets the graphics Version.
	 * @param graphics String
	 */
	public void setGraphicsVersion(String graphics);
	
	/**
	 * Sets the miscellaneous Table.
	 * @param misc Hashtable
	 */
	public void setMiscellaneousTable(Hashtable misc);
	
	/**
	 * Sets the String Table.
	 * @param string Hashtable
	 */
	public void setStringTable(Hashtable string);

	/**
	 * Sets the Help URL.
	 * @param helpUrl String
	 */
	public void setHelpURL(String helpUrl);
	
	/**
	 * Getters exist for only these two tables; the other setters have no matching getter in this
	 * interface.
	 */
	public Hashtable getGraphicsTable();
	/**
	 * Database keys are a DB ID plus a suffix, e.g. "Contacts" + ".ServerDB".
	 */
	public Hashtable getDatabasesTable();
}
