/*
 * Plain mutable holder for an alert title, message, type and URL plus a return code.
 */
package com.welrotec.pcb.democenter.util;

public class SettingsResponseObject {
    public String  alertTitle;
    public String  alertMessage;
    public int     alertType;
    public String  alertURL;
    public int     returnCode;
}
