/*
 * Base for entries kept in a tree through parent links, where subclasses supply child lists and
 * the base returns null for a leaf. An entry counts as stored once its id is non-zero. delete,
 * restore and discard set the delete flag and then recurse into every child. discard marks
 * unstored entries deleted and stored ones kept, and getDepth counts parent links up to the root.
 */
package com.quarera.phoenix;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public abstract class Ejf implements Serializable {
	
	public Ejf() {
	}

	public abstract String toXml();

	public long getId() {
		return mId;
	}
	
	public void setId(long id) {
		mId = id;
	}

	public boolean isStored() {
		return mId != 0;
	}
	
	public boolean isDeleted() {
		return mDelete;
	}
	
	public void setParent(Ejf ejf) {
		mParent = ejf;
	}

	public Ejf getParent() {
		return mParent;
	}

	public void delete() {
		mDelete = true;
		List<Ejf> cl = getChildList();
		if (cl != null) {
			for (Ejf ejf : cl) {
				ejf.delete();
			}
		}
	}

	public void restore() {
		mDelete = false;
		List<Ejf> cl = getChildList();
		if (cl != null) {
			for (Ejf ejf : cl) {
				ejf.restore();
			}
		}
	}

	public void discard() {
		mDelete = !isStored();
		List<Ejf> el = getChildList();
		if (el != null) {
			for (Ejf ejf : el) {
				ejf.discard();
			}
		}
	}
	
	public boolean isModified() {
		// Modified means stored and deleted, or unstored and not deleted; otherwise any modified
		// child makes this true.
		if (mDelete == isStored()) {
			return true;
		} else { 
			List<Ejf> el = getChildList();
			if (el != null) {
				for (Ejf ejf : el) {
					if (ejf.isModified()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public int getDepth() {
		int i = 0;
		Ejf ejf = this;
		while (ejf.getParent() != null) {
			ejf = ejf.getParent();
			i++;
		}
		return i;
	}
	
	public List<Ejf> getChildList() {
		return null;
	}
	
	public Ejf duplicate() {
		return null;
	}

	public abstract String getTitle(final Context context);
	public abstract String getSubtitle(final Context context);
	
	private long mId;
	private boolean mDelete;
	private Ejf mParent;
}
