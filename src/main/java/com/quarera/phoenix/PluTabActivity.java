/*
 * Shows sellable menu items (Plu) either in an expandable list or in a flat search list, and
 * registers a chosen item as an EjfPlu line in the Track ledger. The "menu_sort" preference picks
 * how the list is grouped: by major group, by sort group, or by the programmed button layout. Each
 * builder refills the shared mGroup, mPlu and mButtonName lists that PluExpandableListAdapter
 * reads, and the text watcher refills mSearchPluList for CodeListAdapter. A tap adds one unit at
 * once, opens a quantity or decimal dialog, or opens the manual price dialog. The new line then
 * runs through a modifier choice and a chain of instruction, condiment, link-group and set-menu
 * steps. Steps that start another activity pass the line through Track.setArgument, and
 * onActivityResult continues the chain from there.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the child-click, long-click and search-toggle listener itself, so the expandable list,
 * the search list and the toggle all share one set of handlers.
 */
public class PluTabActivity extends Activity implements
		ExpandableListView.OnChildClickListener,
		AdapterView.OnItemLongClickListener,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * When this is true at onResume, the screen is rebuilt by running onCreate again, and onCreate
	 * sets it back to false.
	 */
	public static boolean mCollapse;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * stay distinct.
	 */
	private static final int REQ_CAMERA = 0;
	private static final int REQ_GALLERY = 1;
	private static final int REQ_INSTRUCTION_GROUP = 2;
	private static final int REQ_CONDIMENT_GROUP = 3;
	private static final int REQ_SET_MENU = 4;

	/**
	 * Parallel to mPlu: entry i is the header text and mPlu.get(i) holds that header's items. The
	 * adapter keeps these exact list objects.
	 */
	private List<String> mGroup = new ArrayList<String>();
	private List<List<Plu>> mPlu = new ArrayList<List<Plu>>();
	/**
	 * Null means rows show PLU names. Otherwise it parallels mPlu with the button captions shown
	 * in place of the names.
	 */
	private List<List<String>> mButtonName;
	private ExpandableListView mListView;
	private CodeListAdapter mAdapter;
	/**
	 * Rows of the search list, rebuilt from scratch on every edit of the search text.
	 */
	private List<Plu> mSearchPluList = new ArrayList<Plu>();
	private ListView mSearchListView;
	private EditText mSearchEdit;
	private Spinner mSpinner;
	private InputMethodManager mImm;
	/**
	 * True when the "menu_search" preference is "number", which is also the default when the
	 * preference is unset; searches then match codes instead of names.
	 */
	private boolean mSearchNumber;
	/**
	 * When set, a tap adds one unit straight away instead of opening the quantity dialog.
	 */
	private boolean mIsInstantQuantity;
	private boolean mImmediateCategory;
	/**
	 * True only when the system option "decimal_qty_entry" is "1". It also widens the quantity
	 * column of every row.
	 */
	private boolean mDecimalQuantityEntry;
	/**
	 * Static so the chosen mode survives the activity being recreated; setSearchMode can preset it
	 * from outside.
	 */
	private static boolean mSearchMode;
	/**
	 * Spinner position copied onto each new line: 0 is the default-category entry, and n is the
	 * nth name from getCategoryList.
	 */
	private int mCategory;
	/**
	 * The item whose image a pending camera or gallery request is for; onActivityResult reads it
	 * to name the target file.
	 */
	private Plu mCapturePlu;

	@Override public void onCreate(Bundle bundle)
	{
		LogUtil.d(this, "onCreate");
		super.onCreate(bundle);

		Program prog = Program.getInstance();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mIsInstantQuantity = pref.getBoolean("instant_quantity", false);
		mImmediateCategory = pref.getBoolean("immediate_category_on_menu", false);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.plu_tab);
		mSpinner = (Spinner) findViewById(R.id.major_group);
		mSearchNumber = "number".equals(pref.getString("menu_search", "number"));
		// Quantities throughout are in thousandths of a unit, so 1000 is one piece.
		mDecimalQuantityEntry = "1".equals(prog.getSystemOption().get("decimal_qty_entry"));

		ToggleButton tb = (ToggleButton) findViewById(R.id.search_button);
		// The state is restored before the listener is attached, so this call does not fire
		// onCheckedChanged; the call at the end of onCreate applies the visibility instead.
		tb.setChecked(mSearchMode);
		tb.setOnCheckedChangeListener(this);

		mSearchPluList.clear();
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		if (mSearchNumber) {
			mSearchEdit.setHint(getString(R.string.number));
			mSearchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			mSearchEdit.setHint(getString(R.string.name));
			mSearchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				LogUtil.d(this, "onFocusChange " + hasFocus);
				if (hasFocus) {
					mImm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				} else {
					mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Reruns the whole search on the full current text after every change, then redraws
			// the result rows.
			@Override public void afterTextChanged(Editable s) {
				if (mSearchNumber) {
					searchPluCode(s.toString());
				} else {
					searchPluName(s.toString());
				}
				mSearchListView.invalidateViews();
			}
		});

		mListView = (ExpandableListView) findViewById(R.id.plu_list);
		// The adapter wraps mGroup and mPlu themselves, so the builders below must refill these
		// lists rather than assign new ones.
		ExpandableListAdapter ela = new PluExpandableListAdapter(mGroup, mPlu);
		mListView.setAdapter(ela);
		mListView.setOnChildClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mSearchListView = (ListView) findViewById(R.id.search_list);
		mAdapter = new CodeListAdapter();
		mSearchListView.setAdapter(mAdapter);
		mSearchListView.setOnItemLongClickListener(this);
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null parent tells onChildClick that the position indexes mSearchPluList rather
				// than a group.
				onChildClick(null, view, 0, position, 0);
			}
		});

		// "major_group" and "sort_plu" pick their builders. Any other value, including the default
		// "button_layout", uses the button layout.
		String sort = pref.getString("menu_sort", "button_layout");
		assert(sort != null);
		switch (sort) {
		case "major_group":
			setMajorGroup();
			break;

		case "sort_plu":
			setSortPlu();
			break;

		default:
			setButtonLayout();
			break;
		}
		mCollapse = false;

		setCategorySpinner();
		// Shows either the grouped list or the search views, to match the restored mode.
		onCheckedChanged(null, mSearchMode);
	}

	@Override protected void onResume()
	{
		LogUtil.d(this, "onResume");
		super.onResume();

		// Rebuilds every view, list and listener from the current program data.
		if (mCollapse) {
			onCreate(null);
		}
		if (mSearchMode) {
			ToggleButton tb = (ToggleButton) findViewById(R.id.search_button);
			tb.setChecked(mSearchMode);
			mSearchListView.invalidateViews();

			// Delayed by 100 ms so the keyboard request comes after the resumed window is shown.
			mSearchEdit.postDelayed(new Runnable() {
				public void run() {
					mImm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 100);
		} else {
			// Redraws rows so quantity labels reflect lines added or removed by other screens.
			mListView.invalidateViews();
		}
	}

	@Override protected void onPause()
	{
		LogUtil.d(this, "onPause");
		super.onPause();
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		LogUtil.d(this, "dispatchKeyEvent");
		// Only the ACTION_DOWN of the back key is consumed; its ACTION_UP and all other keys still
		// reach the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// the back key is swallowed here
				return true;

			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void setCategorySpinner()
	{
		// The category spinner stays hidden unless the "immediate_category_on_menu" preference is
		// on. In that case mCategory stays 0.
		if (mImmediateCategory) {
			Spinner spinner = (Spinner) findViewById(R.id.change_category);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.add(getString(R.string.default_category));
			for (String s: Program.getInstance().getCategoryList()) {
				adapter.add(s);
			}
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					mCategory = pos;
				}
				@Override public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spinner.setVisibility(View.VISIBLE);
		}
	}

// OnChildClickListener /////////////////////////////

	@Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// A tap on either list ends up here. The row's quantity label is passed on, so every path
		// can update it after registering.
		Plu plu;
		if (parent == null) {
			mSearchEdit.selectAll();
			plu = (Plu) mAdapter.getItem(childPosition);
		} else {
			ExpandableListAdapter adapter = parent.getExpandableListAdapter();
			plu = (Plu) adapter.getChild(groupPosition, childPosition);
		}
		TextView tvQty = (TextView) v.findViewById(R.id.quantity);

		// An item without a preset price always goes to the price dialog first, offering one unit.
		if (plu.isPriceEmpty()) {
			priceDialog(plu, tvQty, 1000);
		} else if (mIsInstantQuantity) {
			EjfPlu ep = new EjfPlu(plu);
			ep.setCategory(mCategory);
			EjfPlu lastEp = Track.getLastRegPlu();
			if (lastEp != null && lastEp.canCombine(ep)) {
				lastEp.setQuantity(lastEp.getQuantity() + 1000);
				ep = lastEp;
			} else {
				Track.getInstance().getEjfList().add(ep);
			}
			if (plu.canModify()) {
				selectModifier(ep);
			} else {
				attachAccessories(ep);
			}
			setPluQuantity(plu, tvQty);
		} else {
			quantityDialog(plu, tvQty);
		}
		// Returning false leaves the click unconsumed.
		return false;
	}

	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Long press offers the manual price dialog. The result is whether a dialog was shown,
		// which tells the list whether the long click was consumed.
		boolean priceDialog;
		TextView tvQty = (TextView) view.findViewById(R.id.quantity);

		if (parent == mListView) {
			ExpandableListView list = (ExpandableListView) parent;
			long packed = list.getExpandableListPosition(position);
			// Group header rows have no item, so a long press on a header is ignored.
			if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				Plu plu = (Plu) list.getItemAtPosition(position);
				priceDialog = priceDialog(plu, tvQty, 1000);
			} else {
				priceDialog = false;
			}
		} else {
			mSearchEdit.selectAll();
			ListView list = (ListView) parent;
			Plu plu = (Plu) list.getItemAtPosition(position);
			priceDialog = priceDialog(plu, tvQty, 1000);
		}
		return priceDialog;
	}

	private void setPluQuantity(Plu plu, TextView view)
	{
		// Shows the item's total quantity in the ledger, e.g. 2000 gives getQuantityString(2000) +
		// " x". Zero or less shows an empty label.
		Track track = Track.getInstance();
		int qty = track.getCurrentPluQuantity(plu);
		String s = "";
		if (qty > 0) {
			s = EjfPlu.getQuantityString(qty) + " x";
		}
		view.setText(s);
	}

	private boolean isValidPlu(Plu plu)
	{
		// Condiments and items sold only as condiments never appear in the lists or the search,
		// since they are added through the condiment step.
		return !plu.isCondiment() && !plu.isOnlySoldAsCondiment();
	}

// Set MajorGroup /////////////////////////////

	private void setSortPlu()
	{
		mSpinner.setVisibility(View.GONE);
		// The adapter holds these exact lists, so they must be cleared and refilled, never
		// replaced. PLU names are shown, not button captions.
		mPlu.clear();
		mGroup.clear();
		mButtonName = null;

		Program prog = Program.getInstance();
		List<String> groupList = prog.getSortGroupList();
		List<Plu> pluList = prog.getPluList();
		// Sort groups are numbered from 1, so list index i matches items whose sort group is i +
		// 1. Groups with no valid item are dropped, so a header's position can differ from its
		// group number.
		for (int i = 0; i < groupList.size(); i++) {
			List<Plu> pl = new ArrayList<Plu>();
			for (Plu plu: pluList) {
				if (plu.getSortGroup() == i + 1 && isValidPlu(plu)) {
					pl.add(plu);
				}
			}
			if (pl.size() > 0) {
				mGroup.add(groupList.get(i));
				mPlu.add(pl);
			}
		}
	}

	private void setMajorGroup()
	{
		// The spinner lists only major groups that have a name. groupNum maps each spinner
		// position to its 1-based group number: names "", "Food", "Drink" give entries [Food,
		// Drink] and groupNum [2, 3].
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		List<MajorGroup> mg = Program.getInstance().getMajorGroupList();
		final List<Integer> groupNum = new ArrayList<Integer>();
		int i = 1;
		for (MajorGroup m: mg) {
			if (m.getName().length() > 0) {
				adapter.add(m.getName());
				groupNum.add(i);
			}
			i++;
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setPrompt(getString(R.string.major_group));
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Refills the lists for the chosen group. Setting the same adapter again makes the
				// list rebuild its rows from the refilled lists.
				setGroupPlu(groupNum.get(pos));
				ExpandableListView lv = (ExpandableListView) findViewById(R.id.plu_list);
				ExpandableListAdapter adapter = lv.getExpandableListAdapter();
				lv.setAdapter(adapter);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Collects, for each group belonging to the given major group, its valid items. Group index i
	 * matches items whose group is i + 1, and empty groups are left out.
	 */
	private void setGroupPlu(int majorGroup)
	{
		mPlu.clear();
		mGroup.clear();
		mButtonName = null;

		Program prog = Program.getInstance();
		List<Group> groupList = prog.getGroupList();
		List<Plu> pluList = prog.getPluList();
		for (int i = 0; i < groupList.size(); i++) {
			Group group = groupList.get(i);
			if (group.getMajorGroup() == majorGroup) {
				List<Plu> pl = new ArrayList<Plu>();
				for (Plu plu: pluList) {
					if (plu.getGroup() == i + 1 && isValidPlu(plu)) {
						pl.add(plu);
					}
				}
				if (pl.size() > 0) {
					mGroup.add(group.getName());
					mPlu.add(pl);
				}
			}
		}
	}

// Set PluButton /////////////////////////////

	private void setButtonLayout()
	{
		// Without group buttons the spinner is hidden and page 0 is used. If that page has no
		// buttons either, the flat PLU button set 0 is shown as one group.
		final Layout layout = Program.getInstance().getLayout();
		List<GroupButton.Button> buttonList = layout.getGroupButton().getButtonList();

		if (buttonList.size() == 0) {
			mSpinner.setVisibility(View.GONE);
			PageButton pageButton = layout.getPageButtonMap().get(0);
			if (pageButton.getButtonList().size() == 0) {
				setPluButton(layout.getPluButtonMap().get(0));
			} else {
				setPluPage(pageButton);
			}
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(PluTabActivity.this, android.R.layout.simple_spinner_item);
			for (GroupButton.Button b: buttonList) {
				adapter.add(b.getCaption());
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(adapter);
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// The group button list is read again at selection time, and the chosen
					// position picks the page whose PLU buttons fill the list.
					setPluPage(layout.getGroupButton().getButtonList().get(pos).getPageButton());
					ExpandableListView lv = (ExpandableListView) findViewById(R.id.plu_list);
					ExpandableListAdapter adapter = lv.getExpandableListAdapter();
					lv.setAdapter(adapter);
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	private void setPluPage(PageButton pageButton)
	{
		// Each page button becomes a header with the valid items of its PLU buttons. Button
		// captions are kept in the same order, so mButtonName stays index-for-index with mPlu.
		mPlu.clear();
		mGroup.clear();
		mButtonName = new ArrayList<List<String>>();

		List<PageButton.Button> pageButtonList = pageButton.getButtonList();
		for (PageButton.Button pageBtn: pageButtonList) {
			List<Plu> pluList = new ArrayList<Plu>();
			List<String> nameList = new ArrayList<String>();
			List<PluButton.Button> pluButtonList = pageBtn.getPluButton().getButtonList();
			for (PluButton.Button plub: pluButtonList) {
				Plu plu = plub.getPlu();
				if (isValidPlu(plu)) {
					pluList.add(plu);
					nameList.add(plub.getCaption());
				}
			}
			if (pluList.size() > 0) {
				mGroup.add(pageBtn.getCaption());
				mPlu.add(pluList);
				mButtonName.add(nameList);
			}
		}
	}

	private void setPluButton(PluButton pluButton)
	{
		mPlu.clear();
		mGroup.clear();
		// Everything goes under one header with empty text. With no valid item, the lists stay
		// empty and nothing is shown.
		mButtonName = new ArrayList<List<String>>();

		List<PluButton.Button> pluButtonList = pluButton.getButtonList();
		List<Plu> pluList = new ArrayList<Plu>();
		List<String> nameList = new ArrayList<String>();
		for (PluButton.Button plub: pluButtonList) {
			Plu plu = plub.getPlu();
			if (isValidPlu(plu)) {
				pluList.add(plu);
				nameList.add(plub.getCaption());
			}
		}
		if (pluList.size() > 0) {
			mGroup.add("");
			mPlu.add(pluList);
			mButtonName.add(nameList);
		}
	}

// LinkPluGroup /////////////////////////////////////

	private boolean addLinkPluGroup(@NonNull EjfPlu parent)
	{
		// Adds each item of the line's link group as a child line and returns true. It returns
		// false when the item has no link group or the line holds less than one whole unit.
		boolean result;
		int group = parent.getPlu().getLinkPluGroup();
		int quantity = parent.getQuantity();
		if (group == 0 || quantity < 1000) {
			result = false;
		} else {
			// Children get whole units only: a parent of 2500 gives children of 2000 each.
			quantity -= quantity % 1000;
			Program prog = Program.getInstance();
			// Link group numbers start at 1. Codes with no matching item are skipped.
			List<String> codeList = prog.getLinkPluGroupList().get(group - 1).getPluCodeList();
			for (String code: codeList) {
				Plu plu = prog.getPlu(code);
				if (plu != null) {
					EjfPlu p = new EjfPlu(plu, quantity);
					p.setLinkPluGroup(group);
					parent.addChild(p);
				}
			}
			Track.setLastRegEjf(null);
			mListView.invalidateViews();
			result = true;
		}
		return result;
	}

// Quantity Button /////////////////////////////

	private void quantityDialog(final Plu plu, final TextView tvQty)
	{
		// The decimal dialog is used only when the system allows decimal entry and the item
		// permits it. Otherwise a whole-unit picker is shown.
		if (mDecimalQuantityEntry && plu.isDecimalQuantityPermitted()) {
			decimalQuantityDialog(plu, tvQty);
		} else {
			View view = LayoutInflater.from(this).inflate(R.layout.quantity_dialog, null);
			final Track track = Track.getInstance();
			final ItemPicker itemPicker = (ItemPicker) view.findViewById(R.id.item_picker);
			// The current ledger quantity in whole units, e.g. 3500 gives 3. The picker starts
			// there, or at 1 when nothing is registered yet.
			final int cur = track.getCurrentPluQuantity(plu) / 1000;
			// The picker cannot go below the ledger's minimum for this item, and it stops at 99
			// units.
			itemPicker.setRange(track.getMinimumPluQuantity(plu) / 1000, 99);
			itemPicker.setCurrent((cur == 0) ? 1 : cur);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(plu.getName());
			builder.setView(view);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Only the difference is applied. With the picker at 5 and cur 3, a new line
					// of 2000 is added. With the picker at 2, 1000 is taken off. An unchanged
					// picker passes 0 to reducePluQuantity.
					int qty = (itemPicker.getCurrent() - cur) * 1000;
					if (qty <= 0) {
						track.reducePluQuantity(plu, -qty);
						setPluQuantity(plu, tvQty);
					} else {
						EjfPlu ep = new EjfPlu(plu, qty);
						ep.setCategory(mCategory);
						track.getEjfList().add(ep);
						if (plu.canModify()) {
							selectModifier(ep);
						} else {
							attachAccessories(ep);
						}
						setPluQuantity(plu, tvQty);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.setCancelable(true);
			builder.show();
		}
	}

	private void decimalQuantityDialog(final Plu plu, final TextView tvQty)
	{
		// Free entry of a quantity with a fraction, always added as a new line rather than as a
		// change to the existing total.
		final EditText et = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(plu.getName());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				int qty = 0;
				String s = et.getText().toString();
				if (s.length() > 0 && !s.equals(".")) {
					// Converts to thousandths, rounded: "1.25" gives 1250. Empty input, a lone
					// point or zero adds nothing.
					qty = (int) Math.round(Double.valueOf(s) * 1000);
				}
				// A fraction below one unit, e.g. "0.5" giving 500, is still registered, but
				// attachAccessories skips its follow-up steps because they need at least 1000.
				if (qty > 0) {
					EjfPlu ep = new EjfPlu(plu, qty);
					ep.setCategory(mCategory);
					Track.getInstance().getEjfList().add(ep);
					Track.setLastRegEjf(null);
					if (plu.canModify()) {
						selectModifier(ep);
					} else {
						attachAccessories(ep);
					}
					setPluQuantity(plu, tvQty);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		et.setFilters(new InputFilter[]{new DecimalDigitLimitFilter(4, 3)});
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forces the keyboard open once the field gains focus, since the dialog window
					// would otherwise keep it hidden.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.setView(et, 10, 10, 10, 10);
		dialog.show();
	}


/// PriceDialog /////////////////////////////


	private int getMaxPrice(@NonNull Plu plu)
	{
		// Clerk numbers start at 1. A clerk whose security allows override gets a ceiling of
		// 999999999 instead of the item's own maximum price.
		Program prog = Program.getInstance();
		Track track = Track.getInstance();
		ClerkSecurity security = prog.getClerkList().get(track.getClerk() - 1).getSecurity();
		return security.canHaloOverride() ? 999999999 : plu.getMaxPrice();
	}

	private boolean priceDialog(@NonNull final Plu plu, @NonNull final TextView tvQty, final int curQty)
	{
		// Returns false without showing anything unless the system option "manual_price" is "1".
		// Otherwise it shows the dialog and returns true.
		boolean result;
		Program prog = Program.getInstance();
		if (!"1".equals(prog.getSystemOption().get("manual_price"))) {
			result = false;
		} else {
			View view = LayoutInflater.from(this).inflate(R.layout.quantity_dialog, null);
			final ItemPicker picker = (ItemPicker) view.findViewById(R.id.item_picker);
			final EditText et = (EditText) view.findViewById(R.id.price);
			et.setVisibility(View.VISIBLE);
			// The picker starts at curQty in whole units, so a reopened dialog keeps the quantity
			// chosen before.
			picker.setCurrent(curQty / 1000);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(plu.getName());
			builder.setView(view);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int qty = picker.getCurrent() * 1000;
					String s = et.getText().toString();
					int price;
					if (s.length() > 0) {
						price = Integer.valueOf(s);
					} else {
						// An empty price field gives -1, which registers the line at the item's
						// own price.
						price = -1;
					}
					// A price above the ceiling reopens this dialog, e.g. with the picker at 2 it
					// reopens with curQty 2000, and nothing is registered.
					if (price > getMaxPrice(plu)) {
						priceDialog(plu, tvQty, qty);
					} else {
						EjfPlu ep = new EjfPlu(plu, qty);
						ep.setCategory(mCategory);
						if (price >= 0) {
							ep.setPrice(price);
						}
						Track.getInstance().getEjfList().add(ep);
						if (plu.canModify()) {
							selectModifier(ep);
						} else {
							attachAccessories(ep);
						}
						setPluQuantity(plu, tvQty);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.setCancelable(true);

			final AlertDialog dialog = builder.create();
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			dialog.show();
			result = true;
		}
		return result;
	}

/// Modifier Dialog ///////////////////////////////////////////////

	private void selectModifier(final EjfPlu ep)
	{
		// Row 0 is always "standard" and maps to modifier 0. Each message the item defines at
		// index i is shown with modifier number i + 1, so index turns a row position into that
		// number.
		Plu plu = ep.getPlu();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final List<Integer> index = new ArrayList<Integer>();
		adapter.add(getString(R.string.standard));
		index.add(0);
		List<String>[] msgList = Program.getInstance().getModifierList();
		for (int i = 0; i < msgList.length; i++) {
			String s = plu.getModifierMessage(i, msgList);
			if (s != null) {
				adapter.add(s);
				index.add(i + 1);
			}
		}
		ListView lv = new ListView(this);
		lv.setAdapter(adapter);

		// Not cancelable, so a modifier must be picked before the line goes on to its accessory
		// steps.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(lv)
				.setCancelable(false)
				.create();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				ep.setModifier(index.get(position));
				attachAccessories(ep);
			}
		});
		dialog.show();
	}

/// Accessories //////////////////////////////////////////////////////

	private void attachAccessories(@NonNull EjfPlu ep)
	{
		// Runs the follow-up steps in a fixed order: instruction, condiment, link group, set menu.
		// A step that starts an activity ends this call, and onActivityResult resumes with the
		// next step. Lines under one unit skip all steps.
		if (ep.getQuantity() >= 1000) {
			if (!setInstructionGroup(ep)) {
				if (!setCondimentGroup(ep)) {
					addLinkPluGroup(ep);
					setSetMenu(ep);
				}
			}
		}
	}

	private boolean setInstructionGroup(EjfPlu ep)
	{
		boolean result;
		// Skipped when the item has no instruction group or the line already has an instruction.
		if (ep.getPlu().getInstructionGroup() <= 0 || ep.hasInstruction()) {
			result = false;
		} else {
			// The line travels to the next activity and back to onActivityResult through Track's
			// shared argument slot.
			Track.getInstance().setArgument(ep);
			Intent intent = new Intent(this, InstructionActivity.class);
			startActivityForResult(intent, REQ_INSTRUCTION_GROUP);
			result = true;
		}
		return result;
	}

	private boolean setCondimentGroup(EjfPlu ep)
	{
		boolean result;
		// Skipped when the item has no condiment groups; otherwise the condiment activity gets the
		// line through Track.
		if (ep.getPlu().getCondimentList().size() <= 0) {
			result = false;
		} else {
			Track.getInstance().setArgument(ep);
			Intent intent = new Intent(this, CondimentGroupActivity.class);
			startActivityForResult(intent, REQ_CONDIMENT_GROUP);
			result = true;
		}
		return result;
	}

	private boolean setSetMenu(EjfPlu ep)
	{
		boolean result;
		// Set menu numbers start at 1; 0 or less means the item has none.
		if (ep.getPlu().getSetMenu() <= 0) {
			result = false;
		} else {
			Track.getInstance().setArgument(ep);
			Intent intent = new Intent(this, SetMenuActivity.class);
			startActivityForResult(intent, REQ_SET_MENU);
			result = true;
		}
		return result;
	}

// Image /////////////////////////////////////////////

	private String getPath(Uri uri)
	{
		ContentResolver resolver = getContentResolver();
		// Reads the file path from the MediaStore DATA column of the first row, or null when the
		// provider has no such column or no row.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = resolver.query(uri, projection, null, null, null);
		try {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
		} finally {
			cursor.close();
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The shared argument is read for every request code, but only the accessory cases use it.
		EjfPlu ep = (EjfPlu) Track.getInstance().getArgument();

		switch (requestCode) {
		case REQ_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote straight to the item's image file through EXTRA_OUTPUT, so only
				// the cache entry and the visible rows are refreshed.
				ImageCache.setImage(SignonActivity.getImageFile(mCapturePlu.getCode()), null);
				if (mSearchMode) {
					mSearchListView.invalidateViews();
				} else {
					mListView.invalidateViews();
				}
			}
			break;

		case REQ_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				String imageDir = SignonActivity.getImageDir(this);
				String fname = SignonActivity.getImageFile(mCapturePlu.getCode());
				// The picked image is copied into the image directory under the item's file name.
				// If no file path can be resolved, nothing is copied.
				String path = getPath(data.getData());
				if (path == null) {
					break;
				}
				File iFile = new File(path);
				File oFile = new File(imageDir, fname);
				try (FileChannel iChannel = new FileInputStream(iFile).getChannel();
				     FileChannel oChannel = new FileOutputStream(oFile).getChannel()) {
					oChannel.transferFrom(iChannel, 0, iChannel.size());
				} catch (IOException e) {
					e.printStackTrace();
				}
				ImageCache.setImage(fname, null);
				if (mSearchMode) {
					mSearchListView.invalidateViews();
				} else {
					mListView.invalidateViews();
				}
			}
			break;

		// Result codes are not checked for the accessory steps, so the chain continues with the
		// condiment step even when the instruction screen was left without a choice.
		case REQ_INSTRUCTION_GROUP:
			if (!setCondimentGroup(ep)) {
				addLinkPluGroup(ep);
				setSetMenu(ep);
			}
			break;

		// After condiments, the link group children and the set menu step follow, in that order.
		case REQ_CONDIMENT_GROUP:
			addLinkPluGroup(ep);
			setSetMenu(ep);
			break;
		}
	}

	private void modifyImage(final File file, final Plu plu)
	{
		final CharSequence[] items;
		// The delete choice is offered only when the file exists. The switch below relies on the
		// item order: 0 camera, 1 gallery, 2 delete.
		if (file.exists()) {
			items = new CharSequence[]{getString(R.string.camera), getString(R.string.gallery), getString(R.string.delete)};
		} else {
			items = new CharSequence[]{getString(R.string.camera), getString(R.string.gallery)};
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(plu.getName());
		b.setIcon(android.R.drawable.ic_menu_camera);
		b.setNegativeButton(R.string.cancel, null);
		b.setCancelable(true);
		b.setItems(items, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				switch (which) {
				case 0:	// camera
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					// The camera is started only when some app can handle the capture intent.
					// Otherwise the choice does nothing.
					List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
					if (apps.size() > 0) {
						mCapturePlu = plu;
						startActivityForResult(intent, REQ_CAMERA);
					}
					break;

				case 1:	// gallery
					mCapturePlu = plu;
					intent.setAction(Intent.ACTION_PICK);
					intent.setType("image/jpeg");
					startActivityForResult(intent, REQ_GALLERY);
					break;

				case 2:	// delete
					file.delete();
					ImageCache.setImage(file.getName(), null);
					if (mSearchMode) {
						mSearchListView.invalidateViews();
					} else {
						mListView.invalidateViews();
					}
					break;

				default:
					break;
				}
			}
		});
		b.create().show();
	}

	private void viewImage(File file)
	{
		// Opens the image in an external viewer. Nothing happens when the item has no image file.
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
			startActivity(intent);
		}
	}

// Search /////////////////////////////////////////////////

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// A spinner hidden with GONE by the chosen layout stays gone. Only a shown spinner
		// switches between visible and invisible.
		mSearchMode = isChecked;
		if (mSearchMode) {
			if (mSpinner.getVisibility() != View.GONE) {
				mSpinner.setVisibility(View.INVISIBLE);
			}
			mListView.setVisibility(View.INVISIBLE);
			mSearchEdit.setVisibility(View.VISIBLE);
			mSearchListView.setVisibility(View.VISIBLE);
			mSearchListView.invalidateViews();
		} else {
			mSearchEdit.setVisibility(View.INVISIBLE);
			mSearchListView.setVisibility(View.INVISIBLE);
			if (mSpinner.getVisibility() != View.GONE) {
				mSpinner.setVisibility(View.VISIBLE);
			}
			mListView.setVisibility(View.VISIBLE);
			mListView.invalidateViews();
		}
	}

	private void searchPluCode(String s)
	{
		// Exact numeric match, so "007" finds code "7". The search stops at the first matching
		// code and shows nothing when that item is a condiment.
		mSearchPluList.clear();
		if (s.length() != 0) {
			// The input type is TYPE_CLASS_NUMBER, which limits the search field to digits. A
			// number too long for a long matches no code.
			long n;
			try {
				n = Long.parseLong(s);
			} catch (NumberFormatException e) {
				return;
			}
			List<Plu> pl = Program.getInstance().getPluList();
			for (Plu plu: pl) {
				if (n == Long.parseLong(plu.getCode())) {
					if (isValidPlu(plu)) {
						mSearchPluList.add(plu);
					}
					break;
				}
			}
		}
	}

	private void searchPluName(String s)
	{
		// Case-insensitive substring match on the item name over all valid items, e.g. "cof" finds
		// "Iced Coffee".
		mSearchPluList.clear();
		if (s.length() != 0) {
			List<Plu> pl = Program.getInstance().getPluList();
			String str = s.toLowerCase();
			for (Plu plu: pl) {
				if (isValidPlu(plu) && plu.getName().toLowerCase().contains(str)) {
					mSearchPluList.add(plu);
				}
			}
		}
	}

	public static void setSearchMode(boolean searchMode)
	{
		// Only sets the stored flag; the toggle and the views follow it at the next onCreate or
		// onResume.
		mSearchMode = searchMode;
	}

/// PluExpandableListAdapter ////////////////////////////////

	private class PluExpandableListAdapter extends BaseExpandableListAdapter
	{
		/**
		 * The same list objects the activity refills, so a rebuild only needs the view to refresh.
		 */
		private List<String> mGroups;
		private List<List<Plu>> mChildren;

		public PluExpandableListAdapter(List<String> groups, List<List<Plu>> children) {
			mGroups = groups;
			mChildren = children;
		}

		@Override public Object getChild(int groupPosition, int childPosition) {
			return mChildren.get(groupPosition).get(childPosition);
		}

		@Override public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions. hasStableIds is true even though a rebuild can put another item
			// at the same position.
			return childPosition;
		}

		@Override public int getChildrenCount(int groupPosition) {
			return mChildren.get(groupPosition).size();
		}

		@Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A null image directory turns images off: the row's right margin is zeroed and the
			// image view stays hidden.
			final String imageDir = SignonActivity.getImageDir(PluTabActivity.this);
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.plu_view_item_2, null);

				holder = new ViewHolder();
				if (imageDir == null) {
					RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout);
					((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).rightMargin = 0;
				} else {
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.image.setVisibility(View.VISIBLE);
				}
				holder.name = (TextView) convertView.findViewById(R.id.text1);
				holder.summary = (TextView) convertView.findViewById(R.id.text2);
				holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
				convertView.setTag(holder);

				TextView tv = (TextView) convertView.findViewById(R.id.quantity);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				if (mDecimalQuantityEntry) {
					// Widths are given in dp and scaled by density, e.g. 75 dp at density 2 gives
					// 150 px.
					tv.setWidth((int) (75 * metrics.density));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				} else {
					tv.setWidth((int) (40 * metrics.density));
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Plu plu = mChildren.get(groupPosition).get(childPosition);
			if (holder.image != null) {
				// Rows are reused, so the click listeners and the image load are set up again on
				// every bind for the item now shown.
				final File file = new File(imageDir, SignonActivity.getImageFile(plu.getCode()));
				holder.image.setOnLongClickListener(new View.OnLongClickListener() {
					@Override public boolean onLongClick(View view) {
						modifyImage(file, plu);
						return true;
					}
				});
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						viewImage(file);
					}
				});
				new ImageLoadTask(PluTabActivity.this, holder.image, file);
			}
			// Button layouts show the button caption. Group and sort layouts show the item's own
			// name.
			if (mButtonName == null) {
				holder.name.setText(plu.getName());
			} else {
				holder.name.setText(mButtonName.get(groupPosition).get(childPosition));
			}
			String s = null;
			// The summary line shows the name of the item's set menu, whose number starts at 1, or
			// stays blank.
			if (plu.getSetMenu() > 0) {
				s = Program.getInstance().getSetMenuList().get(plu.getSetMenu() - 1).getName();
			}
			holder.summary.setText(s);
			setPluQuantity(plu, holder.quantity);
			// Tapping the quantity label always opens a dialog, even in instant mode, so the count
			// can be set or lowered.
			holder.quantity.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (plu.isPriceEmpty()) {
						priceDialog(plu, (TextView) v, 1000);
					} else {
						quantityDialog(plu, (TextView) v);
					}
				}
			});
			return convertView;
		}

		@Override public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override public int getGroupCount() {
			return mGroups.size();
		}

		@Override public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.plu_view_item_1, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.text1);
			tv.setText(mGroups.get(groupPosition));
			return convertView;
		}

		@Override public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override public boolean hasStableIds() {
			return true;
		}

		/**
		 * Caches the row's child views in the row tag, so reused rows skip the lookups. image
		 * stays null when images are off.
		 */
		private class ViewHolder
		{
			ImageView image;
			TextView name;
			TextView summary;
			TextView quantity;
		}
	}

/// CodeListAdapter ///////////////////////////////////

	private class CodeListAdapter extends BaseAdapter
	{
		/**
		 * Reads mSearchPluList directly. The text watcher refills it and redraws the list.
		 */
		@Override public int getCount() {
			return mSearchPluList.size();
		}

		@Override public Object getItem(int position) {
			return mSearchPluList.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final String imageDir = SignonActivity.getImageDir(PluTabActivity.this);
			ViewHolder holder;
			if (convertView == null) {
				convertView =  getLayoutInflater().inflate(R.layout.plu_view_item_2, null);

				holder = new ViewHolder();
				// Left null when images are off, so the bind code skips image handling for this
				// row.
				holder.image = null;
				if (imageDir != null) {
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.image.setVisibility(View.VISIBLE);
				}
				holder.name = (TextView) convertView.findViewById(R.id.text1);
				holder.summary = (TextView) convertView.findViewById(R.id.text2);
				holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
				convertView.setTag(holder);

				TextView tv = (TextView) convertView.findViewById(R.id.quantity);
				DisplayMetrics metrics = PluTabActivity.this.getResources().getDisplayMetrics();
				if (mDecimalQuantityEntry) {
					tv.setWidth((int) (75 * metrics.density));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				} else {
					tv.setWidth((int) (40 * metrics.density));
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Plu plu = (Plu) getItem(position);
			if (holder.image != null) {
				final File file = new File(imageDir, SignonActivity.getImageFile(plu.getCode()));
				holder.image.setOnLongClickListener(new View.OnLongClickListener() {
					@Override public boolean onLongClick(View view) {
						// Each row action selects the search text, so the next keystroke replaces
						// the old query.
						mSearchEdit.selectAll();
						modifyImage(file, plu);
						return true;
					}
				});
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (file.exists()) {
							mSearchEdit.selectAll();
							viewImage(file);
						}
					}
				});
				new ImageLoadTask(PluTabActivity.this, holder.image, file);
			}
			holder.name.setText(plu.getName());
			String s = null;
			if (plu.getSetMenu() > 0) {
				s = Program.getInstance().getSetMenuList().get(plu.getSetMenu() - 1).getName();
			}
			holder.summary.setText(s);
			setPluQuantity(plu, holder.quantity);
			holder.quantity.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					mSearchEdit.selectAll();
					if (plu.isPriceEmpty()) {
						priceDialog(plu, (TextView) v, 1000);
					} else {
						quantityDialog(plu, (TextView) v);
					}
				}
			});
			return convertView;
		}

		private class ViewHolder
		{
			ImageView image;
			TextView name;
			TextView summary;
			TextView quantity;
		}
	}
}
