/*
 * Models a named set menu with six course slots, filled in order by addCourse and read back by
 * position; each course holds a maximum, an offer-next flag, a PLU code list and a name.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SetMenu implements Serializable {

	private static final long serialVersionUID = -8106283672411050945L;

	private final String mName;
	private final Course[] mCourseArray;

	public SetMenu(String name) {
		// The slot count is fixed at six, so getCourseSize reports 6 even when fewer courses are
		// added.
		mCourseArray = new Course[6];
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public int getCourseSize() {
		return mCourseArray.length;
	}

	public Course getCourse(int position) {
		// Positions outside 0 to 5 give null, just as empty slots do.
		return position >= 0 && position < mCourseArray.length? mCourseArray[position] :
				null;
	}

	/**
	 * Takes the first null slot; a seventh course is dropped without notice.
	 */
	public void addCourse(Course course) {
		for (int position = 0; position < mCourseArray.length; position++) {
			if (mCourseArray[position] == null) {
				mCourseArray[position] = course;
				break;
			}
		}
	}

	public static class Course implements Serializable {

		private static final long serialVersionUID = -2951373850104933438L;

		private final int mMax;
		private final boolean mOfferNext;
		private final List<String> mPluCodeList;
		private String mName;

		Course(int max, boolean offerNext) {
			mMax = max;
			mOfferNext = offerNext;
			mPluCodeList = new ArrayList<String>();
		}

		public int getMax() {
			return mMax;
		}

		public boolean isOfferNext() {
			return mOfferNext;
		}

		/**
		 * Returns the stored list itself, so callers fill PLU codes through it.
		 */
		public List<String> getPluCodeList() {
			return mPluCodeList;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}
}
