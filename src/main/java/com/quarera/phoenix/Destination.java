/*
 * Serializable value holding a destination's number, name and enabled flag; the no-argument
 * constructor leaves false, null and 0.
 */
package com.quarera.phoenix;

import java.io.Serializable;

public class Destination implements Serializable {
	private static final long serialVersionUID = 3463874957961386634L;

	public Destination() {	
	}

	public Destination(int number, boolean enable, String name) {
		mEnabled = enable;
		mName = name;
		mNumber = number;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getNumber() {
		return mNumber;
	}

	private boolean mEnabled;
	private String mName;
	private int mNumber;
}
