package com.welrotec.pcb.democenter.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrotec.pcb.democenter.util.Log;

/**
 * Stores one int hash per item id in two tables with the same schema, one for contacts and one for
 * appointments. Overloads without a table name use the contact table. open() must be called before
 * any query, since db is null until then.
 */
public class HashDBAdapter {
    public static final String KEY_CONTACT_ID = "conID";
    private static final String KEY_HASH = "hash";
    private static final String KEY_ROWID = "_id";

    private static final String TAG = "O3SISDBAdapter";

    private static final String DATABASE_NAME = "O3SISSyncMLHashes";
    public static final String DATABASE_CONTACTHASHES_TABLE = "O3SISContactHashes";
    public static final String DATABASE_APPOINTMENT_TABLE = "O3SISAppointmentHashes";
    
    /**
     * Version 2 added the appointment table. onUpgrade handles only the step from 1 to 2, so a
     * higher version needs its own branch there.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_CONTACTHASHES_TABLE + " (_id integer primary key autoincrement, " +
                    "conID integer not null, " +
                    "hash integer not null);";

    private static final String DATABASE_CREATE_APPOINTMENT_TABLE = "create table " + DATABASE_APPOINTMENT_TABLE + "(_id integer primary key autoincrement, " +
		"conID integer not null, " +
	"hash integer not null);";
    
    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public HashDBAdapter(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }


    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // A new database gets both tables here, so onUpgrade never runs for it.
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_APPOINTMENT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
              if (oldVersion == 1 && newVersion == 2) {
                  // A version 1 database has only the contact table; its rows are kept and the
                  // appointment table is added.
                  db.execSQL(DATABASE_CREATE_APPOINTMENT_TABLE);
              }
        }


        /**
         * Closes the given database, then the helper's own connection.
         */
        public void close(SQLiteDatabase db) {
            db.close();
            close();
        }

    }

    //---opens the database---
    public HashDBAdapter open() throws SQLException
    {
    	// Calling open() again closes the current connection first and then reopens it.
    	if(db!=null && db.isOpen()) {
    		close();
    	}
        db = DBHelper.getWritableDatabase();                     
        return this;
    }

    //---closes the database---
    public void close()
    {
    	// Exceptions are swallowed, so close() before open(), with db still null, does not throw.
    	try {
    		DBHelper.close(db);
    	}catch (Exception e) {
    		
    	}
    }

    /**
     * Add a hash
     * @param contactID
     * @param hash
     * @return
     */
    public long insertHash(int contactID, int hash) {
    return insertHash(contactID,hash,DATABASE_CONTACTHASHES_TABLE);	
    }

    /**
     * Add a hash to the specified table
     * @param itemID
     * @param hash
     * @return
     */
    public long insertHash(int itemID, int hash,String tableName)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTACT_ID, itemID);
        initialValues.put(KEY_HASH, hash);
        // No check for an existing row with this id. SQLiteDatabase.insert returns the new row id,
        // or -1 on error.
        return db.insert(tableName, null, initialValues);
    }

    /**
     * Delete the hash with the given contactID
     * @param contactID
     * @return
     */
    public boolean deleteHash(int contactID)
    {
    return deleteHash(contactID,DATABASE_CONTACTHASHES_TABLE);
     
    	
   }

    /***
     * Delete the hash with the given contactID from the specified table
     * @param itemID
     * @return
     */
    public boolean deleteHash(int itemID,String tableName)
    {
    	// conID is not unique, so every row with this id is removed; true if at least one row
    	// went.
    	return db.delete(tableName, KEY_CONTACT_ID + "=?", new String[] {String.valueOf(itemID)}) > 0;
    }

    /**
    * Return a Cursor over the list of all hashes in the database
    * @return
    */
   public Cursor getAllHashes()
   {
	   return getAllHashes(DATABASE_CONTACTHASHES_TABLE);
   }
    
   /**
    * Return a Cursor over the list of all hashes in the specified table
    * @return
    */
    public Cursor getAllHashes(String tableName)
     {
         return db.query(tableName, new String[] {
        		 KEY_ROWID,
        		 KEY_CONTACT_ID,
        		 KEY_HASH},
                 null,
                 null,
                 null,
                 null,
                 null);
     }

    /**
     * Returns a hash for the given contactID
     * If no has for the given contactID can be found, -1 will be returen
     * @param contactID id to search for the hash
     * @return the hash for the contactID as a int
     * @throws SQLException if an error occours while querying the database
     */
   public int getHash(int contactID)throws SQLException
   {
	   return getHash(contactID,DATABASE_CONTACTHASHES_TABLE);
   }
   
   /**
    * Returns a hash for the given itemID which is sotred in the specified table
    * If no has for the given itemID can be found, -1 will be returen
    * @param itemID id to search for the hash
    * @return the hash for the itemID as a int
    * @throws SQLException if an error occours while querying the database
    */
   public int getHash(int itemID,String tableName)throws SQLException
   {
   	int ret=-1;
   	// A distinct query; if several rows share the id, only the first row's hash is returned.
   	Cursor mCursor =

           db.query(true, tableName, new String[] {
                           KEY_ROWID,
                           KEY_CONTACT_ID,
                           KEY_HASH
                   },
                   KEY_CONTACT_ID+"=?",
                   new String[] {String.valueOf(itemID)},
                   null,
                   null,
                   null,
                   null);

           // The cursor is closed on both branches; -1 is returned when no row matches.
           if (mCursor.getCount() > 0) {
           mCursor.moveToFirst();
           int colIdx = mCursor.getColumnIndex(KEY_HASH);
           ret=mCursor.getInt(colIdx);
           mCursor.close();
           }else{
           	mCursor.close();
           }
           return ret;
   }
   

   /**
    * Update a hash with the given contactID
    * @param contactID
    * @param hash
    * @return
    */
   public boolean updateHash(int contactID,int hash)
   {
	   return updateHash(contactID, hash, DATABASE_CONTACTHASHES_TABLE);
       
   }
   
   /**
    * Update a hash with the given itemID stored in the specified table
    * @param itemID
    * @param hash
    * @return
    */
   public boolean updateHash(int itemID,int hash,String tableName)
   {
       ContentValues args = new ContentValues();
       args.put(KEY_CONTACT_ID, itemID);
       args.put(KEY_HASH, hash);
       // Updates every row with this id and never inserts; false when no row exists, in which case
       // the caller has to use insertHash.
       return db.update(tableName, args, KEY_CONTACT_ID + "=?", new String[] {String.valueOf(itemID)}) > 0;
   }

   /**
    * Delete all hashes from the database
    * @return
    */
   public boolean deleteAllHashes(){
	   return deleteAllHashes(DATABASE_CONTACTHASHES_TABLE);
   }

   /**
    * Delete all hashes from the specified table
    * @return
    */
   public boolean deleteAllHashes(String tableName) {
       Log.debug("deleteAllHashes");
       // A null where clause removes every row; returns false when the table was already empty.
       return db.delete(tableName, null, null) > 0;
   }
}
