/*
 * Lets a clerk split the tracked order across two tabs. Tab 0 lists what remains on the ordered
 * side, and tab 1 lists what is moved to the new side. Each move is stored on a Split item through
 * setSplit in thousandths, where 1000 is one unit. makeSplitEjfList then rebuilds both lists from
 * Track's item tree and refreshes the current tab's adapter. OK sends the SPLIT TrackRequest with
 * the track header, asking for a bill number first when system options require it. Back or cancel
 * zeroes every split quantity on the new side.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.quarera.phoenix.TrackRequest.Request;

import java.util.ArrayList;
import java.util.List;

public class SplitActivity extends TabActivity
		implements TabHost.OnTabChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private boolean						mInstantQuantity;			// instant quantity or not
	private boolean						mDecimalQuantityEntry;		// quantity entry have decimal point
	private Toast						mToast;

	private int							mCurrentTab;
	/**
	 * Index 0 is the ordered side and index 1 the new side; both are rebuilt together, and
	 * mCurrentTab picks which one taps and adapters use.
	 */
	private List<Ejf>					mSplitList[]	= new List[2];
	private SplitListAdapter			mAdapter[]		= new SplitListAdapter[2];
	/**
	 * Carries the bill number between onClickOk, the bill dialog and a resend; onCreate resets it
	 * to 0.
	 */
	private Request						mRequest		= Request.SPLIT;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogUtil.d(this, "onCreate");

		super.onCreate(savedInstanceState);

		// A recreated instance finishes at once instead of rebuilding, so split moves are never
		// restored from saved state.
		if (savedInstanceState != null) {
			finish();				// activity recreated from saved state
			return;
		}

		Program prog = Program.getInstance();
		Track track = Track.getInstance();

		// show clerk name on title bar
		setTitle(prog.getClerkList().get(track.getClerk() - 1).getName());

		setContentView(R.layout.split);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		mInstantQuantity = pref.getBoolean("instant_quantity", false);

		// Decimal entry is on only when the option is exactly "1"; a missing option means off.
		mDecimalQuantityEntry = "1".equals(prog.getSystemOption().get("decimal_qty_entry"));

		mSplitList[0] = new ArrayList<>();
		mSplitList[1] = new ArrayList<>();

		mAdapter[0] = new SplitListAdapter();
		ListView lv = (ListView)findViewById(R.id.first_list);
		lv.setAdapter(mAdapter[0]);
		lv.setOnItemClickListener(this);
		// Long clicks are registered only in instant mode, where a tap moves one unit and a long
		// press opens the quantity dialog; otherwise a tap already opens the dialog.
		if (mInstantQuantity) {
			lv.setOnItemLongClickListener(this);
		}

		mAdapter[1] = new SplitListAdapter();
		ListView lv1 = (ListView)findViewById(R.id.second_list);
		lv1.setAdapter(mAdapter[1]);
		lv1.setOnItemClickListener(this);
		if (mInstantQuantity) {
			lv1.setOnItemLongClickListener(this);
		}

		// The lists are filled before the tabs are added, so the first adapter has data when it is
		// shown.
		makeSplitEjfList();

		Resources res = getResources();
        TabHost tabHost = getTabHost();
        TabSpec spec = tabHost.newTabSpec("0");
        spec.setIndicator(getString(R.string.ordered), res.getDrawable(R.drawable.track_tab_icon));
        spec.setContent(R.id.first_content);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("1");
        spec.setIndicator(getString(R.string.create), res.getDrawable(R.drawable.ic_tab_new));
        spec.setContent(R.id.second_content);
        tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTab(0);
		// mCurrentTab mirrors the tab host; adapters, move signs and the min and max limits all
		// read it.
		mCurrentTab = 0;

		mRequest.setBill(0);						// initialize bill number for bill number manual system
	}

	/**
	 * Cancel split movements when Back key down is detected.
	 * 
	 * @param event  A dispatched event.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-down is handled; moves are cleared and the result is set to cancelled, but the
		// event still reaches super for normal Back handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				clearMovement();
				setResult(RESULT_CANCELED);				// return result
				break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * This method is called when OK button of split window is clicked.
	 * 
	 * @param view  OK button View.
	 */
	public void onClickOk(View view)
	{
		// Both sides must hold items; otherwise OK acts as a cancel.
		if (!(mSplitList[0].size() > 0 && mSplitList[1].size() > 0)) {
			clearMovement();
			setResult(RESULT_CANCELED);				// return result
			finish();
			return;
		}

		Program prog = Program.getInstance();
		boolean displayBillCondition = "0".equals(prog.getSystemOption().get("track_system"));					// bill num manual
		boolean autoBillCondition = "1".equals(prog.getSystemOption().get("auto_bill_num"));					// bill num auto

		// A bill number is asked for only when track_system is "0", auto_bill_num is not "1" and
		// no bill is stored yet; once the dialog stores one, the re-entry skips this check.
		if (displayBillCondition && !autoBillCondition && mRequest.getBill() == 0) {
			showBillDialog();					// confirm bill number before send split request
			return;
		}

		TrackRequest ts = new TrackRequest(this, mRequest);
		ts.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
			@Override
			public void onComplete(String response)
			{
				if (response == null) {
					// On a null response the activity stays open and the bill is reset, so the
					// next OK asks for it again.
					mRequest.setBill(0);												// for resend split

				} else {
					Track track = Track.getInstance();
					track.clear();

					// Track is cleared before parsing into its header; a null parse leaves it
					// cleared, and the result is RESULT_OK either way.
					List<Ejf> el = TrackRequest.parsePickupResponse(response, track.getHeader());
					if (el == null) {
						track.clear();					// clear tracked
					} else {
						track.setEjfList(el);
					}

					setResult(RESULT_OK);				// return result
					finish();
				}
			}
		});
		ts.execute(Track.getInstance().getHeader());
	}

	/**
	 * Show bill number input dialog.
	 */
	private void showBillDialog()
	{
		final EditText et = new EditText(this);
		InputFilter[] filter = new InputFilter[1];
		// At most 8 digits keeps parseInt in range, since 99,999,999 is below the int limit.
		filter[0] = new InputFilter.LengthFilter(8);								// 8 digits for input
		et.setFilters(filter);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bill);
		builder.setView(et);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				String s = et.getText().toString();
				int bill;
				if (s.length() > 0) {
					bill = Integer.parseInt(s);
				} else {
					bill = 0;
				}

				// An empty or zero entry reopens the dialog; the dialog has no cancel button, so
				// it repeats until a nonzero bill is given.
				if (bill == 0) {
					showBillDialog();			// show again when no bill number is input

				} else {
					mRequest.setBill(bill);		// remember bill number for resend split
					// A null view is passed because onClickOk does not read its argument.
					onClickOk(null);			// call onClickOk() again with bill number
				}
			}
		});

		final AlertDialog dialog = builder.create();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dialog.show();
	}

	/**
	 * Clear split movements.
	 */
	private void clearMovement()
	{
		// Only new-side items can hold a move; rows there that are not Split, such as children of
		// a Split item, are skipped.
		for (Ejf ejf : mSplitList[1]) {
			if (ejf instanceof Split) {
				Split sp = (Split)ejf;
				sp.setSplit(0);
			}
		}
	}

	@Override
	public void onTabChanged(String tabId)
	{
		LogUtil.d(this, "onTabChanged " + tabId);

		mCurrentTab = Integer.valueOf(tabId);
		// Both adapters read mCurrentTab, so the list now shown must be notified to redraw from
		// the other side's data.
		mAdapter[mCurrentTab].notifyDataSetChanged();				// required
	}

	/**
	 * Make SplitList for both side.
	 */
	private void makeSplitEjfList()
	{
		// Both lists are rebuilt from scratch each time by walking Track's top-level items and
		// their children recursively.
		mSplitList[0].clear();
		mSplitList[1].clear();
		List<Ejf> el = Track.getInstance().getEjfList();
		for (Ejf ejf : el) {
			makeEjfList(ejf);
		}
	}

	private void makeEjfList(Ejf ejf)
	{
		// A deleted item is skipped together with its whole subtree.
		if (!ejf.isDeleted()) {
			Split sp = null;
			if (ejf instanceof Split) {
				sp = (Split)ejf;
				EjfPlu parent = (EjfPlu)ejf.getParent();
				if (parent != null) {
					// A child follows its parent's move, capped at its own total. For example,
					// with a child total of 2000 and a parent at split 1000 and remain 1000, the
					// child gets 1000. If the parent has remain 0, the child gets its full 2000.
					int qty = sp.getSplit() + sp.getSplitRemain();
					if (!(parent.getSplitRemain() == 0 || parent.getSplit() > qty)) {
						qty = parent.getSplit();
					}
					sp.setSplit(qty);
				}

			} else {
				// A non-Split item takes its side from its parent's Split values; without such a
				// parent it goes to the ordered side only.
				Ejf e = ejf.getParent();
				if (e != null && e instanceof Split) {
					sp = (Split)e;
				}
			}

			if (sp != null) {
				// A partly moved item appears on both sides.
				if (sp.getSplitRemain() > 0) {
					mSplitList[0].add(ejf);
				}
				if (sp.getSplit() > 0) {
					mSplitList[1].add(ejf);
				}
			} else {
				mSplitList[0].add(ejf);
			}

			List<Ejf> cl = ejf.getChildList();
			if (cl != null) {
				for (Ejf child : cl) {
					makeEjfList(child);
				}
			}
		}
	}

	private void showSplitToast(Ejf ejf, int qty)
	{
		if (mToast != null) {
			mToast.cancel();
		}

		// A move to the new side shows a right arrow; a negative move shows a left arrow with its
		// absolute quantity.
		if (qty >= 0) {
			mToast = Toast.makeText(this, "\u21E8    " + EjfPlu.getQuantityString(qty) + " x " + ejf.getTitle(this),
					Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(this, "\u21E6    " + EjfPlu.getQuantityString(-qty) + " x " + ejf.getTitle(this),
					Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Ejf ejf = mSplitList[mCurrentTab].get(position);
		splitEjf(ejf, mInstantQuantity);
	}

	void splitEjf(@NonNull Ejf ejf, boolean instant)
	{
		// Only top-level Split items can be moved; their children are placed by makeEjfList from
		// the parent's values.
		if (ejf instanceof Split && ejf.getParent() == null) {
			if (ejf instanceof EjfSeat) {
				splitSeat(ejf);
				makeSplitEjfList();
				mAdapter[mCurrentTab].notifyDataSetChanged();

			} else if (instant) {
				// An instant move is one unit or the whole remainder when less is left. For
				// example, a remain of 500 moves 500, and the sign turns negative on tab 1 to move
				// items back.
				int qty = getMinMovement(ejf);
				if (mCurrentTab != 0) {
					qty = -qty;
				}
				Split sp = (Split)ejf;
				sp.setSplit(sp.getSplit() + qty);

				showSplitToast(ejf, qty);
				makeSplitEjfList();
				mAdapter[mCurrentTab].notifyDataSetChanged();

			} else if (ejf.getChildList() == null) {
				quantityDialog(ejf);				// show quantity dialog
			} else {
				// An item with children never opens the dialog and moves in instant steps instead.
				splitEjf(ejf, true);				// recursive call for parent PLU
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Ejf ejf = mSplitList[mCurrentTab].get(position);
		splitEjf(ejf, false);
		return true;			// consume the event
	}

	private void quantityDialog(@NonNull Ejf ejf)
	{
		if (ejf instanceof EjfPlu) {
			EjfPlu ep = (EjfPlu)ejf;
			if (mDecimalQuantityEntry && ep.getPlu().isDecimalQuantityPermitted()) {
				decimalQuantityDialog(ep);
				return;
			}
		}

		View view = LayoutInflater.from(this).inflate(R.layout.quantity_dialog, null);
		final ItemPicker itemPicker = (ItemPicker)view.findViewById(R.id.item_picker);
		// The picker works in whole units, so fractions are dropped: for example, a max of 2500
		// gives 2. It starts at the maximum.
		int min = getMinMovement(ejf) / 1000;
		int max = getMaxMovement(ejf) / 1000;
		itemPicker.setRange(min, max);
		itemPicker.setCurrent(max);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.quantity);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				Split sp = (Split)ejf;
				// Picked units are scaled back to thousandths and negated on tab 1 to move items
				// back.
				int qty = itemPicker.getCurrent() * 1000;
				if (mCurrentTab != 0) {
					qty = -qty;
				}
				sp.setSplit(sp.getSplit() + qty);

				showSplitToast(ejf, qty);
				makeSplitEjfList();
				mAdapter[mCurrentTab].notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Show decimal quantity dialog for Ejf item.
	 *
	 * @param ep  Plu.
	 */
	private void decimalQuantityDialog(@NonNull final EjfPlu ep)
	{
		final EditText et = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ep.getTitle(this));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {						// transfer quantity
			@Override
			public void onClick(DialogInterface di, int id)
			{
				int qty = 0;
				String s = et.getText().toString();
				// A lone decimal point counts as empty.
				if (s.length() > 0 && !s.equals(".")) {
					// For example, "1.5" becomes 1500, rounded to thousandths.
					qty = (int)Math.round(Double.valueOf(s) * 1000);
				}

				// An entry below the minimum is ignored, and one above the maximum is clamped. For
				// example, a remain of 3000 with input "5" moves 3000.
				if (qty != 0 && qty >= getMinMovement(ep)) {
					int max = getMaxMovement(ep);
					if (qty > max) {
						qty = max;
					}
					if (mCurrentTab != 0) {
						qty = -qty;
					}
					ep.setSplit(ep.getSplit() + qty);

					showSplitToast(ep, qty);
					makeSplitEjfList();
					mAdapter[mCurrentTab].notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
		et.setText(EjfPlu.getQuantityString(getMaxMovement(ep)));					// default is max movement
		et.setFilters(new InputFilter[]{new DecimalDigitLimitFilter(4, 3)});		// limit decimal quantity digits
		et.selectAll();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.setView(et, 10, 10, 10, 10);
		dialog.show();
	}

	private int getMinMovement(Ejf ejf)
	{
		int min = 0;
		if (ejf instanceof Split) {
			Split sp = (Split)ejf;
			// The quantity on the current side is capped at 1000, so the minimum move is one unit,
			// or less when less remains.
			min = mCurrentTab == 0 ? sp.getSplitRemain() : sp.getSplit();
			if (min >= 1000) {
				min = 1000;
			}
		}
		return min;
	}

	private int getMaxMovement(Ejf ejf)
	{
		int max = 0;
		if (ejf instanceof Split) {
			Split sp = (Split)ejf;
			// The maximum is everything on the current side.
			max = mCurrentTab == 0 ? sp.getSplitRemain() : sp.getSplit();
		}
		return max;
	}

	/**
	 * Move a seat and the PLUs of that seat to the other side.
	 */
	private void splitSeat(Ejf ejf)
	{
		if (ejf instanceof EjfSeat) {
			EjfSeat es = (EjfSeat)ejf;
			List<Ejf> el = Track.getInstance().getEjfList();
			int size = el.size();
			int seat = es.getNumber();
			// On tab 0 the seat is marked moved with 1000 and its PLUs get their full quantity; on
			// tab 1 both return to 0.
			es.setSplit(mCurrentTab == 0 ? 1000 : 0);
			// The scan goes forward from the seat through Track's top-level list and returns at
			// the first later Split item that is not a PLU of this seat.
			for (int i = el.indexOf(ejf) + 1; i < size; i++) {
				Ejf e = el.get(i);
				if (e instanceof EjfPlu && ((EjfPlu)e).getSeat() == seat) {
					EjfPlu ep = (EjfPlu)e;
					ep.setSplit(mCurrentTab == 0 ? ep.getQuantity() : 0);
				} else if (e instanceof Split) {
					return;			// stop at the first split item outside this seat
				}
			}
		}
	}

	private class SplitListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Both adapter instances read the current tab's list, which is why a tab change must
            // notify.
            return mSplitList[mCurrentTab].size();
        }

        @Override
        public Object getItem(int i)
        {
            return mSplitList[mCurrentTab].get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public boolean isEnabled(int position)
        {
            Ejf ejf = (Ejf)getItem(position);
			// Child rows are disabled, so only top-level items respond to list taps.
			return ejf.getParent() == null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The width and text size are set only when a row is inflated; recycled rows keep
            // them.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(SplitActivity.this);
                convertView = inflater.inflate(R.layout.ejf_row, null);

				TextView tv = (TextView) convertView.findViewById(R.id.quantity);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				if(mDecimalQuantityEntry) {
					tv.setWidth((int)(75 * metrics.density));		// width for decimal quantity
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
				} else {
					tv.setWidth((int)(40 * metrics.density));
				}
            }

            Ejf ejf = (Ejf) getItem(position);

			// determine text colors
			Resources res = getResources();
			int titleColor = res.getColor(R.color.white);
			int subtitleColor = res.getColor(R.color.gray);
			int qtyColor = res.getColor(R.color.gray);
			// Children and non-Split items are drawn dimmed to show that they cannot be moved
			// directly.
			if (ejf.getParent() != null || !(ejf instanceof Split)) {						// not split item
				titleColor = res.getColor(R.color.gray);
				subtitleColor = res.getColor(R.color.dkgray);
				qtyColor = res.getColor(R.color.dkgray);
			}

            TextView tv = (TextView) convertView.findViewById(R.id.title);
			tv.setTextColor(titleColor);
            tv.setText(ejf.getTitle(getApplicationContext()));

			// show subtitle
			tv = (TextView) convertView.findViewById(R.id.subtitle);
			tv.setTextColor(subtitleColor);
			tv.setText(ejf.getSubtitle(getApplicationContext()));

			// show price for PLU items
            tv = (TextView) convertView.findViewById(R.id.price);
            tv.setText(null);
            if (ejf instanceof EjfPlu) {
                int price = ((EjfPlu) ejf).getPrice();
                if (price > 0) {
                    // The price is formatted with the first media entry's currency.
                    Media media = Program.getInstance().getMediaList().get(0);
                    tv.setText(media.getFormattedCurrency(price));
                }
            }

			// show PLU quantity for split quantity
            tv = (TextView) convertView.findViewById(R.id.quantity);
			tv.setTextColor(qtyColor);
            tv.setText(null);
            // A recycled row may still carry another row's click listener.
            tv.setOnClickListener(null);
            if (ejf instanceof EjfPlu) {
				final EjfPlu ep = (EjfPlu) ejf;
				// The quantity shown is the one on the current side; zero leaves the field blank
				// and without a click handler.
				int qty = mCurrentTab == 0 ? ep.getSplitRemain() : ep.getSplit();
				if (qty > 0) {
					tv.setText(EjfPlu.getQuantityString(qty) + " x");

					if (ep.getParent() == null) {					// set click event to parent PLU only
						tv.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								splitEjf(ep, false);
							}
						});
					}
				}
            }

            tv = (TextView) convertView.findViewById(R.id.depth);
            String s = "";
            // Each depth level adds two spaces of indent.
            for (int i = 0 ; i < ejf.getDepth() ; i++) {
                s += "  ";
            }
            tv.setText(s);

			// handwriting bitmap
			ImageView bmp = (ImageView) convertView.findViewById(R.id.bitmap);
			if (ejf instanceof EjfHandwrite) {
				bmp.setImageBitmap(((EjfHandwrite) ejf).getBitmap());
				// For non-handwriting rows the image is cleared, so a recycled row does not show
				// an old bitmap.
				bmp.setAlpha(120);
				bmp.setVisibility(View.VISIBLE);
			} else {
				bmp.setVisibility(View.INVISIBLE);
				bmp.setImageDrawable(null);
			}

            return convertView;
        }
    }
}
