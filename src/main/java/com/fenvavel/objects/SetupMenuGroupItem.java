/*
 * A titled group of setup menu entries; its entry list starts empty and callers fill it.
 */
package com.fenvavel.objects;

import java.util.ArrayList;

public class SetupMenuGroupItem {

	public SetupMenuGroupItem(String title)
	{
		menuGroupTitle = title;
		menuGroupItems = new ArrayList<SetupMenuItem>();
	}
	public String menuGroupTitle;
	public ArrayList<SetupMenuItem> menuGroupItems;
	
}
