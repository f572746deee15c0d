/*
 * Integer codes for authentication outcomes: zero means success, one means failure.
 */
package com.welrotec.pcb.democenter.handler.async;

public class AutheticationConstants {

	public static final int FAILED = 1;
	public static final int SUCCESS = 0;

}
