/*
 * Pairs a Media with an amount as an Ejf entry; toXml writes the media number as the index
 * attribute and the amount as element text, with no id or delete handling.
 */
package com.quarera.phoenix;

import android.content.Context;

public class EjfMedia extends Ejf {
	private Media mMedia;
	private int mAmount;
	
	private static final long serialVersionUID = -6744264260359571642L;
	
	EjfMedia(Media media, int amount)
	{
		mMedia = media;
		mAmount = amount;
	}

	public String toXml()
	{
		int number = mMedia.getNumber();
		return String.format("<media index=\"%d\">%d</media>\n", number, mAmount);
	}

	public String getTitle(Context context)
	{
		return mMedia.getName();
	}
	
	public String getSubtitle(Context context)
	{
		return null;
	}
}
