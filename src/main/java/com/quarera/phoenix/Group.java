/*
 * A serializable named group tied to a major-group number.
 */
package com.quarera.phoenix;

import java.io.Serializable;

public class Group implements Serializable {
	private static final long serialVersionUID = 5614698940929530722L;
	
	private String mName;
	private int mMajorGroup;

	Group(String name, int majorGroup) {
		setName(name);
		setMajorGroup(majorGroup);
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setMajorGroup(int majorGroup) {
		// Zero or negative values become 1, so getMajorGroup always returns a positive number.
		mMajorGroup = (majorGroup <= 0) ? 1 : majorGroup;
	}
	
	public int getMajorGroup() {
		return mMajorGroup;
	}

}
