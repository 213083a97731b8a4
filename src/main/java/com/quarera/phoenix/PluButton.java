/*
 * Holds an ordered list of captioned buttons, each pointing to a Plu, as a serializable group.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PluButton implements Serializable {
	private static final long serialVersionUID = 1623576550347815595L;
	private List<Button> mButtonList = new ArrayList<Button>();

	public List<Button> getButtonList(){
		return mButtonList;
	}
	public void addButton(String caption, Plu plu){
		mButtonList.add(new Button(caption, plu));
	}

	/**
	 * Being a non-static inner class, each Button refers to its enclosing PluButton, which is
	 * serialized with it; the private constructor leaves addButton as the only way to create one.
	 */
	public class Button implements Serializable {
		private static final long serialVersionUID = -14800416550023686L;
		private String mCaption;
		private Plu mPlu;

		private Button(String caption, Plu plu){
			mCaption = caption;
			mPlu = plu;
		}
		public String getCaption(){
			return mCaption;
		}
		public Plu getPlu(){
			return mPlu;
		}
	}
}
