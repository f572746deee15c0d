package com.welrotec.pcb.democenter.handler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Encapsulates (file) streaming functionality (using android.content.Context for file access)
 */
public class AndroidFileHandler {
	
	/**
	 * Write file.
	 * @param activity the context
	 * @param filename the filename
	 * @param buffer the buffer
	 */
	public void writeFile(Context activity, String filename, ByteArrayOutputStream buffer){
		
		// A null buffer or file name does nothing. MODE_PRIVATE replaces any existing content of
		// the file.
		if ((buffer == null) || (filename == null)){
			return;
		}
		
		FileOutputStream fOut = null;
		// Errors are swallowed, so the caller cannot tell whether the write succeeded.
		try {
			fOut = activity.openFileOutput(filename, Context.MODE_PRIVATE);
			byte[] array = buffer.toByteArray();
			fOut.write(array);
			
		} catch (Exception e) {
			// fall through
		} finally {
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException e) {
				// fall through
			}
		} 	
	}

	/**
	 * Returns null when the file is missing or cannot be read; an empty file gives an empty array.
	 */
	public byte[] readFile(Context activity, String fileName) {
		byte[] result = null; // null if the file can't be read
		FileInputStream fIn = null;
		
        try {
			
            fIn = activity.openFileInput(fileName);
            byte[] partResult;
            byte[] tmp = null;
            byte[] array = new byte[10240];
            int offset = 0,
            	finalLength = 0,
				chunkSize = 1024;
            int count;

        	// Reads 1 KB chunks into a buffer that starts at 10 KB and doubles when full. One
        	// doubling always makes room, because a chunk is never larger than the buffer; e.g.
        	// 10,240 bytes plus 1,024 grows it to 20,480.
        	do {
                byte[] b = new byte[chunkSize];
                count = fIn.read(b);
                if (count > 0) {
                    if (array.length < offset + count) {
                        tmp = new byte[array.length * 2];
                        System.arraycopy(array, 0, tmp, 0, array.length);
                        array = tmp;
                    }
                    System.arraycopy(b, 0, array, offset, count);
                    offset += count;
                    finalLength = offset;
                }
            } while (count > 0);
 
            partResult = new byte[finalLength];
            System.arraycopy(array, 0, partResult, 0, finalLength);
            result = partResult;

		} catch (FileNotFoundException e) {
			// do nothing
		} catch (IOException e) {
			// do nothing
		} finally {
			try {
				if (fIn != null)
					fIn.close();
			} catch (IOException e) {
				// fall through
			}
		}
        
        return result;
	}
	
	
	/**
	 * Write file.
	 * 
	 * @param activity the context
	 * @param fileName the file name
	 * @param data the text to write
	 */
	public void writeFile(Context activity, String fileName, String data)
	{
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null; 
		
		try
		{
			fOut = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
			// The writer uses the platform default charset.
			osw = new OutputStreamWriter(fOut);

			osw.write(data);
			osw.flush();

		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// Closing the writer also closes fOut, so the second close has nothing left to
				// release.
				if (osw != null)
					osw.close();
				if (fOut != null)
					fOut.close();
			}
			catch (IOException e)
			{
			}
		}

	}
}
