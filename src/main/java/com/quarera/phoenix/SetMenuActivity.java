/*
 * Lets a clerk fill the courses of a set menu line, which is the EjfPlu passed in through Track's
 * argument, and returns RESULT_OK when the choice is accepted. onCreate builds one tab per course
 * that has codes, along with one EjfPlu per code and a remaining-unit count per course in
 * mRestCourse. It also selects a starting course. CourseAdapter and the tap and dialog handlers
 * all act on the course index mCurCourse, which onTabChanged sets. Quantities are held in
 * thousandths, so 1000 is one unit. On OK, every chosen item is added to the parent, and the items
 * that need instructions or condiments are queued in courseList; setInstructionGroup,
 * setCondimentGroup and onActivityResult then work through that queue one activity at a time
 * before the activity finishes.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SetMenuActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Request codes tell results apart in onActivityResult; REQ_CONDIMENT_GROUP has no case of its
	 * own and is handled by the default branch.
	 */
	private static final int REQ_IMAGE_CAPTURE = 0;
	private static final int REQ_INSTRUCTION_GROUP = 1;
	private static final int REQ_CONDIMENT_GROUP = 2;
	
	/**
	 * Zero-based course index of the visible tab, parsed from the tab tag in onTabChanged; the
	 * adapter, the tap handler and the quantity dialog all index by it.
	 */
	private int mCurCourse;
	private CourseAdapter mAdapter;
	
	/**
	 * These three mode flags are read once in onCreate and do not change afterwards.
	 */
	private boolean mInstantQuantity;
	private boolean mImmediateCategory;
	private boolean mImmediateCondiment;

	/**
	 * The set menu line being filled; its quantity (in thousandths) multiplies each course
	 * maximum, and chosen items become its children in onClickOk.
	 */
	private EjfPlu mParent;
	private SetMenu mSetMenu;
	
	/** course-based registered items */
	private List<Map<String,EjfPlu>> mRegCourse = new ArrayList<Map<String,EjfPlu>>();
	/** course-based remaining quantity */
	private int[] mRestCourse;
	/** plu code of the captured image, for clearing its cache */
	private String capturePluCode;
	/**
	 * Set only by onClickOk, so onActivityResult finishes the activity only after OK; it also
	 * makes setCondimentGroup skip items that already have a condiment group.
	 */
	private boolean mFinishRequest;
	/** indicate selected category at immediately category selection mode */
	private int mCategory;
	/** waiting courses for instruction group or condiment group */
	private List<EjfPlu> courseList = new ArrayList<EjfPlu>();

	/** ---------------------------------------------------------------------
	 * onCreate
	 * ----------------------------------------------------------------------
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		LogUtil.d(this, "onCreate");
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		// assume RESULT_CANCELED for back-up
		setResult(RESULT_CANCELED, intent);
		
		// Field state is not saved, so a recreated activity finishes at once and returns the
		// RESULT_CANCELED set above.
		if (savedInstanceState != null) {
			// no backup support
			finish();
		} else {
			Program prog = Program.getInstance();
			Track track = Track.getInstance();

			// set title (clerk name)
			setTitle(prog.getClerkList().get(track.getClerk() - 1).getName());

    		setContentView(R.layout.setmenu);
    		
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext());
			mInstantQuantity = pref.getBoolean("instant_quantity", false);
			mImmediateCategory = pref.getBoolean("immediate_category_on_menu", false);
			// Calling equals on the literal gives false when the option is missing instead of
			// failing on null.
			mImmediateCondiment = "1".equals(prog.getSystemOption().get("imm_condiment_setmenu"));
    		
    		// The caller must store the parent EjfPlu as the Track argument first; its set menu
    		// number is 1-based, hence the -1.
    		mParent = (EjfPlu)track.getArgument();
    		// set setmenu info
    		mSetMenu = prog.getSetMenuList().get(mParent.getSetMenu() - 1);
    		// One slot for every course, including courses that get no tab; those slots stay 0.
    		mRestCourse = new int[mSetMenu.getCourseSize()];
    		
    		TextView tv = (TextView)findViewById(R.id.setmenu_name);
			// Integer division gives whole units, e.g. a parent quantity of 2000 shows as "2 x ".
			tv.setText(mParent.getQuantity() / 1000 + " x " + mParent.getTitle(this));

			// remove non-registered plus
			for (int i = 0; i < mSetMenu.getCourseSize(); i++) {
				SetMenu.Course course = mSetMenu.getCourse(i);
				if (course != null) {
					List<String> codeList = course.getPluCodeList();
					for (int j = 0; j < codeList.size(); j++) {
						if (prog.getPlu(codeList.get(j)) == null) {
							// remove deleted plu
        					codeList.remove(j);
        					// Removing an entry shifts the later codes down one place, so j is
        					// stepped back to recheck the same index; e.g. with A, B, C where B is
        					// gone, C is checked next at index 1.
        					j--;
						}
					}
				}
			}
    		
			// cn ends as the first empty course after the last course that already has items, or
			// -1; e.g. courses 0 (items), 1 (empty), 2 (items), 3 (empty) give cn 0, -1, 1, -1, 3.
			int cn = -1;
			TabHost tabHost = getTabHost();
			for (int i = 0; i < mSetMenu.getCourseSize(); i++) {
				// add to course-based registered map
				Map<String, EjfPlu> map = new LinkedHashMap<String, EjfPlu>();
				// A map is added for every course, even untabbed ones, so that mRegCourse indexes
				// match course indexes.
				mRegCourse.add(map);

				SetMenu.Course course = mSetMenu.getCourse(i);
				// Null or empty courses get no tab, so tab tags need not be consecutive numbers.
				if (course != null && course.getPluCodeList().size() > 0) {
					List<String> codeList = course.getPluCodeList();
					for (String code : codeList) {
						Plu plu = prog.getPlu(code);
						if (plu != null) {
							// Each code starts at quantity 0 with its 1-based course number; the
							// tap and dialog handlers change it in place.
							EjfPlu ep = new EjfPlu(plu, 0);
		        			// set course num (start from 1)
        					ep.setCourse(i + 1);
        					// add to map
        					map.put(code, ep);
						}
					}

					// add tab
					TabHost.TabSpec spec = tabHost.newTabSpec(Integer.toString(i))
							.setIndicator("  " + course.getName() + "  ")
							.setContent(R.id.course_content);
					// The tag is the zero-based course index as a string, which onTabChanged
					// parses back.
					tabHost.addTab(spec);
					
					// set remaining quantity
        			mRestCourse[i] = course.getMax() * (mParent.getQuantity() / 1000);
        			// 0 means unlimited
        			if (mRestCourse[i] == 0) mRestCourse[i] = 99;
        			// decrease quantity of already registered items
        			int n = getCourseQuantity(mParent.getChildList(), i) / 1000;
        			mRestCourse[i] -= n;
        			
        			// select first course that is empty
        			if (n == 0) {
        				if (cn == -1) {
        					cn = i;
        				}
        			} else {
        				// course already has items
        				cn = -1;
        			}
				}
			}
			
			// -1 means the last tabbed course already has items (or there are no tabs); in pickup
			// mode that counts as done and returns RESULT_OK.
			if (cn == -1) {
				// finish here for pickup
				if (intent.getBooleanExtra("pickup", false)) {
					// pickup
			        setResult(RESULT_OK, intent);
			        finish();
			        return;
				}
				// default to first tab (course 0 has none when it has no items)
				cn = Integer.valueOf(tabHost.getCurrentTabTag());
			}
			
			// set each height of tab
			TabWidget tabWidget = getTabWidget();
			int cc = tabWidget.getChildCount();
	        for (int i = 0; i < cc; i++) {
	            View tabView = tabWidget.getChildTabViewAt(i);
	            tabView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        }

			// set adapter to ListView
			ListView lv = (ListView)findViewById(R.id.plu_list);
			mAdapter = new CourseAdapter();
			lv.setAdapter(mAdapter);
			// one tap mode
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// position indexes the current course's code list, the same list the adapter
    				// reads for its rows.
    				String code = mSetMenu.getCourse(mCurCourse).getPluCodeList().get(position);
       				EjfPlu ep = mRegCourse.get(mCurCourse).get(code);

       				TextView tv = (TextView)view.findViewById(R.id.quantity);
       				// Taps are ignored when the course is full and this item has none, but an item
       				// that has units can still be tapped.
       				if (mRestCourse[mCurCourse] > 0 || ep.getQuantity() > 0) {
			    		if (mInstantQuantity) {
			    			// In instant mode each tap adds one unit, and a tap on a full course
			    			// resets this item, e.g. rest 0 and item 3000 give rest 3 and item 0.
			    			if (mRestCourse[mCurCourse] == 0) {
			    				// quantity rollback to 0 when reach max
			    				// move quantity back to remaining from plu
			    				mRestCourse[mCurCourse] += ep.getQuantity() / 1000;
			    				ep.setQuantity(0);
			    				ep.setCategory(ep.getPlu().getCategory());
			    				ep.removeChildList();
			    				showPluQuantity(code, tv);
			    			} else {
			    				// move quantity to plu from remaining
			    				mRestCourse[mCurCourse] -= 1;
			    				ep.setQuantity(ep.getQuantity() + 1000);
			    				// apply immediate category selection to menu
			    				if (mCategory > 0) {
			    					ep.setCategory(mCategory);
			    				} else {
			    					ep.setCategory(ep.getPlu().getCategory());	
			    				}
			    				// display quantity
			    				showPluQuantity(code, tv);

			    				// call immediate condiment group selection
			    				if (mImmediateCondiment) {
			    					// The queue holds only this item, so the default branch of
			    					// onActivityResult empties it; since mFinishRequest is false,
			    					// the activity stays open.
			    					courseList.clear();
			    					courseList.add(ep);
			    					if (!setInstructionGroup(ep)) {
			    						// set condiment group
			    						setCondimentGroup(ep);
			    					}
			    				}
			    			}
			    			// redraw list
			    			ListView lv = (ListView)findViewById(R.id.plu_list);
			    			// All visible rows are redrawn, which also refreshes the category
			    			// label of the row.
			    			lv.invalidateViews();

			    		} else {
			    			// show quantity input dialog
			    			showQuantityDialog(code, tv);
			    		}
       				}
				}
			});

			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long ms) {
					// Returning false reports the long press as not handled.
					return false;
				}			
			});

			setCategorySpinner();
			
			// change pane according to the first condition
			tabHost.setOnTabChangedListener(this);
			// Selecting another tab first makes the next call a real change that notifies the
			// listener; TabHost ignores a selection of the tab that is already current.
			tabHost.setCurrentTab(1);				// to force going through onTabChanged()
			tabHost.setCurrentTabByTag(Integer.toString(cn));
			// Also called directly in case cn's tab was already current and no notification came;
			// running it twice only redraws.
			onTabChanged(Integer.toString(cn));
		}
	}
	
	/** ---------------------------------------------------------------------
	 * show category selection dialog (for immediate category selection)
	 * 
	 * @param ep
	 * ----------------------------------------------------------------------
	 */
	private void categoryDialog(final EjfPlu ep) {
		
		List<String> list = Program.getInstance().getCategoryList();
		String[] items = list.toArray(new String[list.size()]);
		final ListView lv = new ListView(this);
		final AlertDialog dialog = (new AlertDialog.Builder(this)
				.setView(lv)
				.setNegativeButton(R.string.cancel, null)
				).create();
		
		lv.setAdapter(new ArrayAdapter<String>(this, 
				android.R.layout.simple_list_item_single_choice, 
				items));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// set initial category
		lv.setItemChecked(ep.getCategory() - 1, true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	// The dialog is dismissed before the change is applied; the chosen position maps
            	// back to the 1-based category.
            	dialog.dismiss();
            	
            	ep.setCategory(position + 1);
            	
            	// refresh list
    			ListView lv = (ListView)findViewById(R.id.plu_list);
    			lv.invalidateViews();
            }
		});
		
		lv.setCacheColorHint(Color.TRANSPARENT);
		dialog.show();
	}
	
	/** ---------------------------------------------------------------------
	 * calculate course quantity each
	 * 
	 * @param children
	 * @return
	 * ----------------------------------------------------------------------
	 */
	private int getCourseQuantity(List<Ejf> children, int course) {
		// Sums, in thousandths, the undeleted EjfPlu children whose 1-based course equals course +
		// 1; a null list gives 0.
		int quantity = 0;
		if (children != null) {
			for (Ejf ejf : children) {
				if (ejf instanceof EjfPlu && !ejf.isDeleted() &&
						((EjfPlu)ejf).getCourse() == course + 1) {
					quantity += ((EjfPlu)ejf).getQuantity();
				}
			}
		}
		return quantity;
	}
	
	/** ---------------------------------------------------------------------
	 * tab change listener
	 * ----------------------------------------------------------------------
	 */
	@Override
	public void onTabChanged(String tabId) {
		// The tag is the zero-based course index that onCreate put on each tab.
		mCurCourse = Integer.valueOf(tabId);

		// set course info 
		SetMenu.Course course = mSetMenu.getCourse(mCurCourse);
		// Same maximum as in onCreate; e.g. max 6 with 4 remaining shows "2 / 6".
		int max = course.getMax() * (mParent.getQuantity() / 1000);
		if (max == 0) max = 99;
		TextView tv = (TextView)findViewById(R.id.course_info);
		tv.setText(String.format("%d / %d", max - mRestCourse[mCurCourse], max));
		
		// draw
		mAdapter.notifyDataSetChanged();		
	}
	
	
	/** ---------------------------------------------------------------------
	 * handler for ok button
	 * 
	 * @param view
	 * ----------------------------------------------------------------------
	 */
	public void onClickOk(View view) {

		// for repeated click
		view.setEnabled(false);
		
		// Drops anything left over from immediate condiment mode before refilling the queue.
		courseList.clear();
		
		// merge to parent menu
		for (Map<String, EjfPlu> entry : mRegCourse) {
			// Every item with a quantity in any course is added to the parent, in course order and
			// then in code order.
			for (String code : entry.keySet()) {
				EjfPlu ep = entry.get(code);
				if (ep.getQuantity() > 0) {
					mParent.addChild(ep);
					// In immediate mode instructions and condiments were asked for at each tap, so
					// nothing is queued here.
					if (!mImmediateCondiment) {
						Plu plu = ep.getPlu();
						if (plu.getInstructionGroup() > 0 || plu.getCondimentList().size() > 0) {
							// add target
							courseList.add(ep);
						}
					}
				}
			}
		}
		
		// Only the head item is started here, and the rest follow from onActivityResult; each
		// return keeps the activity open until that chain ends.
		if (!mImmediateCondiment && courseList.size() > 0) {
			EjfPlu ep = courseList.get(0);
			mFinishRequest = true;
			if (!setInstructionGroup(ep)) {
				// set condiment group
				if (setCondimentGroup(ep)) {
					return;
				}
			} else {
				return;
			}
		}
		
		setResult(RESULT_OK, getIntent());
        finish();
	}
	
	/** ---------------------------------------------------------------------
	 * set category spinner
	 * ----------------------------------------------------------------------
	 */
	private void setCategorySpinner() {
		
		if (mImmediateCategory) {
			Spinner spinner = (Spinner)findViewById(R.id.change_category);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Entry 0 is the default, so a spinner position equals the 1-based category number of
			// the list entry.
			adapter.add(getString(R.string.default_category));
			for (String s : Program.getInstance().getCategoryList()) {
				adapter.add(s);
			}
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// set category for following row registration
					mCategory = pos;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}			
			});
			spinner.setVisibility(View.VISIBLE);
		}
	}
	
	/** ---------------------------------------------------------------------
	 * activity result
	 * ----------------------------------------------------------------------
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is checked only for image capture; instruction and condiment results move the
		// queue on whatever they return.
		switch (requestCode) {
		case REQ_IMAGE_CAPTURE:
			if (resultCode == RESULT_OK) {
				// remove cache and redraw
				ImageCache.setImage(SignonActivity.getImageFile(capturePluCode), null);
				mAdapter.notifyDataSetChanged();
			} 
			break;
			
		// After instructions, the same item gets its condiment group; if none is started, control
		// falls through without a break into the default branch.
		case REQ_INSTRUCTION_GROUP:
			EjfPlu ep = courseList.get(0);
			if (!setCondimentGroup(ep)) {
				// jump to default case
			} else {
				// condiment group was called
				break;
			}
			
		// Also serves REQ_CONDIMENT_GROUP: drop the head item just handled, then start the next
		// queued item that needs an activity.
		default:
			// remove currently processed
			courseList.remove(0);
			if (courseList.size() > 0) {
				ep = courseList.get(0);
				if (!setInstructionGroup(ep)) {
					// set condiment group
					if (setCondimentGroup(ep)) {
						break;
					}
				} else {
					break;
				}
			}
			
			// there is no following requests 
			if (mFinishRequest) {
				setResult(RESULT_OK, getIntent());
		        finish();
			}
			break;
		}
	}
	
	/**
	 * Opens InstructionActivity for the item, passed through the Track argument, when its PLU has
	 * an instruction group and it has no instruction yet; the result tells callers to wait for
	 * onActivityResult.
	 */
	private boolean setInstructionGroup(EjfPlu ep) {
		
		boolean instruction = false;
		
		if (ep.getPlu().getInstructionGroup() > 0 && !ep.hasInstruction()) {
			Track.getInstance().setArgument(ep);
			Intent intent = new Intent(this, InstructionActivity.class);
			startActivityForResult(intent, REQ_INSTRUCTION_GROUP);
			instruction = true;
		}
		
		return instruction;
	}
	
	/**
	 * Opens CondimentGroupActivity when the PLU has condiments; in immediate mode it always opens,
	 * but after OK it skips items that already have a condiment group.
	 */
	private boolean setCondimentGroup(EjfPlu ep) {
		
		boolean condiment = false;
		
		if (ep.getPlu().getCondimentList().size() > 0) {
			if (!mFinishRequest || !ep.hasCondimentGroup()) {
				Track.getInstance().setArgument(ep);
				Intent intent = new Intent(this, CondimentGroupActivity.class);
				startActivityForResult(intent, REQ_CONDIMENT_GROUP);
				condiment = true;
			}
		}
		
		return condiment;
	}
	
	/** ---------------------------------------------------------------------
	 * display quantity of plu and course info
	 * ----------------------------------------------------------------------
	 */
	private void showPluQuantity(String pluCode, TextView tv) {
		
		// display as quantity
		int quantity = mRegCourse.get(mCurCourse).get(pluCode).getQuantity() / 1000; 
		// A null text blanks the label when the quantity is zero.
		tv.setText(quantity > 0 ? quantity + " x" : null);
		
		// update course info
		SetMenu.Course course = mSetMenu.getCourse(mCurCourse);
		// Recomputes the course header the same way onTabChanged does, so it shows the new
		// remaining count.
		int max = course.getMax() * (mParent.getQuantity() / 1000);
		if (max == 0) max = 99;
		TextView tv1 = (TextView)findViewById(R.id.course_info);
		tv1.setText(String.format("%d / %d", max - mRestCourse[mCurCourse], max));
	}
	
	/** ---------------------------------------------------------------------
	 * quantity dialog
	 * ----------------------------------------------------------------------
	 */
	private void showQuantityDialog(final String pluCode, final TextView tv) {
		
		LayoutInflater inflater = LayoutInflater.from(SetMenuActivity.this);
		View view = inflater.inflate(R.layout.quantity_dialog, null);

		final ItemPicker itemPicker = (ItemPicker)view.findViewById(R.id.item_picker);
		final EjfPlu ep = mRegCourse.get(mCurCourse).get(pluCode);

		// The picker's top is the remaining units plus this item's own units, e.g. rest 2 and cur
		// 1 give a range of 0 to 3.
		final int cur = ep.getQuantity() / 1000;
		int max = mRestCourse[mCurCourse] + cur;
		// When both are zero there is nothing to pick, so no dialog is shown.
		if (max == 0) return;
		itemPicker.setRange(0, max);
		if (cur == 0) {
			// A new item starts the picker at 1 unit.
			itemPicker.setCurrent(1);					// default = 1
		} else {
			itemPicker.setCurrent(cur);
		}
		
		AlertDialog.Builder builder = (new AlertDialog.Builder(this)
			.setMessage(R.string.quantity)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// quantity is picked 
					int qtyNew = itemPicker.getCurrent();
					int qtyOld = ep.getQuantity() / 1000;
					ep.setQuantity(qtyNew * 1000);
					// move difference of quantity to/from plu
					mRestCourse[mCurCourse] += qtyOld - qtyNew;
					showPluQuantity(pluCode, tv);
					
					// reset category to default
					ep.setCategory(ep.getPlu().getCategory());
					// apply category selection to menu
					if (qtyNew > 0 && mCategory > 0) {
						ep.setCategory(mCategory);
					}

					// refresh
        			ListView lv = (ListView)findViewById(R.id.plu_list);
        			lv.invalidateViews();

        			// treat quantity change
        			if (qtyNew != qtyOld) {
        				// Lowering the quantity drops the item's child list; at zero nothing
        				// further is asked, while any other change asks again in immediate mode.
        				if (qtyNew < qtyOld) {
        					// quantity down
        					ep.removeChildList();
        					if (qtyNew == 0) {
        						// done
        						return;
        					}
        				}
        				
        				// call immediate condiment group selection
        				if (mImmediateCondiment) {
        					courseList.clear();
        					courseList.add(ep);
        					if (!setInstructionGroup(ep)) {
        						// set condiment group
        						setCondimentGroup(ep);
        					}
        				}
        			}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.setCancelable(true));

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/** ---------------------------------------------------------------------
	 * course adapter class
	 */
	private class CourseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count follows mCurCourse, so the same adapter serves every tab.
			return mSetMenu.getCourse(mCurCourse).getPluCodeList().size();
		}

		@Override
		public Object getItem(int position) {
			return mSetMenu.getCourse(mCurCourse).getPluCodeList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so every field below is set again on each call.
				convertView = LayoutInflater.from(SetMenuActivity.this).inflate(R.layout.course_row, null);
			}
			
			final Program prog = Program.getInstance();

			// PLU name
			final String code = (String)getItem(position);
			// Codes without a PLU were removed in onCreate, so a PLU is expected here.
			final Plu plu = prog.getPlu(code);
			TextView tv = (TextView)convertView.findViewById(R.id.plu_name);
			tv.setText(plu.getName());

			// category
			TextView tv1;
			if (mImmediateCategory) {
				tv1 = (TextView)convertView.findViewById(R.id.category);
				// A category that differs from the PLU's own is shown in cyan; the 1-based number
				// indexes the 0-based list.
				int category = mRegCourse.get(mCurCourse).get(code).getCategory();
				if (category != plu.getCategory()) {
					tv1.setTextColor(getResources().getColor(R.color.cyan));
				} else {
					tv1.setTextColor(getResources().getColor(R.color.gray));
				}
				tv1.setText(prog.getCategoryList().get(category - 1));
			}
			
			// quantity
			tv1 = (TextView)convertView.findViewById(R.id.quantity);
			final EjfPlu ep = mRegCourse.get(mCurCourse).get(code); 
			int quantity = ep.getQuantity() / 1000; 
			tv1.setText(quantity > 0 ? quantity + " x" : null);
			// Tapping the quantity label opens the picker dialog even in instant mode.
			tv1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showQuantityDialog(plu.getCode(), (TextView)v);
				}
			});
			
			// Images are shown only when an image directory is available.
			String imageDir = SignonActivity.getImageDir(SetMenuActivity.this);
			if (imageDir != null) {
				// display images
				final ImageView image = (ImageView)convertView.findViewById(R.id.image);
				image.setVisibility(View.VISIBLE);
				final File file = new File(imageDir, SignonActivity.getImageFile(plu.getCode()));
				
				// set long click listener
				image.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {

						CharSequence[] items;
						if (file.exists()) {
							// Delete is offered only when the file exists, so which is 0 for
							// camera and 1 for delete.
							items = new CharSequence[] {getString(R.string.camera), getString(R.string.delete)};
						} else {
							items = new CharSequence[] {getString(R.string.camera)};
						}

						new AlertDialog.Builder(SetMenuActivity.this)
						.setTitle(plu.getName())
						.setIcon(android.R.drawable.ic_menu_camera)
						.setItems(items, new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
								dialog.dismiss();
								if (which == 0) {
									Intent intent = new Intent()
										.setAction(MediaStore.ACTION_IMAGE_CAPTURE)
										.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
									// The camera is started only if some activity handles the
									// capture intent; the PLU code is kept so that
									// onActivityResult can clear its cache.
									List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
									if (list.size() > 0) {
										capturePluCode = plu.getCode();
										startActivityForResult(intent, REQ_IMAGE_CAPTURE);
									}
								} else if (which == 1) {
									if (file.delete()) {
										// remove cache and redraw
										ImageCache.setImage(file.getName(), null);
										mAdapter.notifyDataSetChanged();
									}
								}
							} 
						}).show();
						
						return true;
					}
				});
				
				// set click listener
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap views the photo only if it exists; otherwise nothing happens.
						if (file.exists()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
							startActivity(intent);
						}
					}
				});
	
				// asynchronously load image data
				new ImageLoadTask(SetMenuActivity.this, image, file);
			}

			return convertView;
		}
	}
}
