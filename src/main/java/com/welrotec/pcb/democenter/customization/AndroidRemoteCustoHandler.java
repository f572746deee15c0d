/*
 * Keeps one process-wide RConf in a static field: setConfig replaces it, and getConfig returns it
 * typed as RemoteConfig, or null before any set.
 */
package com.welrotec.pcb.democenter.customization;

import com.cylevan.core.remotecusto.RemoteConfig;
import com.cylevan.core.remotecusto.RemoteCustoHandler;

/** Holds the currently loaded remote customization configuration. */
public class AndroidRemoteCustoHandler extends RemoteCustoHandler {
    private static RConf config;
    public static RemoteConfig getConfig() {
        return config;
    }
    
    public static void setConfig(RConf remoteCustoConfig) {
        config = remoteCustoConfig;
    }
}
