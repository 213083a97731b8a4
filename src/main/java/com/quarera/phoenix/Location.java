/*
 * Serializable named list of Integer table numbers. The name is fixed at construction, and the
 * list starts empty and is returned live for callers to fill.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Location implements Serializable {
	private static final long serialVersionUID = 983538562171587994L;

	private final List<Integer> mTableList;
	private final String mName;
	
	public Location(String name) {
		mName = name;
		mTableList = new ArrayList<Integer>();
	}
	
	public String getName() {
		return mName;
	}
	
	public List<Integer> getTableList() {
		return mTableList;
	}
}
