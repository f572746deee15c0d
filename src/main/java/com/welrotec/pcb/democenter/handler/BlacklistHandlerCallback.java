/*
 * Receives the blacklist update result: true when the update finished or was skipped, false on a
 * network error.
 */
package com.welrotec.pcb.democenter.handler;

public interface BlacklistHandlerCallback {
	public abstract void onCompletion(boolean result);
}
