/*
 * A named set of permission flags for a clerk. Each flag is set from a string, and only the exact
 * string "1" grants it. Every flag starts false until its setter is called.
 */
package com.quarera.phoenix;

import java.io.Serializable;

public class ClerkSecurity implements Serializable {
	private static final long serialVersionUID = -7076405580910948060L;

	private String mName;

	private boolean mSplitBill;
	private boolean mPersonChange;
	private boolean mSubtotalBill;
	private boolean mMediaClose;
	private boolean mPreviousCorrect;
	private boolean mTableChange;
	private boolean mHaloOverride;
	private boolean mComplimentary;

	/**
	 * The constructor is package-private, and the name may be null, as in the fallback Clerk
	 * builds.
	 */
	ClerkSecurity(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setSplitBill(String val) {
		// "1" gives true, while "0", "true" or " 1" give false. A null value throws
		// NullPointerException, and the same applies to every setter below.
		mSplitBill = val.equals("1");
	}

	public boolean canSplitBill() {
		return mSplitBill;
	}

    public void setPersonChange(String val) {
        mPersonChange = val.equals("1");
    }

    public boolean canPersonChange() {
        return mPersonChange;
    }

    public void setSubtotalBill(String val) {
        mSubtotalBill = val.equals("1");
    }

    public boolean canSubtotalBill() {
        return mSubtotalBill;
    }

    public void setMediaClose(String val) {
        mMediaClose = val.equals("1");
    }

    public boolean canMediaClose() {
        return mMediaClose;
    }

    public void setPreviousCorrect(String val) {
        mPreviousCorrect = val.equals("1");
    }

    public boolean canPreviousCorrect() {
        return mPreviousCorrect;
    }

    public void setTableChange(String val) {
        mTableChange = val.equals("1");
    }

    public boolean canTableChange() {
        return mTableChange;
    }

    public void setHaloOverride(String val) {
        mHaloOverride = val.equals("1");
    }

    public boolean canHaloOverride() {
        return mHaloOverride;
    }
    
    public void setComplimentary(String val) {
        mComplimentary = val.equals("1");
    }

    public boolean canComplimentary() {
        return mComplimentary;
    }
}
