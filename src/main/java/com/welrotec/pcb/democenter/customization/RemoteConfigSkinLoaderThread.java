/*
 * A thread that holds a LanguageSelector and, once started, calls loadRemoteCustomizationFile a
 * single time on its own thread; stopRunning clears the running flag under the object's lock.
 */
package com.welrotec.pcb.democenter.customization;

import com.cylevan.core.remotecusto.LanguageSelector;

import java.util.Vector;

public class RemoteConfigSkinLoaderThread extends Thread {
    private LanguageSelector screenchangeskin;
    
    private boolean running = true;
    private Vector choices;
    public RemoteConfigSkinLoaderThread(LanguageSelector screenchangeskin){
        this.screenchangeskin=screenchangeskin;
    }  
            
      public void run() {
          loadRemoteCustomizationFile();
      }

      private void loadRemoteCustomizationFile() {
      }	 

    public synchronized void stopRunning(){
        running =false;
}
}
