package com.fenvavel.dbo;

/**
 * One dispatch list: its name and its list id (DISPATCH_LIST_ID).
 */
public class IVDispatchList {

	public String name;
	public String id;

	public IVDispatchList(String name, String id) {
		this.name = name;
		this.id = id;
	}
}
