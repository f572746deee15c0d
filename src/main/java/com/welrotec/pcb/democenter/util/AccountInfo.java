/*
 * Pairs an account string with an integer priority, so sorting a collection of these orders the
 * entries by ascending priority.
 */
package com.welrotec.pcb.democenter.util;

public class AccountInfo implements Comparable<AccountInfo>{

	private Integer priority;
	private String accInfo;

	public AccountInfo(int priority , String accInfo){
		this.priority = priority;
		this.accInfo = accInfo;
	}

	public String getAccInfo(){
		return accInfo;
	}

	@Override
	public int compareTo(AccountInfo another) {
		return priority.compareTo(another.priority);
	}
}
