/*
 * Collects caption and PageButton pairs, in insertion order, as serializable buttons. Buttons are
 * created only through addButton, since the Button constructor is private.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupButton implements Serializable {
	private static final long serialVersionUID = -3783037041188479372L;
	
	/**
	 * getButtonList returns this live list, so callers can change it directly.
	 */
	private List<Button> mButtonList = new ArrayList<Button>();

	public List<Button> getButtonList() {
		return mButtonList;
	}
	
	public void addButton(String caption, PageButton pageButton) {
		mButtonList.add(new Button(caption, pageButton));
	}

	/**
	 * Button is an inner (non-static) class, so each instance holds its GroupButton, and
	 * serializing a Button also serializes that owner.
	 */
	public class Button implements Serializable {
		private static final long serialVersionUID = 7813884662396245452L;
		
		private String mCaption;
		private PageButton mPageButton;
		
		private Button(String caption, PageButton pageButton) {
			mCaption = caption;
			mPageButton = pageButton;
		}
	
		public String getCaption() {
			return mCaption;
		}
		
		public PageButton getPageButton() {
			return mPageButton;
		}
	}
}
