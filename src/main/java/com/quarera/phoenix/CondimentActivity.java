/*
 * Lets the user choose condiment PLUs and quantities for the parent EjfPlu held as Track's
 * argument, and on OK attaches each choice to that parent as a condiment child. Candidates come
 * either from an expandable list or from a search list. The expandable list is filled by one of
 * three builders, chosen by the "menu_sort" preference: sort groups, groups of a major group, or
 * button layout pages. The search list filters by code or by name. Chosen quantities live in
 * mCondimentMap in thousandths (one unit is 1000); the dialogs and instant taps update it, and
 * every row reads it to show its quantity. Long-pressing a row image can also replace a PLU image
 * from the camera or gallery, or delete it.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CondimentActivity extends Activity implements OnCheckedChangeListener, OnChildClickListener, OnItemLongClickListener {
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private final static int REQ_CAMERA = 1;
    private final static int REQ_GALLERY = 2;
    
    /**
     * mGroup and mPlu are parallel: mGroup.get(i) is the header for the children in mPlu.get(i).
     * The expandable adapter holds these same list objects, so the builders clear and refill them
     * in place instead of replacing them.
     */
    private List<String> mGroup = new ArrayList<String>();
    private List<List<Plu>> mPlu = new ArrayList<List<Plu>>();
    /**
     * Maps PLU code to quantity in thousandths. Zero quantities are removed, never stored.
     * Insertion order decides the order in which onClickOk adds children; re-putting an existing
     * key keeps its place.
     */
    private Map<String, Integer> mCondimentMap = new LinkedHashMap<String, Integer>();
    /**
     * Null until a button layout builder runs. After that it is parallel to mPlu and supplies the
     * button captions shown in place of PLU names.
     */
    private List<List<String>> mButtonName;
    
    private ExpandableListView mListView;
    private boolean mIsInstantQuantity;
    
    /**
     * Static, so a new instance of this screen opens in whichever mode was last used.
     */
    private static boolean mSearchMode;   // true:search view    false:plu view
    private boolean mSearchNumber;
    
    private EditText mSearchEdit;
    private ListView mSearchListView;
    private List<Plu> mSearchPluList = new ArrayList<Plu>();
    private CodeListAdapter mAdapter;
    private Spinner mSpinner;
    
    private boolean mDecimalQuantityEntry;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// When state is being restored, the activity closes at once instead of rebuilding. It is
    	// only built from scratch, with an empty mCondimentMap.
    	LogUtil.d(this, "onCreate");
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
        	finish();
        } else {
	        Program prog = Program.getInstance();
	        Track track = Track.getInstance();
	        // Clerk numbers in Track are 1-based, hence the -1 to index the clerk list.
	        setTitle(prog.getClerkList().get(track.getClerk()-1).getName());
	        
	        setContentView(R.layout.condiment);
	        
	        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	        mIsInstantQuantity = pref.getBoolean("instant_quantity", false);
	        mSpinner = (Spinner)findViewById(R.id.major_group);
	        
	        // A missing preference counts as "number", so code search is the default.
	        mSearchNumber = "number".equals(pref.getString("menu_search", "number"));
	        
	        mDecimalQuantityEntry = "1".equals(prog.getSystemOption().get("decimal_qty_entry"));        
	
	        ToggleButton searchButton = (ToggleButton)findViewById(R.id.search_button);
	        // setChecked runs before the listener is attached, so it fires no callback here. The
	        // matching view visibility is applied by the explicit onCheckedChanged call at the end
	        // of onCreate.
	        searchButton.setChecked(mSearchMode);
	        searchButton.setOnCheckedChangeListener(this);
	        
	        mSearchPluList.clear();
	        
	        mSearchEdit = (EditText)findViewById(R.id.search_edit);
		    if(mSearchNumber) {
		    	mSearchEdit.setHint(getString(R.string.number));    		
		    	mSearchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		    } else {
		    	mSearchEdit.setHint(getString(R.string.name));    		
		    	mSearchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		    }
		    // Shows the soft keyboard while the search field has focus and hides it when focus
		    // leaves.
		    mSearchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
		        public void onFocusChange(View v, boolean hasFocus) {
					LogUtil.d(this, "onFocusChange " + hasFocus);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					if(hasFocus) {
						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
					} else {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
		        }
			});    		
		
		    mSearchEdit.addTextChangedListener(new TextWatcher() {
		    	public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	}
		    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	}
		    	// Every edit rebuilds mSearchPluList from scratch with the current text, then
		    	// redraws the result list.
		    	public void afterTextChanged(Editable s) {
		     	   if(mSearchNumber) {
		    		   searchPluCode(s.toString());
		    	   } else {
		    		   searchPluName(s.toString());
		    	   }
 			       mSearchListView.invalidateViews();
		    	}
		    });
		    
		    //===== search result listView =====
		    mSearchListView = (ListView)findViewById(R.id.search_list);
		    mAdapter = new CodeListAdapter();
			mSearchListView.setAdapter(mAdapter);
			mSearchListView.setOnItemLongClickListener(this);
			// A tap on a search result goes to onChildClick with a null parent. That null is how
			// onChildClick recognises the search list, and the row position is passed as
			// childPosition.
			mSearchListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onChildClick(null, view, 0, position, 0);
				}
			});
		    
		    TextView tv = (TextView)findViewById(R.id.title);
		    // The parent quantity is in thousandths and integer division drops the fraction: 2500
		    // shows as "2 x".
		    EjfPlu parent = (EjfPlu)track.getArgument();
		    tv.setText((parent.getQuantity()/1000) + " x " + parent.getTitle(this));
	    
		    //===== expandable listview =====
		    mListView = (ExpandableListView)findViewById(R.id.plu_list);
		    
	        // The adapter is given mGroup and mPlu themselves, so whatever a builder puts into
	        // them is what the list shows.
	        ExpandableListAdapter adapter = new MyExpandableListAdapter(mGroup, mPlu);
	        mListView.setAdapter(adapter);
	        mListView.setOnChildClickListener(this);
	        mListView.setOnItemLongClickListener(this);
	        
	        // Any unrecognised value falls through to the button layout, the same as the default.
	        String sort = pref.getString("menu_sort", "button_layout");
	        switch(sort) {
	        case "major_group":
	        	setMajorGroup();
	        	break;
	        case "sort_plu":
	        	setSortPlu();
	        	break;
	        case "button_layout":
	        default:
	        	setButtonLayout();
	        	break;
	        }
	        // Applies the visibility for the restored mode now that every view it touches has been
	        // found.
	        onCheckedChanged(null, mSearchMode);
        }
    }	

	@Override
    protected void onResume() {
    	LogUtil.d(this, "onResume");
    	super.onResume();
        // On return from a dialog or another activity, the visible list is redrawn so quantity and
        // image changes show. In search mode the keyboard is requested after a 100 ms delay.
        if(mSearchMode) {
 			mSearchListView.invalidateViews();
			mSearchEdit.postDelayed(new Runnable() {
			    @Override
			    public void run() {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			    	imm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
			    }
			}, 100);
		} else {
	 		mListView.invalidateViews();
		}
	}
 	
 	/**
 	 * For each chosen code, looks the PLU up again through Program. It wraps it in a new EjfPlu
 	 * with the stored thousandths quantity, marks it as a condiment and adds it to the parent.
 	 * Only entries still in the map (non-zero) are added.
 	 */
 	public void onClickOk(View view) {
 		EjfPlu parent = (EjfPlu)Track.getInstance().getArgument();
 		Program prog = Program.getInstance();
 		Set<String> keys = mCondimentMap.keySet();
 		for(String code :keys) {
 			Plu plu = prog.getPlu(code);
 			EjfPlu condimentPlu = new EjfPlu(plu, mCondimentMap.get(code));
 			condimentPlu.setCondiment(true);
 			parent.addChild(condimentPlu);
 		}
 		setResult(RESULT_OK);
 		finish();
 	}
 	
 	/**
 	 * Shows nothing when the PLU is not chosen or its quantity is not positive; otherwise it shows
 	 * the formatted quantity followed by " x".
 	 */
 	private void setPluQuantity(Plu plu, TextView view) {
 		String s = "";
 		Integer qty = mCondimentMap.get(plu.getCode());
 		if(qty != null && qty > 0) {
 			s = EjfPlu.getQuantityString(qty) + " x";
 		}
 		view.setText(s);
 	}
   	/**
   	 * A PLU qualifies if either condiment flag is set. The list builders filter with this; the two
   	 * searches check only isCondiment.
   	 */
   	private boolean isValidCondiment(Plu plu) {
		return plu.isCondiment() || plu.isOnlySoldAsCondiment();
   	}
 	
	//=========================================================
	//==== Expandable ListView
	//=========================================================
	
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * Serves the group headers and the child PLU rows of the expandable list from the shared
		 * lists. Group and child ids are their positions.
		 */
		private List<String> mGroups;
		private List<List<Plu>> mChildren;
		
		public MyExpandableListAdapter(List<String> groups,
				List<List<Plu>> children) {
			mGroups = groups;
			mChildren = children;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChildren.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mChildren.get(groupPosition).size();
		}

		private class ViewHolder {
			ImageView image;
			TextView name;
			TextView summary;
			TextView quantity;
		}

		/**
		 * Views are recycled, so the layout work (image visibility, quantity column width) is done
		 * only on inflation. The PLU-specific text and listeners are reset on every bind.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
        	// A null image directory means rows are built without an image view. holder.image
        	// stays null, and all image handling below is skipped.
        	String dir = SignonActivity.getImageDir(CondimentActivity.this);

        	ViewHolder holder;
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.plu_view_item_2, null);
				
            	holder = new ViewHolder();
            	holder.image = null;
            	if(dir != null) {
                	holder.image = (ImageView)convertView.findViewById(R.id.image);
                	holder.image.setVisibility(View.VISIBLE);
            	}
            	holder.name = (TextView)convertView.findViewById(R.id.text1);
            	holder.summary = (TextView)convertView.findViewById(R.id.text2);
            	holder.quantity = (TextView)convertView.findViewById(R.id.quantity);
            	
            	convertView.setTag(holder);
            	
            	// The quantity column is 75dp wide with 16dip text when decimal entry is on, to
            	// fit values such as "1.500". Otherwise it is 40dp.
            	TextView tv = (TextView)convertView.findViewById(R.id.quantity);
            	DisplayMetrics metrics = getResources().getDisplayMetrics();
            	if(mDecimalQuantityEntry) {
            		tv.setWidth((int)(75f * metrics.density));
            		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            	} else {
            		tv.setWidth((int)(40f * metrics.density));
            	}
			} else {
            	holder = (ViewHolder)convertView.getTag();
        	}

			final Plu plu = mChildren.get(groupPosition).get(childPosition);
        	// The listeners are reattached on each bind because a recycled row may have shown a
        	// different PLU. A tap views the image; a long press offers to replace or delete it.
        	if(holder.image != null) {
            	final File file = new File(dir, SignonActivity.getImageFile(plu.getCode()));
            	holder.image.setOnLongClickListener(new OnLongClickListener() {
            		@Override
					public boolean onLongClick(View view) {
            			CondimentActivity.this.modifyImage(file, plu);
						return true;
					}
				});
            	holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CondimentActivity.this.viewImage(file);
					}
				});
            	
            	new ImageLoadTask(CondimentActivity.this, holder.image, file);
        	}
            
            // Button layouts show the button caption at the same group and child position; the
            // other sort modes show the PLU name.
            if(mButtonName == null) {
            	holder.name.setText(plu.getName());
            } else {
            	holder.name.setText(mButtonName.get(groupPosition).get(childPosition));
            }
			holder.summary.setText(R.string.condiment);
            setPluQuantity(plu, holder.quantity);
            
			// Tapping the quantity cell always opens the quantity dialog, even when instant
			// quantity is on.
			holder.quantity.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					quantityDialog(plu, (TextView)v);
				}
			});
			
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.plu_view_item_1, null);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.text1);
			tv.setText(mGroups.get(groupPosition));
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	
	//=========================================================
	//==== major group / sort_plu / button layout
	//=========================================================

	private void setSortPlu() {
		// Builds one group per sort group, where sort group number i+1 matches list index i. Each
		// group holds the PLUs that qualify as condiments. Empty groups are dropped, so positions
		// shift: if sort group 2 has none, mGroup index 1 holds sort group 3. The spinner is
		// hidden because there is nothing to choose between.
		Spinner spinner = (Spinner)findViewById(R.id.major_group);
		spinner.setVisibility(View.GONE);
		
		mPlu.clear();
		mGroup.clear();
		List<String> groupList = Program.getInstance().getSortGroupList();
		List<Plu> pluList = Program.getInstance().getPluList();
		for(int i=0; i<groupList.size(); i++) {
			List<Plu> pl = new ArrayList<Plu>();
			for(Plu plu :pluList) {
				if(plu.getSortGroup() == i+1  &&  isValidCondiment(plu)) {
					pl.add(plu);
				}
			}
			if(pl.size() > 0) {
				mGroup.add(groupList.get(i));
				mPlu.add(pl);
			}
		}
	}

	private void setMajorGroup() {
		// Fills the spinner with major group names. The list stays empty until a spinner selection
		// triggers setGroupPlu.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		for(MajorGroup majorGroup :Program.getInstance().getMajorGroupList()) {
			adapter.add(majorGroup.getName());
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner)findViewById(R.id.major_group);
		spinner.setAdapter(adapter);
		spinner.setPrompt(getString(R.string.major_group));
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Spinner position 0 is major group 1. Setting the same adapter again makes the
				// expandable list rebuild its rows from the refilled lists.
				setGroupPlu(pos + 1);
				ExpandableListView lv = (ExpandableListView)findViewById(R.id.plu_list);
				ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		        lv.setAdapter(adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Keeps only groups whose major group equals the given 1-based number. Group numbers on PLUs
	 * are list index + 1, and groups with no qualifying condiments are skipped.
	 */
	private void setGroupPlu(int majorGroup) {
		mPlu.clear();
		mGroup.clear();
		List<Group> groupList = Program.getInstance().getGroupList();
		List<Plu> pluList = Program.getInstance().getPluList();
		for(int i=0; i<groupList.size(); i++) {
			Group group = groupList.get(i);
			if(group.getMajorGroup() == majorGroup) {
				List<Plu> pl = new ArrayList<Plu>();
				for(Plu plu :pluList) {
					if(plu.getGroup() == i+1  &&  isValidCondiment(plu)) {
						pl.add(plu);
					}
				}
				if(pl.size() > 0) {
					mGroup.add(group.getName());
					mPlu.add(pl);
				}
			}
		}
	}
	
	/**
	 * With no group buttons, the spinner is hidden and only page 0 of the page map is used. If
	 * that page has no buttons, PLU button set 0 is shown as a single group. Otherwise each
	 * spinner entry is a group button caption, and selecting it loads that button's page.
	 */
	private void setButtonLayout() {
        final Layout layout = Program.getInstance().getLayout();

		//===== major group button
        Spinner spinner = (Spinner)findViewById(R.id.major_group);
		
        List<GroupButton.Button> buttonList = layout.getGroupButton().getButtonList();
        if(buttonList.size() == 0) {
        	// no group buttons: use the first page only
    		spinner.setVisibility(View.GONE);
        	PageButton pageButton = layout.getPageButtonMap().get(0);
        	if(pageButton.getButtonList().size() == 0) {
        		PluButton pluButton = layout.getPluButtonMap().get(0);
        		setPluButton(pluButton);
        	} else {
        		setPluPage(pageButton);
        	}
        } else {
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        	for(GroupButton.Button button :buttonList) {
        		adapter.add(button.getCaption());
        	}
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spinner.setAdapter(adapter);
    		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    				// The group button is read again from the layout at the selected position, so
    				// spinner position i shows page i of the button list.
    				PageButton pageButton = layout.getGroupButton().getButtonList().get(pos).getPageButton();
    				setPluPage(pageButton);
    				ExpandableListView lv = (ExpandableListView)findViewById(R.id.plu_list);
    				ExpandableListAdapter adapter = lv.getExpandableListAdapter();
    		        lv.setAdapter(adapter);
    			}
    
    			@Override
    			public void onNothingSelected(AdapterView<?> parent) {
    			}
    		});
        }
	}
	
	/**
	 * Each page button becomes a group titled by its caption, holding its qualifying PLU buttons.
	 * The captions are kept in mButtonName at the same indices. Pages with no qualifying PLU are
	 * skipped in all three lists together, so the lists stay aligned.
	 */
	private void setPluPage(PageButton pageButton) {
		mPlu.clear();
		mGroup.clear();
		mButtonName = new ArrayList<List<String>>();
		List<PageButton.Button> pageButtonList = pageButton.getButtonList();
		for(PageButton.Button pageButtonItem :pageButtonList) {
			List<Plu> pluList = new ArrayList<Plu>();
			List<String> nameList = new ArrayList<String>();
			List<PluButton.Button> pluButtonList = pageButtonItem.getPluButton().getButtonList();
			for(PluButton.Button pluButtonItem :pluButtonList) {
				Plu plu = pluButtonItem.getPlu();
				if(isValidCondiment(plu)) {
					pluList.add(plu);
					nameList.add(pluButtonItem.getCaption());
				}
			}
			if(pluList.size() > 0) {
				mGroup.add(pageButtonItem.getCaption());
				mPlu.add(pluList);
				mButtonName.add(nameList);
			}
		}
	}
	
	/**
	 * Builds a single group with an empty header from one PLU button set, again keeping
	 * mButtonName parallel to mPlu.
	 */
	private void setPluButton(PluButton pluButton) {
		mPlu.clear();
		mGroup.clear();
		mButtonName = new ArrayList<List<String>>();
		List<PluButton.Button> pluButtonList = pluButton.getButtonList();
		List<Plu> pluList = new ArrayList<Plu>();
		List<String> nameList = new ArrayList<String>();
		for(PluButton.Button pluButtonItem :pluButtonList) {
			Plu plu = pluButtonItem.getPlu();
			if(isValidCondiment(plu)) {
				pluList.add(plu);
				nameList.add(pluButtonItem.getCaption());
			}
		}
		if(pluList.size() > 0) {
			mGroup.add("");
			mPlu.add(pluList);
			mButtonName.add(nameList);
		}
	}

 	/**
 	 * Uses the decimal dialog only when both the system option and the PLU allow decimals.
 	 * Otherwise a whole-unit picker from 0 to 99 starts at the current quantity, or at 1 if the
 	 * PLU is not yet chosen. OK with 0 removes the PLU; any other value n is stored as n*1000. A
 	 * stored 1500 starts the picker at 1, so OK then stores 1000.
 	 */
 	private void quantityDialog(@NonNull final Plu plu, @NonNull final TextView tvQty) {
 		if(mDecimalQuantityEntry  &&  plu.isDecimalQuantityPermitted()) {
	 		decimalQuantityDialog(plu, tvQty);
 		} else {
	       	View view = LayoutInflater.from(this).inflate(R.layout.quantity_dialog, null);
	    	final ItemPicker itemPicker = (ItemPicker)view.findViewById(R.id.item_picker);
	    	itemPicker.setRange(0, 99);
	    	Integer qty = mCondimentMap.get(plu.getCode());
	    	itemPicker.setCurrent(qty == null?1 : qty/1000);
	    	new  AlertDialog.Builder(this)
				.setTitle(plu.getName())
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int qty = itemPicker.getCurrent();
						if(qty == 0) {
							mCondimentMap.remove(plu.getCode());
						} else {
							mCondimentMap.put(plu.getCode(), qty * 1000);
						}
						setPluQuantity(plu, tvQty);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.show();
		}
	}

    /**
     * A free-text decimal entry that is prefilled and fully selected when the PLU already has a
     * quantity, so typing replaces it. The OK handler converts the text to thousandths; Cancel
     * leaves the map unchanged.
     */
    private void decimalQuantityDialog(@NonNull final Plu plu, @NonNull final TextView tvQty) {
    	final EditText et = new EditText(this);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(plu.getName());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
		    	String s = et.getText().toString();
		    	int qty = 0;
		    	// Empty text or a lone point counts as 0 and removes the PLU.
		    	if(s.length() > 0 && !s.equals(".")) {
		    		// Rounded to thousandths: "1.5" gives 1500.
		    		qty = (int)Math.round(Double.valueOf(s) * 1000.0);
		    	}
				if(qty == 0) {
					mCondimentMap.remove(plu.getCode());
				} else {
					mCondimentMap.put(plu.getCode(), qty);
				}
				setPluQuantity(plu, tvQty);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		
		final AlertDialog dialog = builder.create();
		// Digits and a decimal point only. The filter limits the text further, by the arguments
		// given to the filter class.
		et.setInputType(InputType.TYPE_CLASS_NUMBER  |  InputType.TYPE_NUMBER_FLAG_DECIMAL);
    	et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    	Integer qty = mCondimentMap.get(plu.getCode());
    	if(qty != null) {
    		et.setText(EjfPlu.getQuantityString(qty));
    		et.selectAll();
    	}
    	et.setFilters(new InputFilter[]{new DecimalDigitLimitFilter(4, 3)});
    	// Once the field has focus, the dialog window is set to keep the soft keyboard shown.
    	et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
	        public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
	        }
    	});

    	dialog.setView(et, 10, 10, 10, 10);
		dialog.show();
	}

    //=========================================================
	//==== image
	//=========================================================
    private Plu mCapturePlu;
    private String getPath(Uri uri) {
        // Resolves a content URI to a file path through the MediaStore DATA column, reading only
        // the first row; null when the provider has no such column or no row.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        try {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        } finally {
            cursor.close();
        }
    }
 
    /**
     * Only RESULT_OK is handled. mCapturePlu is the PLU recorded by modifyImage before the picker
     * or camera started. For the camera, the image was written straight to the target file through
     * EXTRA_OUTPUT, so only the cache entry needs dropping.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
        	switch(requestCode) {
        	case REQ_CAMERA:
            	String fname = SignonActivity.getImageFile(mCapturePlu.getCode());
            	// if cached bitmap is used after camera shoot, display old image in imageView.    
            	// So i call setImage() to update cache before immediately update displaying image.     
            	ImageCache.setImage(fname, null);
            	mListView.invalidateViews();
        		break;
        	case REQ_GALLERY:
             	String imageDir = SignonActivity.getImageDir(CondimentActivity.this);
             	fname = SignonActivity.getImageFile(mCapturePlu.getCode());
             	// A gallery item with no file path is ignored and the existing image is kept.
             	String path = getPath(data.getData());
             	if (path == null) {
             		break;
             	}
             	File iFile = new File(path);
        		File oFile = new File(imageDir, fname);
        		// Copies the picked file's bytes, from offset 0 to its full size, into the image
        		// directory under the PLU's image name, replacing any earlier file. If the copy
        		// fails, the trace is printed and the cache entry is still dropped.
        		try (FileChannel iChannel = new FileInputStream(iFile).getChannel();
        		     FileChannel oChannel = new FileOutputStream(oFile).getChannel()) {
		    		oChannel.transferFrom(iChannel, 0, iChannel.size());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	// if cached bitmap is used after camera shoot, display old image in imageView.    
            	// So i call setImage() to update cache before immediately update displaying image.     
            	ImageCache.setImage(fname, null);
            	mListView.invalidateViews();
        		break;
    		default:
    			break;
        	}
        }
    }
	
	/**
	 * The menu lists camera and gallery, plus delete only when the image file exists. Each item's
	 * array index is the case number handled in the switch.
	 */
	private void modifyImage(final File file, final Plu plu) {
		CharSequence[] items;
		if(file.exists()) {
			items = new CharSequence[3];
			items[2] = getString(R.string.delete);
		} else {
			items = new CharSequence[2];
		}
		items[0] = getString(R.string.camera);
		items[1] = getString(R.string.gallery);
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(CondimentActivity.this);
		 builder.setTitle(plu.getName());
		 builder.setIcon(android.R.drawable.ic_menu_camera);
		 builder.setNegativeButton(R.string.cancel, null);
		 builder.setCancelable(true);
		 builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int idx) {
					dialog.dismiss();
					Intent intent = new Intent();
					switch(idx) {
					case 0:		// camera
						intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						// The camera starts only if some activity can handle the capture intent;
						// if none can, nothing happens. mCapturePlu is set only when the camera is
						// actually started.
						List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
						if(list.size() > 0) {
							mCapturePlu = plu;
							startActivityForResult(intent, REQ_CAMERA);
						}
						break;
					case 1:		// gallery
						mCapturePlu = plu;
						intent.setAction(Intent.ACTION_PICK); 
						// The gallery picker is limited to JPEG images.
						intent.setType("image/jpeg"); 
						startActivityForResult(intent, REQ_GALLERY);
						break;
					case 2:		// delete
						file.delete();
		            	// drop the cached bitmap so the deleted image is not displayed any more
		            	ImageCache.setImage(file.getName(), null);
		            	mListView.invalidateViews();
						break;
					}
				}
		 });
		 builder.create().show();	    			
	}
    
    /**
     * Does nothing when the PLU has no image file; otherwise opens it in an external JPEG viewer.
     */
    private void viewImage(File file) {
    	if(file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
			startActivity(intent);
    	}
    }
    
	/**
	 * A null parent means the call came from the search list, whose adapter is indexed by
	 * childPosition alone. The search text is selected so the next keystroke starts a new query.
	 * In instant mode each tap adds one unit: three taps on a new PLU store 1000, then 2000, then
	 * 3000. Otherwise a tap opens the quantity dialog.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,  int groupPosition, int childPosition, long id) {
		Plu plu;
		if(parent == null) {
			mSearchEdit.selectAll();
			plu = (Plu)mAdapter.getItem(childPosition);
		} else {
	        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
	        plu = (Plu)adapter.getChild(groupPosition, childPosition);
		}

		final TextView tvQty = (TextView)v.findViewById(R.id.quantity);
        if(!mIsInstantQuantity) {
        	quantityDialog(plu, tvQty);
        } else {
	       	Integer qty = mCondimentMap.get(plu.getCode());
	       	mCondimentMap.put(plu.getCode(), qty==null ? 1000 : qty+1000);
	       	setPluQuantity(plu, tvQty);
        }
		return false;
	}

	/**
	 * In instant mode a tap only increments, so a long press opens the quantity dialog instead.
	 * This works on search rows and on child rows of the expandable list; group header rows, and
	 * any long press outside instant mode, return false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(mIsInstantQuantity) {
        	// the search result list is a plain ListView
        	if(!(parent instanceof ExpandableListView)) {
        		mSearchEdit.selectAll();
        		Plu plu = (Plu)mAdapter.getItem(position);
        		quantityDialog(plu, (TextView)view.findViewById(R.id.quantity));
        		return true;
        	}
    		ExpandableListView list = (ExpandableListView)parent;
    		// Converts the flat list position to a packed position so group header rows can be
    		// told apart from child rows.
    		long packed = list.getExpandableListPosition(position);
    		int type = ExpandableListView.getPackedPositionType(packed);
    		if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
    			final Plu plu = (Plu)list.getItemAtPosition(position);
    			TextView tvQty = (TextView)view.findViewById(R.id.quantity);
            	quantityDialog(plu, tvQty);
    			return true;
    		}
		}
		return false;
	}

    /**
     * Stores the mode in the static field, then swaps which list is visible. A spinner that a
     * builder set to GONE stays gone; otherwise it is hidden only while searching.
     */
    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mSearchMode = isChecked;
		if(mSearchMode) {
			if(mSpinner.getVisibility() != View.GONE) {
				mSpinner.setVisibility(View.INVISIBLE);
			}
			mListView.setVisibility(View.INVISIBLE);
			mSearchEdit.setVisibility(View.VISIBLE);
			mSearchListView.setVisibility(View.VISIBLE);
			mSearchListView.invalidateViews();
		} else {
			mSearchEdit.setVisibility(View.INVISIBLE);
			mSearchListView.setVisibility(View.INVISIBLE);
			if(mSpinner.getVisibility() != View.GONE) {
				mSpinner.setVisibility(View.VISIBLE);
			}
		    mListView.setVisibility(View.VISIBLE);
	 		mListView.invalidateViews();
		}
	}

    //======= plu search =======
    private void searchPluCode(String s) {
  		// Stops at the first PLU whose numeric code matches. It adds that PLU only if it is a
  		// condiment, so a non-condiment match gives no result.
  		mSearchPluList.clear();
		if(s.length() != 0) {
			// The edit field takes digits only. Codes are compared as numbers, so "007" matches
			// "7". A number too long for a long matches no code.
			long code;
			try {
				code = Long.parseLong(s);
			} catch (NumberFormatException e) {
				return;
			}
			List<Plu> pl = Program.getInstance().getPluList();
			for(Plu plu :pl) {
				if(code == Long.parseLong(plu.getCode())) {
					if(plu.isCondiment()) {
				    	mSearchPluList.add(plu);
					}
					break;
				}
			}
		}
    }

    /**
     * Case-insensitive substring match on the name, over every condiment PLU, in the order of
     * Program's PLU list.
     */
    private void searchPluName(String s) {
  		mSearchPluList.clear();
		if(s.length() != 0) {
			List<Plu> pl = Program.getInstance().getPluList();
			String lowerKeyword = s.toLowerCase();
			for(Plu plu :pl) {
				if(plu.isCondiment()) {
					if(plu.getName().toLowerCase().contains(lowerKeyword))  {
				    	mSearchPluList.add(plu);
					}
				}
			}
		}
    }

    /**
     * Serves the rows of the search result list from mSearchPluList, with each row's id equal to
     * its position. afterTextChanged refills that list and then redraws the view.
     */
    private class CodeListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSearchPluList.size();
		}
		@Override
		public Object getItem(int position) {
			return mSearchPluList.get(position);
		}
		@Override 
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Built like the expandable child rows, except the summary shows the set menu name and
		 * every tap first selects the search text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	String dir = SignonActivity.getImageDir(CondimentActivity.this);

        	ViewHolder holder;
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.plu_view_item_2, null);
				
            	holder = new ViewHolder();
            	holder.image = null;
            	if(dir != null) {
                	holder.image = (ImageView)convertView.findViewById(R.id.image);
                	holder.image.setVisibility(View.VISIBLE);
            	}
            	holder.name = (TextView)convertView.findViewById(R.id.text1);
            	holder.summary = (TextView)convertView.findViewById(R.id.text2);
            	holder.quantity = (TextView)convertView.findViewById(R.id.quantity);
            	convertView.setTag(holder);
            	
            	TextView tv = (TextView)convertView.findViewById(R.id.quantity);
            	DisplayMetrics metrics = getResources().getDisplayMetrics();
            	if(mDecimalQuantityEntry) {
            		tv.setWidth((int)(75f * metrics.density));
            		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            	} else {
            		tv.setWidth((int)(40f * metrics.density));
            	}
			} else {
            	holder = (ViewHolder)convertView.getTag();
        	}

        	final Plu plu = (Plu)getItem(position);
        	if(holder.image != null) {
            	final File file = new File(dir, SignonActivity.getImageFile(plu.getCode()));
            	holder.image.setOnLongClickListener(new OnLongClickListener() {
            		@Override
					public boolean onLongClick(View view) {
		            	mSearchEdit.selectAll();
            			CondimentActivity.this.modifyImage(file, plu);
						return true;
					}
				});
            	holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the expandable list, the tap checks that the file exists before
						// selecting the search text.
						if(file.exists()) {
			            	mSearchEdit.selectAll();
							CondimentActivity.this.viewImage(file);
						}
					}
				});
            	
            	new ImageLoadTask(CondimentActivity.this, holder.image, file);
        	}
        	
            holder.name.setText(plu.getName());
            String s = null;
            // Set menu numbers are 1-based, and 0 means none. In that case the summary is cleared
            // with null, so a recycled row shows no stale name.
            if(plu.getSetMenu() > 0) {
            	s = Program.getInstance().getSetMenuList().get(plu.getSetMenu()-1).getName();
            }
			holder.summary.setText(s);
            setPluQuantity(plu, holder.quantity);
            
			holder.quantity.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	            	mSearchEdit.selectAll();
					quantityDialog(plu, (TextView)v);
				}
			});
		
			return convertView;
		}
		private class ViewHolder {
			ImageView image;
			TextView name;
			TextView summary;
			TextView quantity;
		}
    }
}
