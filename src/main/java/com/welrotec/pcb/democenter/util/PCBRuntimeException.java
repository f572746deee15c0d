/*
 * Unchecked exception that carries an integer error code supplied by the caller and read back
 * through getErrorCode.
 */
package com.welrotec.pcb.democenter.util;

public class PCBRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private int errorCode = -1;

	public PCBRuntimeException(int errorCode_) {
		errorCode = errorCode_;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
