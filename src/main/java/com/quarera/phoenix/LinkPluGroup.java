/*
 * Serializable named list of plu code strings. The name is fixed at construction, and the list
 * starts empty and is returned live for callers to fill.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinkPluGroup implements Serializable {
	private static final long serialVersionUID = -6817263726377527665L;
	private final String mName;
	private final List<String> mPluCodeList;
	
	public LinkPluGroup(String name) {
		mName = name;
		mPluCodeList = new ArrayList<String>();
	}
	
	public String getName() {
		return mName;
	}
	
	public List<String> getPluCodeList() {
		return mPluCodeList;
	}
}
