/*
 * Describes a sellable item: name and code, group and category numbers, flags, up to seven price
 * levels, condiment group rules and up to four modifier slots. Prices and modifiers are read by
 * index, with out-of-range price levels reading as 0, and the boolean flags can only be switched
 * on, never cleared.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Plu implements Serializable {
	private static final long serialVersionUID = -7012101581343557232L;
	private String mName;
	private String mCode;
	private int mGroup;
	private int mCategory;
	private int mInstructionGroup;
	private int mSortGroup;
	private int mSetMenu;
	private int mLinkPluGroup;
	private int mMaxPrice;
	private boolean mCondiment;
	private boolean mOnlySoldAsCondiment;
	private boolean mKpItem;
	private boolean mZeroPricePermitted;
	private boolean mDecimalQuantityPermitted;
	private List<Condiment> mCondimentList = new ArrayList<Condiment>();
	/**
	 * Each slot holds an index into the matching message list passed to getModifierMessage; -1
	 * marks an unused slot.
	 */
	private int[] mModifier = new int[]{-1, -1, -1, -1};
	private int[] mPrice = new int[7];
	/**
	 * Only the name and code are set here; every number starts at 0, every flag at false, and
	 * every modifier slot at -1.
	 */
	public Plu(String name, String code){
		setName(name);
		setCode(code);
	}
	@Override
	public String toString(){
		// Returns the raw name, which may be null or empty, whereas getName substitutes "?".
		return mName;
	}
	public void setName(String name){
		mName = name;
	}
	public String getName(){
		return (mName == null || mName.length() == 0 ? "?": mName);
	}
	public void setCode(String code){
		mCode = code;
	}
	public String getCode(){
		return mCode;
	}
	public void setPrice(int n, int price){
		// Levels outside 0..6 are ignored on write and read back as 0.
		if(n >= 0 && n < mPrice.length)
			mPrice[n] = price;
	}
	public int getPrice(int n){
		return (n >= 0 && n < mPrice.length ? mPrice[n]: 0);
	}
	public boolean isPriceEmpty(){
		// An item allowed a zero price is never empty; otherwise it is empty only when all seven
		// levels are 0.
		boolean empty = false;
		if(!mZeroPricePermitted){
			empty = true;
			for(int price: mPrice){
				if(price != 0){
					empty = false;
					break;
				}
			}
		}
		return empty;
	}
	public void setGroup(int group){
		mGroup = group;
	}
	public int getGroup(){
		return mGroup;
	}
	public void setCategory(int category){
		mCategory = category;
	}
	public int getCategory(){
		return mCategory;
	}
	public void setInstructionGroup(int group){
		mInstructionGroup = group;
	}
	public int getInstructionGroup(){
		return mInstructionGroup;
	}
	public void setSortGroup(int group){
		mSortGroup = group;
	}
	public int getSortGroup(){
		return mSortGroup;
	}
	public void setSetMenu(int setMenu){
		mSetMenu = setMenu;
	}
	public int getSetMenu(){
		return mSetMenu;
	}
	public void setLinkPluGroup(int linkPluGroup){
		mLinkPluGroup = linkPluGroup;
	}
	public int getLinkPluGroup(){
		return mLinkPluGroup;
	}
	public void setMaxPrice(int maxPrice){
		mMaxPrice = maxPrice;
	}
	public int getMaxPrice(){
		return mMaxPrice;
	}
	public void setCondiment(){
		mCondiment = true;
	}
	public boolean isCondiment(){
		return mCondiment;
	}
	public void setOnlySoldAsCondiment(){
		mOnlySoldAsCondiment = true;
	}
	public boolean isOnlySoldAsCondiment(){
		return mOnlySoldAsCondiment;
	}
	public void setKpItem(){
		mKpItem = true;
	}
	public boolean isKpItem(){
		return mKpItem;
	}
	public void setZeroPricePermitted(){
		mZeroPricePermitted = true;
	}
	public boolean isZeroPricePermitted(){
		return mZeroPricePermitted;
	}
	public void setDecimalQuantityPermitted(){
		mDecimalQuantityPermitted = true;
	}
	public boolean isDecimalQuantityPermitted(){
		return mDecimalQuantityPermitted;
	}
	public boolean isSetMenu(){
		return (mSetMenu > 0);
	}
	public List<Condiment> getCondimentList(){
		return mCondimentList;
	}
	public void setModifier(int n, int message){
		mModifier[n] = message;
	}
	/**
	 * Slot n picks an entry from message[n], so the array must hold a list for that slot; returns
	 * null when the slot is unused.
	 */
	public String getModifierMessage(int n, List<String>[] message){
		String s = null;
		if(mModifier[n] >= 0)
			s = message[n].get(mModifier[n]);
		return s;
	}
	/**
	 * True if at least one of the four slots holds an index of 0 or above.
	 */
	public boolean canModify(){
		boolean found = false;
		for(int modifier: mModifier){
			if(modifier >= 0){
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * One condiment rule for the item: a group number with min and max values.
	 */
	public static class Condiment implements Serializable {
		private static final long serialVersionUID = 1581631162117431407L;
		private int mGroup;
		private int mMin;
		private int mMax;
		public void setGroup(int group){
			mGroup = group;
		}
		public int getGroup(){
			return mGroup;
		}
		public void setMin(int min){
			mMin = min;
		}
		public int getMin(){
			return mMin;
		}
		public void setMax(int max){
			mMax = max;
		}
		public int getMax(){
			return mMax;
		}
	}
}
