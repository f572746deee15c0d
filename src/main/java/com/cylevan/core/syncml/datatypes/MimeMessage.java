/*
 * Declares a mail message: read flag, subject, sender, from and to addresses, raw content bytes,
 * an ID, named headers and a date held as a long.
 */
package com.cylevan.core.syncml.datatypes;

public interface MimeMessage {
	public boolean getReadFlag();
	public void setReadFlag(boolean readFlag);
	public String getSubject();
	public void setSubject(String subject);
	public String getSender();
	public void setSender(String sender);
	public String getFrom();
	public void setFrom(String from);
	public String getTo();
	public void setTo(String to);
	public byte[] getContent();
	public void setContent(byte[] content);
	public String getID();
	public void setID(String id);
	public String getHeader(String name);
	/**
	 * Declared with a checked Exception, so each caller must catch or rethrow it.
	 */
	public void setHeader(String name, String value) throws Exception;
	public long getDate();
	public void setDate(long date);
	
}
