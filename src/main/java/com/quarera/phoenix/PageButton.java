/*
 * Holds an ordered list of captioned buttons, each pointing to a PluButton, as a serializable
 * group.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageButton implements Serializable {
	private static final long serialVersionUID = 5838391915740327942L;
	private List<Button> mButtonList = new ArrayList<Button>();

	public List<Button> getButtonList(){
		return mButtonList;
	}
	public void addButton(String caption, PluButton pluButton){
		mButtonList.add(new Button(caption, pluButton));
	}

	/**
	 * Being a non-static inner class, each Button refers to its enclosing PageButton, which is
	 * serialized with it; the private constructor leaves addButton as the only way to create one.
	 */
	public class Button implements Serializable {
		private static final long serialVersionUID = 4613492762525899891L;
		private String mCaption;
		private PluButton mPluButton;
		private Button(String caption, PluButton pluButton){
			mCaption = caption;
			mPluButton = pluButton;
		}
		public String getCaption(){
			return mCaption;
		}
		public PluButton getPluButton(){
			return mPluButton;
		}
	}
}
