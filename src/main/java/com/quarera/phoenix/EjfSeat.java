/*
 * Marks the start of a seat section in the entry list, rendering as a seat element and as a dashed
 * title line. Deleting a seat also deletes the entries that follow it in Track's list up to the
 * next live seat. Its split is a flag of 0 or 1.
 */
package com.quarera.phoenix;

import android.content.Context;

import java.util.List;

public final class EjfSeat extends Ejf implements Split {
	private int mNumber;
	private int mSplit;
	
	private static final long serialVersionUID = 4711159718520916933L;
	
	public void setNumber(int n)
	{
		mNumber = n;
	}
	
	public int getNumber()
	{
		return mNumber;
	}
	
	public String toXml()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format("<seat id=\"%d\"", getId()));
		if (isDeleted()) {
			if (!isStored()) {
				return "";
			} else {
				sb.append(" delete=\"true\"");
			}
		} else if (getSplit() > 0) {
			sb.append(String.format(" split=\"%d\"", getSplit()));
		}
		
		sb.append(">" + mNumber + "</seat>\n");
		
		return sb.toString();
	}

	public String getTitle(Context context)
	{
		String s = "";
		if (mNumber > 0) {
			// %2d pads single-digit seats to width two; a seat number of 0 or less gives an empty
			// title.
			s = String.format("------- %s %2d -------", context.getString(R.string.seat), mNumber);
		}
		return s;
	}
	
	public String getSubtitle(Context context)
	{
		return null;
	}
	
	@Override
	public void delete()
	{
		List<Ejf> ejfList = Track.getInstance().getEjfList();
		// Walks forward from this seat's position, skipping already deleted entries; this seat is
		// deleted through super.delete(), other entries through their own delete, and the walk
		// stops at the next non-deleted seat.
		for (int i=ejfList.indexOf(this); i<ejfList.size(); ++i) {
			Ejf ejf = ejfList.get(i);
			if (!ejf.isDeleted()) {
				if (ejf instanceof EjfSeat) {
					if (ejf != this) {
						return;
					} else {
						super.delete();
					}
				} else {
					ejf.delete();
				}
			}
		}
	}
	@Override
	public void setSplit(int nSplit)
	{
		// Any positive split becomes 1, so the remain is 1 or 0.
		mSplit = (nSplit > 0) ? 1 : 0;
	}
	@Override
	public int getSplit()
	{
		return mSplit;
	}
	@Override
	public int getSplitRemain()
	{
		return 1 - mSplit;
	}
}
