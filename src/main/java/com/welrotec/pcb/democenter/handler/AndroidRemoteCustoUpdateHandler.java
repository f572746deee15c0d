package com.welrotec.pcb.democenter.handler;

import com.cylevan.core.syncml.handler.CustoUpdateHandler;

/**
 * 
 * Remote customization update check; never reports an update.
 *
 */
public class AndroidRemoteCustoUpdateHandler implements CustoUpdateHandler {
	  /* (non-Javadoc)
	   * @see com.cylevan.core.syncml.handler.CustoUpdateHandler#checkForUpdate()
	   */
	  public int checkForUpdate() {
	    // Always 0, whatever the remote customization state.
	    return 0;
	  }
	}
