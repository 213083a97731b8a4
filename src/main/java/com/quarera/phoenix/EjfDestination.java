/*
 * Wraps a Destination as an Ejf entry that renders as a destination XML element carrying the
 * destination number, and supplies the destination's name as its title.
 */
package com.quarera.phoenix;

import android.content.Context;

public final class EjfDestination extends Ejf {
	private static final long serialVersionUID = -2039765614255864653L;
	
	private Destination mDestination;
	
	public EjfDestination()
	{
	}
	public EjfDestination(Destination destination)
	{
		mDestination = destination;
	}
	
	public void setDestination(Destination destination)
	{
		mDestination = destination;
	}
	
	public Destination getDestination() { return mDestination; }
	
	public String toXml()
	{
		String strXml = "";
		if (mDestination != null) {
			// A deleted entry is written with delete="true" only if it was already stored; a
			// deleted unstored entry, like a null destination, yields an empty string.
			if (isDeleted()) {
				if (isStored()) {
					strXml = String.format("<destination id=\"%d\" delete=\"true\">%d</destination>\n", 
							getId(), mDestination.getNumber());
				}
			} else {
				strXml = String.format("<destination id=\"%d\">%d</destination>\n", getId(), mDestination.getNumber());
			}
		}
		return strXml;
	}
	
	public String getTitle(Context context)
	{
		return (mDestination != null) ? mDestination.getName() : null;
	}
	
	public String getSubtitle(Context context)
	{
		return null;
	}
}
