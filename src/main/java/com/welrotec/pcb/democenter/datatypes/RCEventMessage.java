/*
 * Plain holder pairing a message text with a URL through public fields, with no behaviour or
 * checks of its own.
 */
package com.welrotec.pcb.democenter.datatypes;

public class RCEventMessage {

	public String message;
	
	public String url;
}
