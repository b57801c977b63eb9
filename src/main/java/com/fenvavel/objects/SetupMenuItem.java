/*
 * Setup menu entry: display title plus the class Setup starts.
 */
package com.fenvavel.objects;

public class SetupMenuItem {

	public SetupMenuItem(String title,Class target)
	{
		menuItemTitle = title;
		targetClass = target;
	}
	public String menuItemTitle;
	public Class targetClass;
	
}
