/*
 * Represents one ordered item (a Plu) as an Ejf node that can own child entries such as
 * condiments, instructions and courses. Quantities are fixed-point thousandths, so 1000 means one
 * unit. addChild links the child to this parent, passes the category to condiment children and
 * keeps the list sorted, while the list's add methods record the last registered entry through
 * Track and pass on the complimentary flag. toXml writes this item and then each child's XML, and
 * duplicate copies the tree, leaving out children whose duplicate is null.
 */
package com.quarera.phoenix;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EjfPlu extends Ejf implements Split {
	private Plu mPlu;
	private int mCondimentGroup;
	private int mCondimentGroupIndex;
	private boolean mCondiment;
	private int mQuantity;
	private int mSplit;
	private int mModifier;
	private int mCategory;
	private int mSeat;
	private int mCourse;
	private int mLinkPluGroup;
	private int mPrice = -1;  // negative: no price attribute in the XML
	private boolean mComplimentary;
	private boolean mKpRecall;
	private boolean mSentKpRecall;

	private ArrayList<Ejf> mChildList;
	
	private static final long serialVersionUID = -5551908900648019702L;
	
	/**
	 * Default quantity 1000 is one unit in thousandths.
	 */
	public EjfPlu() { setQuantity(1000); }
	public EjfPlu(Plu plu) { setPlu(plu); setQuantity(1000); }
	public EjfPlu(Plu plu, int quantity) { setPlu(plu); setQuantity(quantity); }
	
	@Override
	public String toString()
	{
		return mPlu.toString();
	}
	
	public void setPlu(Plu plu)
	{
		mPlu = plu;
		// Category comes from the Plu only while still unset (0), so a category already chosen
		// survives a later setPlu.
		if (mCategory == 0) {
			mCategory = mPlu.getCategory();
		}
	}
	public Plu getPlu() { return mPlu; }
	public void setCondimentGroup(int condimentGroup)
	{
		mCondimentGroup = condimentGroup;
	}
	public int getCondimentGroup()
	{
		return mCondimentGroup;
	}
	public void setCondimentGroupIndex(int nIndex)
	{
		mCondimentGroupIndex = nIndex;
	}
	public int getCondimentGroupIndex()
	{
		return mCondimentGroupIndex;
	}
	public void setCondiment(boolean condiment)
	{
		mCondiment = condiment;
	}
	public int getLinkPluGroup()
	{
		return mLinkPluGroup;
	}
	public void setLinkPluGroup(int nLinkPlu)
	{
		mLinkPluGroup = nLinkPlu;
	}
	@Override
	public void setSplit(int nSplit)
	{
		// Split is capped at the current quantity; e.g. quantity 2000 with split 3000 stores 2000,
		// leaving a remain of 0.
		mSplit = (nSplit > mQuantity) ? mQuantity : nSplit;
	}
	@Override
	public int getSplit()
	{
		return mSplit;
	}
	@Override
	public int getSplitRemain()
	{
		return mQuantity - mSplit;
	}
	public boolean isCondiment()
	{
		return mCondiment;
	}
	public int getSetMenu()
	{
		// Only a top-level item reports its Plu's set menu; children return 0.
		return getParent() == null ? mPlu.getSetMenu() : 0;
	}
	public EjfPlu setCourse(int course)
	{
		mCourse = course;
		return this;
	}
	public int getCourse() { return mCourse; }
	
	public void setQuantity(int quantity)
	{
		mQuantity = quantity;
	}
	
	public int getQuantity()
	{
		return mQuantity;
	}
	
	/**
	 * Formats a thousandths quantity by system options: with decimal_qty_entry "0" it truncates to
	 * whole units (1500 gives "1"); otherwise zero_suppress_dec_qty "0" forces three decimals
	 * ("1.500"), and any other value drops trailing zeros ("1.5").
	 */
	public static String getQuantityString(int qty)
	{
		String s;
        
		Program prog = Program.getInstance();

        if ("0".equals(prog.getSystemOption().get("decimal_qty_entry"))) {
	        s = String.valueOf(qty / 1000);
        }
        else {
			if ("0".equals(prog.getSystemOption().get("zero_suppress_dec_qty"))) {
				DecimalFormat df = new DecimalFormat("0.000");
				s = df.format(qty / 1000.0);
			}
			else {
				DecimalFormat df = new DecimalFormat("0.###");
				s = df.format(qty / 1000.0);
			}
		}

        return s;
	}

	public void setModifier(int modifier)
	{
		mModifier = modifier;
	}
	
	public int getModifier()
	{
		return mModifier;
	}
	
	public void setCategory(int category)
	{
		// Zero resets to the Plu's own category; the result is pushed down, recursively, to
		// condiment and condiment-group children.
		mCategory = (category == 0) ? mPlu.getCategory() : category;
		
		if (mChildList != null) {
			for (Ejf ejf : mChildList) {
				if (ejf instanceof EjfPlu) {
					EjfPlu ep = (EjfPlu)ejf;
					if (ep.isCondiment() || ep.getCondimentGroup() != 0) {
						ep.setCategory(mCategory);
					}
				}
			}
		}
	}
	
	public int getCategory()
	{
		return mCategory;
	}

	public void setSeat(int seat)
	{
		mSeat = seat;
	}
	
	public int getSeat()
	{
		return mSeat;
	}
	
	public void setPrice(int nPrice)
	{
		mPrice = nPrice;
	}
	
	public int getPrice() {
		return mPrice;
	}

	public boolean isComplimentary() {
		return mComplimentary;
	}
	
	/**
	 * Marks this item and every EjfPlu child, recursively, as complimentary; this class offers no
	 * way to clear the flag.
	 */
	public void setComplimentary() {
		mComplimentary = true;
		List<Ejf> cl = getChildList();
		if (cl != null) {
			for (Ejf ejf : cl) {
				if (ejf instanceof EjfPlu) {
					((EjfPlu)ejf).setComplimentary();
				}
			}
		}
	}
	
	public boolean canKpRecall() {
		return mKpRecall;
	}
	
	/**
	 * Setting either flag true clears the other, so recall permission and the sent state are never
	 * both set through these setters.
	 */
	public void setKpRecall(boolean canRecall) {
		mKpRecall = canRecall;
		if (mKpRecall) {
			mSentKpRecall = false;
		}
	}
	
	public boolean isSentKpRecall() {
		return mSentKpRecall;
	}
	
	public void setSentKpRecall(boolean isSent) {
		mSentKpRecall = isSent;
		if (mSentKpRecall) {
			mKpRecall = false;
		}
	}

	public String toXml()
	{
		StringBuilder sb = new StringBuilder();
		
		// A deleted item writes only an id/delete line when stored and nothing otherwise; its
		// children are not written.
		if (isDeleted()) {
			if (isStored()) {
				sb.append(String.format("<plu id=\"%d\" delete=\"true\">%s</plu>\n", getId(), mPlu.getCode()));
			}
		} else {
			sb.append(String.format("<plu id=\"%d\" quantity=\"%d\"", getId(), getQuantity()));

			if (mPrice >= 0) {
				sb.append(String.format(" price=\"%d\"", mPrice));
			}
			
			// The category is sent only for an unstored item whose category differs from the Plu
			// default.
			if (!isStored() && mCategory != mPlu.getCategory()) {
				sb.append(String.format(" category=\"%d\"", mCategory));
			}
			
			if (getModifier() > 0) {
				sb.append(String.format(" modifier=\"%d\"", mModifier));
			}
			
			if (isComplimentary()) {
				sb.append(" complimentary=\"true\"");
			}
			
			// Only the first matching role is written, in the order condiment, linked PLU, course,
			// condiment group, split; e.g. a condiment with a split writes only condiment="true".
			if (isCondiment()) {
				sb.append(" condiment=\"true\">");
			} else if (getLinkPluGroup() > 0) {
				sb.append(" linkPlu=\"true\">");
			} else if (getCourse() > 0) {
				sb.append(String.format(" course=\"%d\">", getCourse()));
			} else if (getCondimentGroup() > 0) {
				sb.append(String.format(" condimentGroup=\"%d\">", getCondimentGroup()));
			} else if (getSplit() > 0) {
				sb.append(String.format(" split=\"%d\">", getSplit()));
			} else {
				sb.append('>');
			}
			
			sb.append(mPlu.getCode()).append("</plu>\n");
			
			// Children follow their parent as sibling elements, in the list's sorted order.
			if (mChildList != null) {
				for (Ejf ejf : mChildList) {
					sb.append(ejf.toXml());
				}
			}
		}
		
		return sb.toString();
	}

	@Override
	public String getTitle(Context context)
	{
		if (mModifier > 0) {
			Program prog = Program.getInstance();
			List<String>[] modifierList = prog.getModifierList();
			// mModifier is 1-based with 0 meaning none, so the lookup index is mModifier-1.
			String message = mPlu.getModifierMessage(mModifier-1, modifierList);
			if (message != null) {
				return message + " " + mPlu.getName();
			}
		}

		return mPlu.getName();
	}
	
	@Override
	public String getSubtitle(Context context)
	{
		// A top-level item's subtitle is its set-menu name; a child's is the first that applies of
		// course, condiment group, condiment label or link group, else empty. All these numbers
		// are 1-based, so n-1 indexes the lists.
		String s = "";
		EjfPlu epParent = (EjfPlu)getParent();
		Program prog = Program.getInstance();
		if (epParent == null) {
			int n = mPlu.getSetMenu();
			if (n > 0) {
				SetMenu setmenu = prog.getSetMenuList().get(n-1);
				s = setmenu.getName();
			}
		} else {
			int n = epParent.getSetMenu();
			// A course name needs both a parent set menu and a course number.
			if (n > 0 && mCourse > 0) {
				SetMenu setmenu = prog.getSetMenuList().get(n-1);
				SetMenu.Course course = setmenu.getCourse(mCourse-1);
				if (course != null) {
					s = course.getName();
				}
			} else if (mCondimentGroup > 0) {
				List<CondimentGroup> condimentGroupList = prog.getCondimentGroupList();
				CondimentGroup condimentGroup = condimentGroupList.get(mCondimentGroup-1);
				s = condimentGroup.getName();
			} else if (isCondiment()) {
				s = context.getString(R.string.condiment);
			} else if (mLinkPluGroup > 0) {
				s = prog.getLinkPluGroupList().get(mLinkPluGroup-1).getName();
			}
		}
		return s;
	}
	
	@Override
	public List<Ejf> getChildList()
	{
		return mChildList;
	}
	
	/**
	 * Drops all children at once, together with the list's custom add behaviour; the next addChild
	 * creates a fresh list.
	 */
	public void removeChildList()
	{
		mChildList = null;
	}
	
	/**
	 * Only non-deleted children count, so a list holding only deleted entries reports false.
	 */
	public boolean hasChild()
	{
		if (mChildList != null) {
			for (Ejf e : mChildList) {
				if (!e.isDeleted()) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public Ejf duplicate()
	{
		EjfPlu ep;
		if (isDeleted()) {
			ep = null;
		} else {
			// Seat, split, link group and the recall flags are not copied.
			ep = new EjfPlu(mPlu, mQuantity);
			
			ep.mCourse = mCourse;
			ep.mCondimentGroup = mCondimentGroup;
			ep.mCondimentGroupIndex = mCondimentGroupIndex;
			ep.mCondiment = mCondiment;
			ep.mModifier = mModifier;
			ep.mCategory = mCategory;
			ep.mPrice = mPrice;
			ep.mComplimentary = mComplimentary;
			
			List<Ejf> list = getChildList();
			if (list != null) {
				for (Ejf ejf : list) {
					// Children are duplicated recursively; those whose duplicate returns null are
					// left out.
					Ejf e = ejf.duplicate();
					if (e != null) {
						ep.addChild(e);
					}
				}
			}
		}
		return ep;
	}	

	public void addChild(Ejf ejf)
	{
		// Setting the parent first makes the child's getSetMenu return 0.
		ejf.setParent(this);
		
		if (ejf instanceof EjfPlu) {
			EjfPlu ep = (EjfPlu)ejf;
			// Condiment and condiment-group children inherit this item's category.
			if (ep.isCondiment() || ep.getCondimentGroup() > 0) {
				ep.setCategory(mCategory);
			}
		}

		if (mChildList == null) {
			// The anonymous list overrides both add methods, so insertion through either one, here
			// or via getChildList, records the entry through Track.setLastRegEjf and, when this
			// item is complimentary, marks EjfPlu children complimentary too.
			mChildList = new ArrayList<Ejf>() {
				private static final long serialVersionUID = -7170249233710535684L;
				@Override
				public boolean add(Ejf ejf) {
					Track.setLastRegEjf(ejf);
					if (mComplimentary && ejf instanceof EjfPlu) {
						((EjfPlu)ejf).setComplimentary();
					}
					return super.add(ejf);
				}
				@Override
				public void add(int location, Ejf ejf) {
					Track.setLastRegEjf(ejf);
					if (mComplimentary && ejf instanceof EjfPlu) {
						((EjfPlu)ejf).setComplimentary();
					}
					super.add(location, ejf);
				}
			};
		}

		mChildList.add(ejf);

		// Re-sorts after each add by weight: non-EjfPlu entries weigh 0 and sort first; an EjfPlu
		// weighs 1, +1 if condiment, +10 per condiment group index, +50 per link group and +100
		// per course, e.g. a course-1 condiment gives 102 against 201 for a plain course-2 item.
		// Collections.sort is stable, so equal weights keep insertion order.
		Collections.sort(mChildList, new Comparator<Ejf>()
		{
			public int compare(Ejf ejfA, Ejf ejfB) {
				int a = (ejfA instanceof EjfPlu) ? 1 : 0;
				int b = (ejfB instanceof EjfPlu) ? 1 : 0;
				if (a == 1 && b == 1) {
					EjfPlu epA = (EjfPlu)ejfA;
					EjfPlu epB = (EjfPlu)ejfB;
					a += epA.isCondiment() ? 1 : 0;
					b += epB.isCondiment() ? 1 : 0;
					a += epA.getCondimentGroupIndex() * 10;
					b += epB.getCondimentGroupIndex() * 10;
					a += epA.getLinkPluGroup() * 50;
					b += epB.getLinkPluGroup() * 50;
					a += epA.getCourse() * 100;
					b += epB.getCourse() * 100;
				}
				return a - b;
			}
		});
	}
	
	public boolean hasCondimentGroup()
	{
		if (mChildList != null) {
			for (Ejf ejf : mChildList) {
				if (ejf instanceof EjfPlu && ((EjfPlu)ejf).getCondimentGroup() > 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasInstruction()
	{
		if (mChildList != null) {
			for (Ejf ejf : mChildList) {
				if (ejf instanceof EjfInstruction) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean canCombine(EjfPlu ep)
	{
		// Items combine only when they hold the same Plu instance (reference comparison), the Plu
		// cannot be modified and the categories match.
		return ep != null && ep.getPlu() == mPlu && !mPlu.canModify() && ep.getCategory() == mCategory;
	}
}
