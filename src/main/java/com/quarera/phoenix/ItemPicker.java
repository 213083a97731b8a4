/*
 * Builds a horizontal row from R.layout.item_picker and keeps an integer value within a range read
 * from XML attributes (defaults 0 to 99, starting at the start). Each button reads the field
 * through getCurrent, steps by one and writes back through setCurrent, which clamps. So a typed
 * value outside the range is clamped only on the next click. setRange reclamps the last stored
 * value, which getCurrent updates from the text.
 */
package com.quarera.phoenix;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number picker for quantities and persons: a decrement button, the value's text field and an
 * increment button (R.layout.item_picker). The buttons step the value by one within the range; a
 * typed value is read back by getCurrent.
 */
public class ItemPicker extends LinearLayout {
	private final EditText mText;
	private int mStart;
	private int mEnd;
	private int mCurrent;

	public ItemPicker(Context context) {
		this(context, null);
	}

	public ItemPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.item_picker, this, true);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemPicker);
		mStart = a.getInt(R.styleable.ItemPicker_start, 0);
		mEnd = a.getInt(R.styleable.ItemPicker_end, 99);
		// Current defaults to the start read just above, so these reads must stay in this order.
		mCurrent = a.getInt(R.styleable.ItemPicker_current, mStart);
		a.recycle();

		mText = (EditText) findViewById(R.id.input);
		mText.setInputType(InputType.TYPE_CLASS_NUMBER);
		findViewById(R.id.increment).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(getCurrent() + 1);
			}
		});
		findViewById(R.id.decrement).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(getCurrent() - 1);
			}
		});
		// Shows the initial value already clamped; with start 5 and current 0 the field shows 5.
		setCurrent(mCurrent);
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		setCurrent(mCurrent);
	}

	/**
	 * Sets the value, held within the range.
	 */
	public void setCurrent(int current) {
		// With 0..99, 120 gives 99 and -1 gives 0. If start exceeds end, the result is always
		// mStart, because max is applied last.
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		mText.setText(String.valueOf(mCurrent));
		// Puts the cursor after the last digit, so typing continues the number.
		mText.setSelection(mText.getText().length());
	}

	/**
	 * Returns the value in the text field as typed (an empty or unreadable field gives the start of
	 * the range); callers check it against their own bounds.
	 */
	public int getCurrent() {
		try {
			// Also overwrites the stored value without clamping it, so whatever was typed is what
			// setRange reclamps afterwards.
			mCurrent = Integer.parseInt(mText.getText().toString().trim());
		} catch (NumberFormatException e) {
			mCurrent = mStart;
		}
		return mCurrent;
	}

	public EditText getEditText() {
		return mText;
	}
}
