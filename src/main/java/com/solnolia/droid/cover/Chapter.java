/*
 * Serializable record of one chapter: its overall navigation index, its spine position, its order
 * among the NCX entries for that file, and its title, path, anchor and estimated length.
 */
package com.solnolia.droid.cover;

import java.io.Serializable;

public final class Chapter implements Serializable
{
	public int index;
	public int spineIndex;
	public String title;
	public String path;
	public String anchor;
	public int length;
	public int subIndex;
	
	public Chapter(int index, int spineIndex, int subIndex, String title, String path, String anchor, int length)
	{
		this.index = index;
		this.spineIndex = spineIndex;
		this.subIndex = subIndex;
		this.title = title;
		this.path = path;
		this.anchor = anchor;
		this.length = length;
	}
}
