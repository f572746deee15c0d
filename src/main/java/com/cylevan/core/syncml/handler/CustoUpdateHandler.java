/*
 * Single-method contract that returns an int from an update check.
 */
package com.cylevan.core.syncml.handler;

public interface CustoUpdateHandler {
	public int checkForUpdate();
}
