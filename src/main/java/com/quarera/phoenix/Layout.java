/*
 * Serializable holder for two Integer-keyed button maps and one GroupButton, all created when the
 * Layout is built. The getters return these live objects, so callers populate and change them
 * directly.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Layout implements Serializable {
	private static final long serialVersionUID = 5422592570792570889L;
	
	private Map<Integer, PluButton> mPluButtonMap = new HashMap<Integer, PluButton>();
	private Map<Integer, PageButton> mPageButtonMap = new HashMap<Integer, PageButton>();
	private GroupButton mGroupButton = new GroupButton();

	public Layout() {
	}

	public Map<Integer, PluButton> getPluButtonMap() {
		return mPluButtonMap;
	}
	
	public Map<Integer, PageButton> getPageButtonMap() {
		return mPageButtonMap;
	}

	public GroupButton getGroupButton() {
		return mGroupButton;
	}
}
