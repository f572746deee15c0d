/*
 * Presents the device's audio library as a SyncML item store and saves audio files received from
 * the server. On the sending side, getAllItems and getChangedItems list MediaStore audio files as
 * streaming add items keyed by their file paths; open then opens an input stream on that path, and
 * read sends the file in chunks behind a FILENAME/DATE/CONTENT header. On the receiving side, open
 * creates a staging file, write strips the header and appends the content bytes, and close moves
 * the file into external storage and records it in the "audioHashDB" storage. The in and out
 * fields hold one open stream each and are shared by all items. Calls must therefore run in the
 * order open, read or write, then close or closeStreams, one transfer at a time.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.MediaScannerNotifier;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AndroidAudioDB implements ItemDBHandler {

    /**
     * Shared by all instances; the static block gives it the pattern that putHeader uses for the
     * DATE line.
     */
    private static SimpleDateFormat            df              = SimpleDateFormat.getInstance( );

    /**
     * Root of the internal staging area that open writes received files into.
     */
    private String          audioSyncPath = null;
    /**
     * Stays null when external storage is not mounted at construction time.
     */
    private String          audioSyncPathExternal = null;
    private Context         context;
    private SyncTriggerHandler       syncTriggerHandler;
    private ProgressListener    progressListener;
    /**
     * The two streams are reused by open: if one is already open, open returns true without
     * opening a new one, so closeStreams must reset them between items.
     */
    private FileOutputStream out;
    /**
     * Path of the current staging file, remembered so close can hand it to copyFile.
     */
    private String              outFileName;
    private FileInputStream in;
    /**
     * Refreshed from the client at the start of each listing; files larger than this are not
     * offered.
     */
    private int                 maxObjSize;

    static {
        df.setFormat( "yyyyMMddTHHmmssZ" );
    }

    public AndroidAudioDB(Context context) {
        audioSyncPath = null;
        audioSyncPathExternal = null;
        this.context = context;

        if( Environment.getExternalStorageState( ).equals( Environment.MEDIA_MOUNTED ) ) {
            audioSyncPathExternal = Environment.getExternalStorageDirectory( ).getAbsolutePath( );
        }
        // The app's files directory with the data directory's absolute path appended, so the
        // staging root is a subfolder inside the private files directory.
        audioSyncPath = context.getFilesDir( ).getAbsolutePath( ) + Environment.getDataDirectory( ).getAbsolutePath( );
    }

    @Override
    public boolean upd(SyncItem item) {
        return false;
    }

    @Override
    public boolean add(SyncItem item) {
        // Accepts every item and does no work itself, so processItems reports each add as
        // succeeded; received content reaches disk through open, write and close.
        return true;
    }

    @Override
    public boolean del(SyncItem item) {
        return false;
    }

    @Override
    public void finalizeItem(SyncItem item) {

    }

    @Override
    public void finish() {
        // Stores the current time in milliseconds under "lastIdleTimeSync" in private (mode 0)
        // preferences; commit writes synchronously.
        SharedPreferences settings = context.getSharedPreferences("idleTimeStorage", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastIdleTimeSync", new Date().getTime());
        editor.commit();
    }

    @Override
    public boolean getAllItems(Vector dataList, DataStoreItem dataStoreItem) {
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA,
        };
        // A null cursor means the provider could not be queried; that is reported as failure and
        // nothing is added.
        Cursor c = context.getContentResolver( ).query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if(c == null) {
            return false;
        }

        maxObjSize = SyncMLClient.getInstance( ).getMaxObjSize( );

        while(c.moveToNext( )) {
            int colidx = c.getColumnIndex(MediaStore.Audio.Media._ID);
            String id = c.getString(colidx);

            // Stays -1 if the SIZE column is missing, so such a file always passes the size check
            // below.
            long size = -1;
            colidx = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
            if(colidx != -1)
                size = c.getLong(colidx);

            colidx = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            String dn = null;
            if(colidx != -1)
                dn = c.getString(colidx);

            colidx = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            long dateAdded = -1;
            if(colidx != -1)
                dateAdded = c.getLong(colidx);

            colidx = c.getColumnIndex(MediaStore.Audio.Media.DATA);
            // The DATA column holds the file's path on disk, which becomes the item's identifier
            // that the streaming methods open as a file.
            String url = c.getString(colidx);

            Log.debug("audio found: "+id);
            Log.debug("audio  size: "+size);
            Log.debug("audio  name: "+dn);
            Log.debug("audio added: "+dateAdded);
            Log.debug("audio   url: "+url);

            // Strictly larger files are skipped and the same size is kept; for example, with a
            // limit of 1,048,576 a 2,000,000-byte file is left out.
            if(size > maxObjSize) {
                continue;
            }
            else {
                SyncItem s = new SyncItem(SyncML.fAdd, url, "application/octet-stream", SCLEngine.fAudio, true, this);
                // Streaming items are sent through open and read in chunks, since loadData loads
                // nothing.
                s.setStreamingItem(true);
                dataList.addElement(s);
            }
        }
        c.close( );

        return true;
    }

    /**
     * checks if the given string ends with a supported file extension
     * @param receiver string to check
     * @return true if the string has a supported file extension, false if not
     */
    private boolean isValidFileType(String receiver) {
        String[] endings = StringUtil.split(RConf.getDatabaseFileTypes( SCLEngine.fAudio, ".mp3;.wav;.mid;.ogg;"), ';', 0);
        if(endings == null)
            return false;

        for (String ending : endings) {
            // return true if it is an audio file type
            if (receiver.toLowerCase().endsWith(ending.toLowerCase()))
                return true;
        }

        return false;
    }

    @Override
    public boolean getChangedItems(Vector dataList) {
        SyncProfile p = AndroidProfileStorageHandler.getInstance( context ).getSelectedProfile( );
        Hashtable dataStoreItemList = p.getDataStoreItemList( );
        Enumeration enumeration = dataStoreItemList.elements( );
        Date syncDate = null;

        while(enumeration.hasMoreElements( )) {
            DataStoreItem dsi = (DataStoreItem)enumeration.nextElement( );

            // Takes the last sync date of the audio data store; if several entries are audio, the
            // one enumerated last wins.
            if(dsi.getDataType( ) == SCLEngine.fAudio){
                long dsiSyncDate = dsi.getLastSyncDate( );
                syncDate = new Date(dsiSyncDate);
            }
        }


        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA,
        };
        Cursor c = context.getContentResolver( ).query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if(c == null) {
            return false;
        }

        maxObjSize = SyncMLClient.getInstance( ).getMaxObjSize( );

        while(c.moveToNext( )) {
            int colidx = c.getColumnIndex(MediaStore.Audio.Media._ID);
            String id = c.getString(colidx);

            long size = -1;
            colidx = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
            if(colidx != -1)
                size = c.getLong(colidx);

            colidx = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            String dn = null;
            if(colidx != -1)
                dn = c.getString(colidx);

            colidx = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            long dateAdded = -1;
            if(colidx != -1)
                dateAdded = c.getLong(colidx);

            colidx = c.getColumnIndex(MediaStore.Audio.Media.DATA);
            String url = c.getString(colidx);

            Log.debug("Audio found: "+id);
            Log.debug("Audio  size: "+size);
            Log.debug("Audio  name: "+dn);
            Log.debug("Audio   url: "+url);
            Log.debug("Audio added: "+dateAdded);
            Log.debug("Last   Sync: "+(syncDate.getTime( ) / 1000));

            // DATE_ADDED is in seconds and the sync date in milliseconds, hence the division. For
            // example, a last sync of 1,700,000,000,000 ms becomes 1,700,000,000 s, so a file
            // added at 1,700,000,100 counts as new. Files that changed but were added earlier are
            // not listed.
            if(syncDate.getTime( ) / 1000 < dateAdded) {
                Log.debug("Audio IS NEW!");
                if(size > maxObjSize) {
                    continue;
                }
                else {
                    SyncItem s = new SyncItem(SyncML.fAdd, url, "application/octet-stream", SCLEngine.fAudio, true, this);
                    s.setStreamingItem(true);
                    dataList.addElement(s);
                }
            }
            Log.debug("---------------------------------");
        }
        c.close( );

        return true;
    }

    @Override
    public void init() {
        syncTriggerHandler = SyncMLClient.getInstance( ).getSyncTriggerHandler( );
        progressListener = SyncMLClient.getInstance( ).getProgressListener( );
    }

    @Override
    public boolean mov(SyncItem item) {
        return false;
    }



    @Override
    public void notifyEvent(int arg0, int arg1, int arg2, Object arg3, Object arg4) {
    }

    @Override
    public void processItems(Vector processItems) {
        Enumeration e = processItems.elements( );
        int todoCounter = 0;

        while (e.hasMoreElements( )) {
            ProcessItem pi = (ProcessItem)e.nextElement( );
            SyncItem syncMe = pi.syncItem;

            // Skips entries not selected for processing, already finished, or without a sync item.
            if((!pi.processItem) || (pi.done) || (syncMe == null)) {
                continue;
            }

            // Only add commands are handled here; every other command is only counted.
            if(syncMe.m_Command == SyncML.fAdd) {
                pi.success = add(syncMe);
                pi.done = true;
                // One progress step per handled add.
                SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue( 1 );
            } else {
                todoCounter++;
            }

        }
    }

    private boolean mov(SyncItem syncMe, String intId) {
        return false;
    }

    private boolean del(SyncItem syncMe, String intId) {
        deleteVideo( intId );
        return true;
    }

    private boolean upd(SyncItem syncMe, String intId) {
        return false;
    }

    private void incCurrentProgressValue(int value) {
        if(progressListener != null) {
            progressListener.incCurrentProgressValue( value );
        }
    }

    @Override
    public void removeAllItems() {
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
        // Deletes each listed file from disk, then removes every row from the external audio
        // table; if the query yields no cursor, nothing is deleted.
        Cursor c = context.getContentResolver( ).query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if(c != null) {

            while(c.moveToNext( )) {
                int colidx = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                String url = c.getString(colidx);

                File f = new File(url);
                if(f.exists( )) {
                    f.delete( );
                    Log.debug("deleted file: "+url);
                }
            }
            c.close( );
            // A null selection matches all rows; the return value is the number of rows removed.
            int amount = context.getContentResolver( ).delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
            Log.debug("deleted "+amount+" audio files");
        }
    }

    private void deleteVideo(String vidUrl) {
        try {
            File f = new File(vidUrl);
            if(f.exists( ) && f.isFile( )) {
                f.delete( );
            }
        }catch(Exception e){}
    }

    @Override
    public boolean loadData(SyncItem syncItem) {
        return false;
    }

    @Override
    public boolean open(SyncItem syncItem, String fileKeyName, String clientFilePath) {
        try{
            boolean rt = true;
            if( in != null )
                return rt;

            // Keys coming from the listings are absolute paths, so the slash tells an outgoing
            // file from an incoming name.
            if( fileKeyName != null && fileKeyName.length( ) > 0 && fileKeyName.indexOf( "/" ) != -1 ) {
                File ff = new File( fileKeyName );
                if( !ff.exists( ) ) {
                    return false;
                }

                in = new FileInputStream( ff );
                return rt;
            }

            if( out != null )
                return rt;

            try {
                File f = new File( audioSyncPath + "/100ANDRO/" );
                if( !f.exists( ) ) {
                    f.mkdirs( );
                }

                File ff = new File( audioSyncPath + "/100ANDRO/" + clientFilePath );
                // Canonical resolution turns a name like "../x" into a path outside the staging
                // folder, which is refused, as is an empty name that resolves to the folder
                // itself.
                if( !isInside( f, ff ) ) {
                    return false;
                }
                this.outFileName = audioSyncPath + "/100ANDRO/" + clientFilePath;

                // Any earlier file of the same name is replaced, so write always appends to an
                // empty file.
                if( ff.exists( ) ) {
                    ff.delete( );
                }

                ff.createNewFile( );
                out = new FileOutputStream( ff );

                return rt;
            }
            catch( IOException ex ) {
                return false;
            }
        }
        catch( Exception e ) {
            return false;
        }
    }

    @Override
    public void close(SyncItem syncItem, boolean overAllSuccess, String fileName) {
        if( overAllSuccess ) {
            // write flushes after every chunk, so the staged file already holds all bytes even
            // though out is closed only afterwards.
            copyFile( syncItem, outFileName, fileName );
        } else {
            AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler( "audioHashDB", this.context );
            Hashtable storage = (Hashtable)psh.readStorage( );
            storage.put( syncItem.m_ClientID, "" );
            psh.writeStorage( storage );

        }
        closeStreams();
    }

    @Override
    public void closeStreams() {
        try {
            if( in != null ) {
                in.close( );
            }
            in = null;
        }
        catch( IOException iox ) { in = null; } catch( Exception e ) { in = null;}
        finally {
            in = null;
        }

        try {
            if( out != null ) {
                out.close( );
            }
            out = null;
        }
        catch( IOException iox ) { out = null; } catch( Exception e ) { out = null; }
        finally {
            out = null;
        }
    }

    @Override
    public char[] read(SyncItem syncItem, long reqestedDataLen) {
        char[] chars = null;
        try{
            syncItem.m_LastBytesRead = 0;

            StringBuffer headBuf = new StringBuffer( );
            if( syncItem.m_OverallBytesRead < 1 ) {
                headBuf = putHeader( syncItem );

                // The header is also stored as the item's data.
                syncItem.m_Data = new char[headBuf.length( )];
                headBuf.getChars( 0, headBuf.length( ), syncItem.m_Data, 0 );

                reqestedDataLen = reqestedDataLen - headBuf.length( );
            }

            byte[] dat = new byte[(int)reqestedDataLen];

            int bytesRead = in.read( dat, 0, (int)reqestedDataLen );
            if( bytesRead != -1 ) {
                byte[] retBuf = new byte[bytesRead];
                System.arraycopy( dat, 0, retBuf, 0, bytesRead );
                // Only file bytes are counted, not the header, so later calls see a non-zero total
                // and send no second header.
                syncItem.m_OverallBytesRead += bytesRead;
                syncItem.m_LastBytesRead = bytesRead;
                chars = (headBuf.toString( ) + new String( retBuf, "ISO-8859-1" ) ).toCharArray( );
            }
        }
        catch( IOException ioe ) {
        } catch( Exception e ) { }
        return chars;
    }

    @Override
    public boolean write(SyncItem syncItem, char[] data, int len) {
        if( data == null || data.length == 0 ) {
            return false;
        }
        try {
            String strData = new String(data);

            byte[] dat;
            // A chunk that holds all three markers is treated as carrying the header written by
            // putHeader.
            int filename_start_at = strData.indexOf("FILENAME:");
            int date_start_at = strData.indexOf("DATE:");
            int content_start_at = strData.indexOf("CONTENT:");
            if( filename_start_at != -1 && date_start_at != -1 && content_start_at != -1 ) {
                // The name runs from just after "FILENAME:" (9 characters) to the newline before
                // "DATE:"; any stray CR or LF is then removed.
                String filename = strData.substring( (filename_start_at+9), (date_start_at-1) );
                syncItem.m_fileName = StringUtil.replaceAll( filename, "\n", "" );
                syncItem.m_fileName = StringUtil.replaceAll( syncItem.m_fileName, "\r", "" );

                // Content starts right after "CONTENT:" (8 characters), and that offset is kept as
                // the item's header length.
                dat = strData.substring( (content_start_at + 8), strData.length( ) ).getBytes( );

                syncItem.headerlen = (content_start_at+8);
            } else {
                dat = strData.getBytes( );
            }

            // With UTF-8 as the default charset, as on Android, this round trip turns each char
            // back into one byte, undoing the ISO-8859-1 mapping used on the sending side.
            dat = new String( dat, "UTF-8" ).getBytes( "ISO-8859-1" );

            // A chunk with no content bytes closes the output stream and reports failure.
            if(dat.length == 0) {
                out.close( );
                return false;
            }
            else {
                out.write( dat, 0, dat.length );
                syncItem.m_OverallBytesRead += dat.length;
                out.flush( );
            }
        }catch(IOException e) {
            return false;
        }

        return true;
    }

    private void copyFile(SyncItem syncItem, String inFileName, String outFileName) {
        // Chooses the final destination. A name with '/' that resolves inside external storage is
        // used as given, and its parent folders are created. Any other name is reduced to its last
        // path part and placed under the "Music" folder of external storage.
        FileInputStream is = null;
        FileOutputStream os = null;
        File src, dst;

        try {
            if (outFileName.indexOf("/") > -1 && audioSyncPathExternal != null
                    && isInside(new File(audioSyncPathExternal), new File(outFileName))) {
                File f = new File(outFileName.substring(0, outFileName.lastIndexOf('/')));
                if (!f.exists( ))
                    f.mkdirs( );
            } else {
                if (outFileName.indexOf("/") > -1) {
                    outFileName = stripFileName(outFileName);
                }
                outFileName = audioSyncPathExternal + "/Music/" + outFileName;
                File f = new File(audioSyncPathExternal + "/Music/");
                if (!f.exists( ))
                    f.mkdirs( );
            }

            src = new File(inFileName);
            try {

                dst = new File(outFileName);
                // Name clashes get a counter before the extension, in the Music folder: if
                // "song.mp3" exists, "song_1.mp3" is tried, then "song_2.mp3", until a free name
                // is found.
                if (dst.exists( )) {
                    int online = 0;
                    do {
                        online++;
                        outFileName = audioSyncPathExternal + "/Music/" + stripFileName(outFileName);
                        int dot = outFileName.lastIndexOf('.');
                        outFileName = outFileName.substring(0, dot) + "_" + (online) + outFileName.substring(dot, outFileName.length());
                        dst = new File(outFileName);
                    } while (dst.exists( ));
                }
                dst.createNewFile( );
            } catch (Exception dexc) {
                outFileName = audioSyncPathExternal + "/Music/" + stripFileName(outFileName);
                dst = new File(outFileName);
                if (dst.exists( )) {
                    int online = 0;
                    do {
                        online++;
                        outFileName = audioSyncPathExternal + "/Music/" + stripFileName(outFileName);
                        int dot = outFileName.lastIndexOf('.');
                        // Also catches dot == -1, because lastIndexOf('/') is at least 0 for these
                        // paths.
                        if (dot < outFileName.lastIndexOf('/'))
                            dot = outFileName.length();
                        outFileName = outFileName.substring(0, dot) + "_" + (online) + outFileName.substring(dot, outFileName.length());
                        dst = new File(outFileName);
                    } while (dst.exists( ));
                }
                dst.createNewFile( );
            }

            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            byte[] buf = new byte[1024];

            int len;
            // Copies in 1 KB blocks until read returns no more bytes.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }

            if (src.exists( )) {
                // The staging file is removed once its content has been copied.
                src.delete( );
            }

            AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler( "audioHashDB", context );
            Hashtable storage = (Hashtable)psh.readStorage( );
            // The final absolute path is recorded in "audioHashDB" with an empty value.
            storage.put( dst.getAbsolutePath( ), "" );
            psh.writeStorage( storage );

            SyncMLClient.getInstance( ).getProgressListener( ).incCurrentProgressValue( 1 );
            // Constructed with the new file's path and not kept.
            new MediaScannerNotifier(context, dst.getAbsolutePath());
        } catch (IOException exc) {
        } finally {
            if (is != null)
                try {
                    is.close( );
                } catch (IOException e) {
                }
            if (os != null)
                try {
                    os.close( );
                } catch (IOException e) {
                }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Adding the separator stops "/a/bc"
     * from counting as inside "/a/b", and the length check excludes the base itself. An
     * IOException from resolving a path goes to the caller.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath( );
        String p = f.getCanonicalPath( );
        String prefix = b.endsWith(File.separator) ? b : b + File.separator;
        return p.startsWith(prefix) && p.length( ) > prefix.length( );
    }

    /**
     * Returns the text after the last '/', for example "song.mp3" from "/a/b/song.mp3", an empty
     * string for "dir/", and null when there is no slash.
     */
    private String stripFileName(String fileAndPath) {
        int i;
        String ret = null;
        if ((i = fileAndPath.lastIndexOf('/')) != -1 && i < fileAndPath.length( )) {
            ret = fileAndPath.substring(i + 1, fileAndPath.length( ));
        }

        return ret;
    }

    /**
     * Produces "FILENAME:<path>\nDATE:<formatted last-modified time>\nCONTENT:", the layout that
     * write parses; a missing file has a last-modified time of 0.
     */
    private StringBuffer putHeader(SyncItem syncItem) {
        StringBuffer buf = new StringBuffer( );
        buf.append( "FILENAME:" );
        File f = new File( syncItem.m_ClientID );
        buf.append( syncItem.m_ClientID );
        buf.append( "\n" );

        buf.append( "DATE:" );
        buf.append( df.format( new Date( f.lastModified( ) ) ) );
        buf.append( "\n" );

        buf.append( "CONTENT:" );

        return buf;
    }

    @Override
    public long getOverallLength(SyncItem syncItem, boolean fromCache) {
        // File length plus the item's header length, which write sets for received items; a
        // missing file has length 0.
        File f = new File( syncItem.m_ClientID );
        return f.length( ) + syncItem.headerlen;
    }

    /**
     * Estimates how many bytes the next audio sync would send by adding up the sizes of files
     * added since the last audio sync. Unlike the listings, the size limit comes from RConf and
     * not from the client. A null cursor gives -1.
     */
    public static long getChangedItemsSize(Context context) {
        long retval = 0;

        SyncProfile p = AndroidProfileStorageHandler.getInstance( context ).getSelectedProfile( );
        Hashtable dataStoreItemList = p.getDataStoreItemList( );
        Enumeration enumeration = dataStoreItemList.elements( );
        Date syncDate = null;

        while(enumeration.hasMoreElements( )) {
            DataStoreItem dsi = (DataStoreItem)enumeration.nextElement( );

            if(dsi.getDataType( ) == SCLEngine.fAudio){
                syncDate = new Date(dsi.getLastSyncDate( ));
            }
        }

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.SIZE,
        };
        Cursor c = context.getContentResolver( ).query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if(c == null) {
            return -1;
        }

        int maxObjSize = RConf.getMaxObjSize( context );
        while(c.moveToNext( )) {
            long size = -1;
            int colidx = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
            if(colidx != -1)
                size = c.getLong(colidx);

            colidx = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            long dateAdded = -1;
            if(colidx != -1)
                dateAdded = c.getLong(colidx);

            // Without an audio sync date the epoch is used, so every file counts as new.
            if(syncDate == null) syncDate = new Date(0);
            if(syncDate.getTime( ) / 1000 < dateAdded) {
                // Files over the size limit are skipped, just as getChangedItems would leave them
                // out.
                if(size > maxObjSize)
                    continue;
                else {
                    retval += size;
                }
            }
        }
        c.close( );
        Log.debug("NEXT SYNC SIZE FOR AUDIO WILL BE: "+retval);

        return retval;
    }
}
