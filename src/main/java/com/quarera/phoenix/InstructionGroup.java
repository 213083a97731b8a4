/*
 * Serializable named group holding 1-based indices into the program's instruction list; the list
 * is returned live, so callers fill it in place.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstructionGroup implements Serializable {
	private static final long serialVersionUID = 1917870437789832852L;
	
	private final String mName;
	private final List<Integer> mInstructionList = new ArrayList<Integer>();
	
	public InstructionGroup(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public List<Integer> getInstructionList() {
		return mInstructionList;
	}
}
