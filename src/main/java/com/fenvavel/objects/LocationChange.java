/*
 * Holds one location together with two tag lists that start empty; getCount reports only the size
 * of the changes list, not tagsAtLocation.
 */
package com.fenvavel.objects;

import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTag;

import java.util.ArrayList;

public class LocationChange {

	public LocationChange(IVTLocation loc)
	{
		location = loc;
		tagsAtLocation = new ArrayList<IVTag>();
		changes = new ArrayList<IVTag>();
	}
	
	public IVTLocation location;
	public ArrayList<IVTag> tagsAtLocation;
	public ArrayList<IVTag> changes;
	
	public int getCount()
	{
		return changes.size();
	}
}
