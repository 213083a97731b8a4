/*
 * Lets the clerk choose condiment items for one parent PLU entry, taken from Track's argument,
 * with one tab per condiment group and a list of that group's PLUs under the selected tab. Each
 * tab is backed by a GroupEntry that holds per-PLU counts, the group's running total, and its min
 * and max scaled by the parent quantity. mGroup is the selected tab index, and the adapter, click
 * handlers and dialogs all read it. Counts change through taps or a quantity picker. OK or Back
 * first check each group's minimum, and OK then has setCondimentGroup turn non-zero counts into
 * child EjfPlu entries on the parent. Long presses on a row image replace the PLU picture from the
 * camera or gallery, or delete it.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class CondimentGroupActivity extends TabActivity
			implements TabHost.OnTabChangeListener {

	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a camera capture
	 * from a gallery pick.
	 */
	private static final int REQ_CAMERA = 1;
	private static final int REQ_GALLERY = 2;

	private GroupEntry[] mGroupEntry;
	private GroupAdapter mAdapter;
	/**
	 * PLU whose image a camera or gallery request was started for; onActivityResult reads it to
	 * name the target file, so it must be set before that request is started.
	 */
	private Plu mCapturePlu;
	private EjfPlu mParent;
	/**
	 * Index into mGroupEntry of the selected tab, set by onTabChanged; the adapter and every
	 * quantity handler act on this entry only.
	 */
	private int mGroup;

	/**
	 * When true, a tap adds one unit and a long press opens the picker; when false, a tap opens
	 * the picker directly.
	 */
	private boolean mInstantQuantity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(this, "onCreate");
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The Activity was just restarted -
			// something bad has happened !
			finish();
		} else {
			Program prog = Program.getInstance();
			Track track = Track.getInstance();

			// Clerk numbers are 1-based, hence the - 1 when indexing the clerk list.
			setTitle(prog.getClerkList().get(track.getClerk() - 1).getName());
			setContentView(R.layout.setmenu);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			mInstantQuantity = pref.getBoolean("instant_quantity", false);

			// The parent entry is handed over through Track rather than the intent, and the cast
			// requires it to be an EjfPlu.
			mParent = (EjfPlu) track.getArgument();

			List<Plu.Condiment> condimentList =
				mParent.getPlu().getCondimentList();
			
			// If the group argument is set, then create
			// the condiment list from this info
			int g = getIntent().getIntExtra("group", 0);
			// A non-zero "group" extra replaces the PLU's own condiment list with one bare
			// Condiment carrying only that group, so a single tab is shown; setCondimentGroup then
			// marks the chosen items as condiments.
			if (g != 0) {
				Plu.Condiment condiment = new Plu.Condiment();
				condiment.setGroup(g);
				condimentList = new ArrayList<Plu.Condiment>();
				condimentList.add(condiment);
			}
			
			mGroupEntry = new GroupEntry[condimentList.size()];
			
			TextView tv = (TextView) findViewById(R.id.setmenu_name);
			// EjfPlu quantities are kept in thousandths (setCondimentGroup multiplies by 1000), so
			// 3000 becomes 3 whole units here.
			int parentQuantity = mParent.getQuantity() / 1000;
			tv.setText(parentQuantity + " x " + mParent.getTitle(this));

			TabHost tabHost = getTabHost();
			TabWidget tabWidget = getTabWidget();
			
			for (int i = 0; i < condimentList.size(); i++) {
				Plu.Condiment cond = condimentList.get(i);
				int group = cond.getGroup();
				// Limits scale with the parent count: a min of 1 and max of 2 on a parent of 3
				// units give a group min of 3 and max of 6.
				int min = cond.getMin() * parentQuantity;
				int max = cond.getMax() * parentQuantity;
				// A zero max, whether from the condiment or from a zero parent count, is treated
				// as a ceiling of 99.
				if (max == 0) {
					max = 99;
				}
				
				mGroupEntry[i] = new GroupEntry(group, min, max);
				
				int qty = 0;
				// Not-deleted children already recorded for this group at this tab's 1-based
				// position count toward the group total, so the max also covers earlier additions,
				// while each row's own count still starts at zero.
				if (mParent.getChildList() != null) {
					for (Ejf ejf : mParent.getChildList()) {
						if (!ejf.isDeleted()) {
							if (ejf instanceof EjfPlu) {
								EjfPlu ep = (EjfPlu) ejf;
								if ((ep.getCondimentGroup() == group) &&
									(ep.getCondimentGroupIndex() == i+1)) {
			            					qty += ep.getQuantity() / 1000;
								}
							}
						}
					}
				}
				mGroupEntry[i].setQuantity(qty);

				// The tab tag is the array index as a string; onTabChanged parses it back to index
				// mGroupEntry.
				TabHost.TabSpec spec = tabHost.newTabSpec(Integer.toString(i));
				spec.setIndicator("  " + mGroupEntry[i].getName() + "  ")
						.setContent(R.id.course_content);
				tabHost.addTab(spec);
			}
			
			// Reset tab height to original
			int cc = tabWidget.getChildCount();
			for (int i = 0; i < cc; i++) {
			    View view = tabWidget.getChildTabViewAt(i);
			    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}	
			
			ListView lv = (ListView) findViewById(R.id.plu_list);
			mAdapter = new GroupAdapter();
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, 
					                    final int position, long id) {
					final TextView tv = (TextView) view.findViewById(R.id.quantity);
					if (mInstantQuantity) {
						// While the group has room, a tap adds one: max 6, total 4 gives 2 left,
						// so the row and total each rise by one.
						GroupEntry entry = mGroupEntry[mGroup];
						if (entry.getMax() - entry.getQuantity() > 0) {
							entry.setPluQuantity(position, entry.getPluQuantity(position) + 1);
							entry.setQuantity(entry.getQuantity() + 1);
							showPluQuantity(position, tv);
						} else {
							// Once the group is full, tapping a row that has units clears it:
							// total 6 with 2 on this row drops the total to 4 and the row to 0.
							if (entry.getPluQuantity(position) > 0) {
								entry.setQuantity(entry.getQuantity() - entry.getPluQuantity(position));
								entry.setPluQuantity(position, 0);
								showPluQuantity(position, tv);
							}
						}
					} else {
						showQuantityDialog(position, tv);
					}
				}
			});
			// The long-press picker is only needed in instant mode, because a plain tap already
			// opens it otherwise.
			if (mInstantQuantity) {
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, 
		                                       final int position, long id) {
						final TextView tv = (TextView) view.findViewById(R.id.quantity);
						showQuantityDialog(position, tv);
						return true;
					}
				});
			}		
			tabHost.setOnTabChangedListener(this);
			// Set a different tab to ensure that the onTabChanged
			// event happens for the first tab (which would not happen
			// otherwise)
			tabHost.setCurrentTab(1); 
			tabHost.setCurrentTab(0);
			onTabChanged("0");
		}
	}
	
	/**
	 * Refreshes one row's "n x" label, blank at zero, and the info line in the form total / min :
	 * max.
	 */
	private void showPluQuantity(int position, TextView view) {
		GroupEntry entry = mGroupEntry[mGroup];
		int qty = entry.getPluQuantity(position);
		view.setText(qty > 0 ? qty + " x" : null);
		TextView tv = (TextView) findViewById(R.id.course_info);
		tv.setText(String.format("%d / %d : %d",
				                 entry.getQuantity(),
				                 entry.getMin(),
				                 entry.getMax()));
	}
	
	/**
	 * The first group below its minimum switches to its tab and asks for confirmation; only one
	 * short group is reported per press.
	 */
	public void onClickOk(final View view) {
		for (int i = 0; i < mGroupEntry.length; i++) {
			GroupEntry entry = mGroupEntry[i];
			int min = entry.getMin();
			if (min > 0) {
				if (entry.getQuantity() < min) {
					// The button stays disabled while the dialog is open to block repeat taps, and
					// the dismiss listener turns it back on.
					view.setEnabled(false);
					getTabHost().setCurrentTab(i);
					AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.confirm_min) + "\n" +
								getString(R.string.sure))
					   .setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Yes commits the selection even though the minimum is not
										// met.
										setCondimentGroup();
										setResult(RESULT_OK);
										finish();
									}
								})
					   .setNegativeButton(R.string.no, null)
					   .create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							LogUtil.d(this, "onDismiss");
							view.setEnabled(true);
						}						
					});
					dialog.show();
					return;
				}
			}
		}
		// All minimums are met, so the selection is committed without asking.
		setCondimentGroup();
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back mirrors onClickOk, but confirming leaves with RESULT_CANCELED and adds nothing to
		// the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean isLess = false;
			for (int i = 0; i < mGroupEntry.length; i++) {
				GroupEntry entry = mGroupEntry[i];
				int min = entry.getMin();
				if (min > 0) {
					if (entry.getQuantity() < min) {
						getTabHost().setCurrentTab(i);
						new AlertDialog.Builder(this)
							.setMessage(getString(R.string.confirm_min) + "\n" +
									    getString(R.string.sure))
						   .setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											setResult(RESULT_CANCELED);
											finish();
										}
									})
						   .setNegativeButton(R.string.no, null)
						   .setCancelable(true)
						   .show();
						isLess = true;
						break;
					}
				}
			}
			if (!isLess) {
				// No group is short, so the result is set and the default Back handling closes the
				// activity.
				setResult(RESULT_CANCELED);
			} else {
				// Consumes the key so the activity stays open while the dialog decides.
				return true;
			}
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Appends a new child EjfPlu for every row with a count above zero; existing children are left
	 * untouched, so repeated commits add further entries.
	 */
	private void setCondimentGroup() {
		for (int i = 0; i < mGroupEntry.length; i++) {
			GroupEntry entry = mGroupEntry[i];
			for (int j = 0; j < entry.getPluCount(); j++) {
				int qty = entry.getPluQuantity(j);
				if (qty > 0) {
					// The whole-unit count is stored in thousandths, so 2 becomes 2000.
					EjfPlu ep = new EjfPlu(entry.getPlu(j), qty * 1000);
					// Each condiment takes the parent's modifier.
					ep.setModifier(mParent.getModifier());
					// Without a group argument, record the group index and
					// the group; otherwise mark the item as a condiment
			      	int g = getIntent().getIntExtra("group", 0);
			      	if (g == 0) {
			      		// The 1-based tab index and the group number together are what onCreate
			      		// matches on when counting existing children.
			      		ep.setCondimentGroupIndex(i + 1);
			      		ep.setCondimentGroup(entry.getGroup());
			      	} else {
			      		ep.setCondiment(true);
			      	}
					mParent.addChild(ep);
				}				
			}
		}    	
	}
	
	@Override
	public void onTabChanged(String s) {
		// Tags are array indexes, so "1" selects mGroupEntry[1].
		mGroup = Integer.valueOf(s);
		GroupEntry entry = mGroupEntry[mGroup];
		TextView tv = (TextView) findViewById(R.id.course_info);
		tv.setText(String.format("%d / %d : %d",
				                 entry.getQuantity(),
				                 entry.getMin(),
				                 entry.getMax()));
		// Makes the list rebuild its rows from the newly selected entry.
		mAdapter.notifyDataSetChanged();
	}

	private class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mGroupEntry[mGroup].getPluCount();
		}

		@Override
		public Object getItem(int position) {
			// Returns the whole entry rather than a row; getView indexes it by position.
			return mGroupEntry[mGroup];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, so every field and listener below is reset for this
			// position.
			if (convertView == null) {
				convertView = LayoutInflater.from(CondimentGroupActivity.this)
						.inflate(R.layout.course_row, null);
			}

			GroupEntry entry = (GroupEntry)getItem(position);

			TextView tv = (TextView)convertView.findViewById(R.id.plu_name);
			final Plu plu = entry.getPlu(position);
			tv.setText(plu.getName());

			tv = (TextView) convertView.findViewById(R.id.quantity);
			int qty = entry.getPluQuantity(position);
			tv.setText(qty > 0 ? (qty + " x") : null);
			// Tapping the quantity label opens the picker in both modes.
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuantityDialog(position, (TextView) v);
				}
			});
			// Image views and their click handlers are only set up when an image directory is
			// configured.
			String imageDir = SignonActivity.getImageDir(CondimentGroupActivity.this);
			if (imageDir != null) {
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				image.setVisibility(View.VISIBLE);
				final File file = new File(imageDir,
						                   SignonActivity.getImageFile(plu.getCode()));
				image.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View arg0) {
						modifyImage(file, plu);
						return true;
					}
				});
				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						viewImage(file);
					}
				});
				new ImageLoadTask(CondimentGroupActivity.this, image, file);
			}
			return convertView;
		}
	}

	private class GroupEntry {

		/**
		 * Group numbers are 1-based indexes into the program's condiment group list.
		 */
		GroupEntry(int group, int min, int max) {
			mGroup = group;
			mMin = min;
			mMax = max;
			
			Program prog = Program.getInstance();

			CondimentGroup cg = prog.getCondimentGroupList().get(group - 1);
			mName = cg.getName();
			List<String> codeList = cg.getPluCodeList();
			// Codes that resolve to no PLU are dropped; i is stepped back so the element shifted
			// into slot i is checked too.
			for (int i = 0; i < codeList.size(); i++) {
				// Make sure that we do not have an invalid code
				if (prog.getPlu(codeList.get(i)) == null) {
					codeList.remove(i);
					i--;
				}
			}
			mPlu = new Plu[codeList.size()];
			mQty = new int[codeList.size()];
			
			// j advances only when a PLU is found, so mPlu is filled from index 0 without gaps.
			int j = 0;					
			for (String code : codeList) {
				mPlu[j] = prog.getPlu(code);
				if (mPlu[j] != null) {
					j++;
				}
			}
			
		}
		
		public int getGroup() {
			return mGroup;
		}
		
		public String getName() {
			return mName;
		}
		
		public int getMin() {
			return mMin;
		}
		
		public int getMax() {
			return mMax;
		}

		public int getQuantity() {
			return mQuantity;
		}
		
		public void setQuantity(int quantity) {
			mQuantity = quantity;
		}
		
		public int getPluCount() {
			return mPlu.length;
		}

		public Plu getPlu(int index) {
			// An index at or past the end yields null here and 0 from getPluQuantity, and
			// setPluQuantity ignores it.
			if (index < mPlu.length) {
				return mPlu[index];
			}
			return null;
		}

		public int getPluQuantity(int index) {
			if (index < mQty.length) {
				return mQty[index];
			}
			return 0;
		}
		
		public void setPluQuantity(int index, int quantity) {
			if (index < mQty.length) {
				mQty[index] = quantity;
			}
		}

		private int mGroup;

		private String mName;
		private int mQuantity;
		private int mMin;
		private int mMax;
		private Plu[] mPlu;
		private int[] mQty;
	}

	/**
	 * Reads the file path from the first row of the DATA column for a content URI, or null when
	 * the provider has no such column or no row.
	 */
	private String getPath(Uri uri) {
		ContentResolver resolver = getContentResolver();
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = resolver.query(uri, projection, null, null, null);
	    try {
	    	int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    	return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
	    } finally {
	    	// The cursor is closed in finally, including after an early null return.
	    	cursor.close();
	    }
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed requests change nothing.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case REQ_CAMERA:
				// The camera app wrote straight to the file passed as EXTRA_OUTPUT, so the
				// ImageCache entry is set to null and the list refreshed.
				String fname = SignonActivity.getImageFile(mCapturePlu.getCode());
				ImageCache.setImage(fname, null);
				mAdapter.notifyDataSetChanged();
	    		break;
			case REQ_GALLERY:
				String imageDir = SignonActivity.getImageDir(this);
				fname = SignonActivity.getImageFile(mCapturePlu.getCode());
				String path = getPath(data.getData());
				if (path == null) {
					break;
				}
				File iFile = new File(path);
				File oFile = new File(imageDir, fname);
				// Copies the picked file into the image directory under this PLU's file name,
				// replacing any file already there.
				try (FileChannel iChannel = new FileInputStream(iFile).getChannel();
				     FileChannel oChannel = new FileOutputStream(oFile).getChannel()) {
				    oChannel.transferFrom(iChannel, 0, iChannel.size());   
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The cache entry is reset and the list refreshed even when the copy failed and
				// its error was only printed.
				ImageCache.setImage(fname, null);
				mAdapter.notifyDataSetChanged();
	    		break;
			}
		}
	}

	private void modifyImage(final File file, final Plu plu) {
		CharSequence[] items;
		// Delete is offered only when an image file exists, so choice 2 can only arrive then.
		if (file.exists()) {
			items = new CharSequence[] {getString(R.string.camera),
				                        getString(R.string.gallery),
                                        getString(R.string.delete)};
		} else {
			items = new CharSequence[] {getString(R.string.camera),
		                                getString(R.string.gallery)};
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(plu.getName());
	    builder.setIcon(android.R.drawable.ic_menu_camera);
	    builder.setNegativeButton(R.string.cancel, null);
	    builder.setCancelable(true);	    
	    builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
		        switch(which) {
		        case 0:
		        	intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		        	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));		
		        	List<ResolveInfo> apps =
		        		getPackageManager().queryIntentActivities(intent, 0);
		        	// The capture is only started when at least one app can handle the intent;
		        	// otherwise the choice does nothing.
		        	if (apps.size() > 0) {
		        		mCapturePlu = plu;
				       	startActivityForResult(intent, REQ_CAMERA);
		        	}	
		        	break;
		        case 1:
		        	mCapturePlu = plu;
		        	intent.setAction(Intent.ACTION_PICK);
		        	intent.setType("image/jpeg");
		        	startActivityForResult(intent, REQ_GALLERY);
		        	break;
		        case 2:
		        	file.delete();
		        	ImageCache.setImage(file.getName(), null);
		        	mAdapter.notifyDataSetChanged();
					break;
		        }
			}
	    });		    	
	    builder.create().show();
	}
	
	private void viewImage(final File file) {
		// Nothing happens when the PLU has no image file.
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/jpeg"); 
			startActivity(intent);
		}
	}
	
	private void showQuantityDialog(final int index, final TextView tv) {
		GroupEntry entry = mGroupEntry[mGroup];
		Plu plu = entry.getPlu(index);
		if (plu != null) {
			View view = LayoutInflater.from(this).inflate(
		    		R.layout.quantity_dialog, null);
			final ItemPicker itemPicker = (ItemPicker) view.findViewById(R.id.item_picker);
			int cur = entry.getPluQuantity(index);
			// Room for this row is what remains in the group plus the row's own count: max 6,
			// total 4, row 1 gives a range of 0 to 3.
			int max = entry.getMax() - entry.getQuantity() + cur;
			// With no room at all the picker is not shown.
			if (max != 0) {			
				itemPicker.setRange(0, max);
				// An empty row opens at 1 so OK adds a unit by default.
				if (cur == 0) {
					cur = 1;
				}
				itemPicker.setCurrent(cur);
			} else {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(plu.getName())
				.setView(view)
				.setPositiveButton(R.string.ok,
                                   new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						GroupEntry entry = mGroupEntry[mGroup];
						// The group total is rebuilt as the total without this row plus the picked
						// count: total 4, row 1, pick 3 gives 6.
						int qty = entry.getQuantity() - entry.getPluQuantity(index);
						entry.setPluQuantity(index, itemPicker.getCurrent());
						entry.setQuantity(itemPicker.getCurrent() + qty);
						showPluQuantity(index, tv);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true);
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
