/*
 * A tag type row; toString returns typeName, so lists label it by name.
 */
package com.fenvavel.dbo;

public class TagType {

	public long rowId;
	public String typeName;
    public String imageURL;

	@Override
    public String toString() {return typeName;}
	
}
