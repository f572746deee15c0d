package com.welrotec.pcb.democenter.handler;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media scanner scan one restored file, so it shows up in the media store.
 */
public class MediaScannerNotifier
{
    public MediaScannerNotifier(Context context, String path)
    {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }
}
