/*
 * Drives the order-entry screen for the current track. It flattens the Track singleton's Ejf tree
 * into an expandable list and keeps the header caption (table or bill, location, persons, name) in
 * step with its dialogs. List, pickup, store, discard, table-change and bill-change requests go
 * through TrackRequest, and their results are applied in completion callbacks. Each resume first
 * checks or connects the Bluetooth mobile printer; then execGesture redraws the list and runs any
 * operation left in the static gesture field. When the header has neither a table nor a bill,
 * redrawing opens a modal entry dialog, and raising a quantity starts a chain of instruction,
 * condiment and set-menu screens that continues in onActivityResult through the track argument.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>伝票管理画面です。</b>
 */
public class TrackTabActivity extends Activity {
	/**
	 * Request codes for startActivityForResult. onActivityResult branches on REQ_SETMENU,
	 * REQ_INSTRUCTION and REQ_CONDIMENT; results for REQ_SPLIT and REQ_CLOSE match no case there
	 * and change nothing.
	 */
	private static final int REQ_SETMENU = 0;
	private static final int REQ_INSTRUCTION = 1;
	private static final int REQ_CONDIMENT = 2;
	private static final int REQ_SPLIT = 3;
	private static final int REQ_CLOSE = 4;

	/**
	 * Static so that the static isEnabledOperation can read it. It is reloaded from the demo_mode
	 * preference in every onCreate. While it is true, pickup, store and discard work on the local
	 * track without sending requests.
	 */
	private static boolean isDemoMode = false;
	/**
	 * 注文明細表示の展開状態を示します。
	 * <table style="border: solid thin #00ff00; border-collapse: collapse; text-align: center">
	 * <tr style="border: solid thin #00ff00">
	 * 	<td style="border: solid thin #00ff00">値</td>
	 * 	<td style="border: solid thin #00ff00">項目名</td>
	 * 	<td style="border: solid thin #00ff00">説明</td></tr>
	 * <tr style="border: solid thin #00ff00">
	 * 	<td style="border: solid thin #00ff00">true</td>
	 * 	<td style="border: solid thin #00ff00">折りたたみ</td>
	 * 	<td style="border: solid thin #00ff00">滞留済みの明細を折りたたんで表示する</td></tr>
	 * <tr style="border: solid thin #00ff00">
	 * 	<td style="border: solid thin #00ff00">false</td>
	 * 	<td style="border: solid thin #00ff00">展開</td>
	 * 	<td style="border: solid thin #00ff00">すべての明細を展開して表示する</td></tr>
	 * </table>
	 */
	private static boolean sFold = true;
	/**
	 * 注文明細表示の展開状態を変更するかどうかを示します。
	 * <table style="border: solid thin #00ff00; border-collapse: collapse; text-align: center">
	 * <tr style="border: solid thin #00ff00">
	 * 	<td style="border: solid thin #00ff00">値</td>
	 * 	<td style="border: solid thin #00ff00">説明</td></tr>
	 * <tr style="border: solid thin #00ff00">
	 * 	<td style="border: solid thin #00ff00">true</td>
	 * 	<td style="border: solid thin #00ff00">変更する</td></tr>
	 * <tr style="border: solid thin #00ff00">
	 * 	<td style="border: solid thin #00ff00">false</td>
	 * 	<td style="border: solid thin #00ff00">変更しない</td></tr>
	 * </table>
	 * @see   com.quarera.phoenix.TrackTabActivity#sFold
	 */
	public static boolean sChangeFold = false;
	/**
	 * 連続したワンタッチのジェスチャーを保持します。
	 * @see TrackTabActivity#execGesture()
	 */
	public static int gesture = 0;

	/**
	 * Depth-first flattening of the track's elements, built by makeEjfList. The adapter derives
	 * groups (depth 0) and children (the deeper entries that follow) from this list on every call,
	 * so it must be rebuilt and the adapter notified whenever the track changes.
	 */
	private List<Ejf> mEjfList = new ArrayList<Ejf>();
	private TrackExpandableListAdapter mAdapter;
	private ExpandableListView mListView;
	/**
	 * Kept for two reasons. onSaveInstanceState dismisses the table and selection dialogs through
	 * these fields. The showTableDialog and showBillDialog guards, and their focus and text
	 * listeners, also need to reach the dialog they belong to.
	 */
	private AlertDialog mTableDialog;
	private AlertDialog mBillDialog;
	private AlertDialog mTsDialog;
	private AlertDialog mStatusDialog;
	/**
	 * Read once in onCreate from system options that must equal "1". Table numbering chooses the
	 * table dialog and table caption, with bills used otherwise. Auto bill numbering locks the
	 * bill row and lets Create run without a number. Decimal entry widens the quantity column and
	 * enables the decimal dialog.
	 */
	private boolean mTableNumberSystem;
	private boolean mAutoBillNumber;
	private boolean mDecimalQuantityEntry;
	/**
	 * Set menu currently offered in the pickup course chain. onActivityResult passes it to
	 * getNextSetMenu so that the next offer starts after it.
	 */
	private EjfPlu mSetMenu;
	/**
	 * Element last auto-scrolled to. Comparing it with Track.getLastRegEjf lets redrawListView
	 * scroll only when that element changes.
	 */
	private Ejf mTargetEjf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_tab);

		// デモモードかどうかを調べる
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Cached in the static field each time the screen is created, so isEnabledOperation sees
		// the same value as this instance.
		isDemoMode = pref.getBoolean("demo_mode", false);

		Program prog = Program.getInstance();
		mTableNumberSystem = "1".equals(prog.getSystemOption().get("track_system"));
		mAutoBillNumber = "1".equals(prog.getSystemOption().get("auto_bill_num"));
		mDecimalQuantityEntry = "1".equals(prog.getSystemOption().get("decimal_qty_entry"));

		// ExpandableListView を初期化する
		mAdapter = new TrackExpandableListAdapter();
		mListView = (ExpandableListView)findViewById(R.id.ejf_list);
		mListView.setAdapter(mAdapter);
		// No group indicator is drawn. Folding is shown instead by the "+" title prefix, and each
		// row's status area toggles it in getView.
		mListView.setGroupIndicator(null);
		// Child clicks are consumed by returning true. Returning false for group clicks leaves the
		// list's default handling in place. Item actions come from the click listeners that
		// getView sets on each row.
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				return true;
			}
		});
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				return false;
			}
		});
	}

	/**
	 * 指定された EJF とその子要素を ArrayList にセットします。
	 * @param   list
	 *    EJF 要素を追加する ArrayList を指定します。
	 * @param   ejf
	 *    追加する EJF 要素を指定します。
	 */
	private void makeEjfList(List<Ejf> list, Ejf ejf) {
		// 滞留済みまたは削除されていない EJF 要素を対象にする
		if (ejf.isStored() || !ejf.isDeleted()) {
			// 引数で指定された EJF 要素を追加する
			list.add(ejf);

			// 子要素がある場合はその子要素もセットする
			List<Ejf> cl = ejf.getChildList();
			// Children are visited only when their parent was kept, so a deleted unstored parent
			// hides its whole subtree. The output order is parent first, then its descendants,
			// which the adapter's group and child lookup depends on.
			if (cl != null) {
				for (Ejf child : cl)
					makeEjfList(list, child);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The table and track-selection dialogs are closed and their fields cleared. Because
		// showTableDialog only skips when a dialog is already showing, the next redraw with an
		// empty header builds a fresh one.
		super.onSaveInstanceState(outState);

		// 開いているダイアログを閉じる
		if (mTableDialog != null && mTableDialog.isShowing()) {
			mTableDialog.dismiss();
			mTableDialog = null;
		}
		if (mTsDialog != null && mTsDialog.isShowing()) {
			mTsDialog.dismiss();
			mTsDialog = null;
		}
	}

	@Override
	protected void onResume() {
		LogUtil.d(this, "onResume");
		super.onResume();

		// 状態表示のキャプションを初期化する
		setStatusCaption();
		// Redraw receives the printer result, and both of its outcomes end in execGesture. The
		// list refresh and any pending gesture therefore wait until the printer check has
		// finished.
		Redraw r = new Redraw();

		// モバイルプリンタの接続を確認する
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A printer is set up only when none is registered yet and the printer_specify preference
		// is on. In every other case the check counts as successful at once.
		if (PrintManage.getMobilePrinter() == null &&
				pref.getBoolean("printer_specify", false)) {
			String s = pref.getString("mobile_printer", "");
			// For CMP-20 and CMP-30 the bonded device is looked up under the name "Mobile
			// Printer"; for AB-320M and AB-330M it is looked up under the model name itself. Any
			// other value skips the connection and reports success.
			switch (s) {
			case "CMP-20":
			case "CMP-30":
				PrintManage.setMobilePrinter(new CitizenMobilePrinter(s));
				s = "Mobile Printer";
				break;
			case "AB-320M":
			case "AB-330M":
				PrintManage.setMobilePrinter(new CitizenMobilePrinter(s));
				break;
			default:
				r.onResult(true);
				return;
			}

			// The first bonded device with a matching name gets an asynchronous connect with r as
			// its callback, so the result arrives later. When no device matches, the failure path
			// runs, which shows the connection alert before execGesture.
			Set<BluetoothDevice> bd = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			for (BluetoothDevice d : bd) {
				if (s.equals(d.getName())) {
					PrintManage.getMobilePrinter().connect(this, d.getAddress(), r);
					return;
				}
			}
			r.onResult(false);
		} else
			r.onResult(true);
	}

	/**
	 * 連続したワンタッチのジェスチャーを処理します。
	 * 本メソッドはプリンタの接続チェックの完了時に呼び出されます。
	 */
	private void execGesture() {
		// The redraw comes first so that the gesture handlers work on the current list and header.
		// The gesture is then reset to 0 so it runs only once; ids other than the five handled
		// here are simply cleared.
		redrawListView(false);
		switch (gesture) {
		case R.id.store:
			trackStore();
			break;
		case R.id.close:
			trackClose();
			break;
		case R.id.subtotalbill:
			trackSubtotalBill();
			break;
		case R.id.split:
			trackSplit();
			break;
		case R.id.discard:
			trackDiscard();
			break;
		}

		gesture = 0;
	}

	@Override
	protected void onDestroy() {
		LogUtil.d(this, "onDestroy");
		// Releasing the shared printer makes the next onResume, in a new instance, register and
		// connect one again.
		super.onDestroy();

		// モバイルプリンタを解放する
		PrintManage.setMobilePrinter(null);
	}

	/**
	 * 明細の新しい折りたたみ状態を返します。
	 */
	private boolean changeFold(boolean fold) {
		// 明細の折りたたみ状態をカウントする
		int expanded = 0;
		// Only stored groups are counted, and the loop stops once both states have been seen.
		// Example: three stored groups that are all expanded give true; all collapsed give false;
		// a mix keeps the default, the inverse of fold, so true becomes false.
		int collapsed = 0;
		boolean newFold = !fold;
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			Ejf ejf = (Ejf)mAdapter.getGroup(i);
			if (ejf.isStored()) {
				if (mListView.isGroupExpanded(i))
					expanded++;
				else
					collapsed++;
				if (expanded > 0 && collapsed > 0)
					break;
			}
		}

		// 明細の状態に応じて新しい展開状態を決定する
		if (expanded > 0 && collapsed == 0)
			newFold = true;
		else if (collapsed > 0 && expanded == 0)
			newFold = false;

		// 明細の折りたたみ状態が混在している場合は引数で指定された状態を反転し、
		// すべて展開されている場合は折りたたみ、すべて折りたたまれている場合は展開する
		return newFold;
	}

	/**
	 * With fold true, stored groups collapse and unstored ones are expanded. With fold false every
	 * group is expanded, so unstored entries are expanded in both cases.
	 */
	private void initGroupStatus(boolean fold) {
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			if (fold && ((Ejf)mAdapter.getGroup(i)).isStored())
				mListView.collapseGroup(i);
			else
				mListView.expandGroup(i);
		}
	}

	/**
	 * ListView の表示を更新します。
	 * @param   init
	 *    表示の初期化を行う場合は true を、そうでない場合は false を指定します。
	 */
	private void redrawListView(boolean init) {
		// Runs in one of two modes. When sChangeFold was set elsewhere, only the fold state is
		// toggled and the list jumps to the top without being rebuilt. Otherwise mEjfList is
		// rebuilt from the track. Both modes then update the status button and may auto-scroll.
		Track track = Track.getInstance();

		if (sChangeFold) {
			sFold = changeFold(sFold);
			initGroupStatus(sFold);
			mAdapter.notifyDataSetChanged();
			mListView.setSelectionFromTop(0, 0);
			sChangeFold = false;
		} else {
			// 注文明細を更新する
			List<Ejf> ejfList = track.getEjfList();
			mEjfList.clear();
			// Unstored top-level elements are expanded by their index in the track's list. Stored
			// ones keep their current state unless init re-applies sFold, as trackPickup does
			// after loading a track.
			for (int i = 0; i < ejfList.size(); i++) {
				Ejf ejf = ejfList.get(i);
				makeEjfList(mEjfList, ejf);

				// 明細の状態を設定する
				if (!ejf.isStored())
					mListView.expandGroup(i);
			}
			if (init)
				initGroupStatus(sFold);
			mAdapter.notifyDataSetChanged();
		}

		// ステータス情報を更新する
		Button button = (Button)findViewById(R.id.track_status);
		TrackHeader th = track.getHeader();
		// An empty header, with table and bill both 0, hides the status button and opens the table
		// or bill dialog. Those dialogs skip opening when already showing, so repeated redraws do
		// not stack them. The caption is refreshed only when the button becomes visible again.
		if (th.getTable() == 0 && th.getBill() == 0) {
			if (button.getVisibility() == View.VISIBLE)
				button.setVisibility(View.INVISIBLE);
			if (mTableNumberSystem)
				showTableDialog();
			else
				showBillDialog();
		} else {
			if (button.getVisibility() != View.VISIBLE) {
				setStatusCaption();
				button.setVisibility(View.VISIBLE);
			}
		}

		// 自動スクロールを行う
		Ejf last = Track.getLastRegEjf();
		// Scrolling happens only when the last registered element has changed. Its flat index in
		// mEjfList is used, and the selection is posted 200 ms later so that it runs after the
		// list has handled the data change above.
		if (last != mTargetEjf) {
			mTargetEjf = last;
			if (last != null) {
				final int i = mEjfList.indexOf(last);
				if (i >= 0) {
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(i);
						}
					}, 200);
				}
			}
		}
	}

	/**
	 * 状態表示のキャプションを設定します。
	 */
	private void setStatusCaption() {
		// Location numbers are 1-based, with 0 meaning none, so location 2 reads entry 1 of the
		// list. Example: table 12 at location 2 shows the table label, two spaces, 12, " @ " and
		// that location's name. In bill mode, a bill of 0 or below shows five dashes.
		Button button = (Button)findViewById(R.id.track_status);

		TrackHeader th = Track.getInstance().getHeader();
		String s;
		if (mTableNumberSystem) {
			s = getString(R.string.table) + "  " + th.getTable();
			int l = th.getLocation();
			if (l > 0) {
				Location location = Program.getInstance().getLocationList().get(l - 1);
				s += " @ " + location.getName();
			}
		} else {
			int bill = th.getBill();
			if (bill > 0)
				s = getString(R.string.bill) + "  " + bill;
			else
				s = getString(R.string.bill) + "  -----";
		}
		button.setText(s);
	}

	/**
	 * Builds one row per header field, each a map of title and comment for simple_list_item_2; the
	 * bill row exists only in bill mode. Rows are identified later by comparing their title with
	 * the localized label, so these labels must all differ.
	 */
	public void statusOnClick(View view) {
		final Program prog = Program.getInstance();
		final Track track = Track.getInstance();
		TrackHeader th = track.getHeader();

		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		Map<String, String> data;

		// アイテムを作成する（テーブルモードか伝票モードにより表示内容が切り替わる）
		if (!mTableNumberSystem) {
			data = new HashMap<String, String>();
			data.put("title", getString(R.string.bill));
			int bill = th.getBill();
			if (bill > 0)
				data.put("comment", "  " + bill);
			else
				data.put("comment", "  -----");
			dataList.add(data);
		}

		data = new HashMap<String, String>();
		data.put("title", getString(R.string.table));
		int table = th.getTable();
		if (table > 0)
			data.put("comment", "  " + table);
		else
			data.put("comment", "  -----");
		dataList.add(data);

		data = new HashMap<String, String>();
		data.put("title", getString(R.string.location));
		String s = "-----";
		int location = th.getLocation();
		if (location > 0)
			s = prog.getLocationList().get(location - 1).getName();
		data.put("comment", "  " + s);
		dataList.add(data);

		data = new HashMap<String, String>();
		data.put("title", getString(R.string.person));
		int person = th.getPerson();
		if (person > 0)
			data.put("comment", "  " + person);
		else
			data.put("comment", "  -----");
		dataList.add(data);

		data = new HashMap<String, String>();
		data.put("title", getString(R.string.name));
		String name = th.getName();
		if (name.length() == 0)
			data.put("comment", "  -----");
		else
			data.put("comment", "  " + name);
		dataList.add(data);

		// リストアダプタを作成する
		SimpleAdapter adapter = new SimpleAdapter(this, dataList,
				android.R.layout.simple_list_item_2, new String[] {"title", "comment"},
				new int[] {android.R.id.text1, android.R.id.text2}) {
			// A disabled row cannot be tapped. The table row follows the clerk's table-change
			// permission, with clerk numbers indexing the clerk list from 1. The bill row is
			// locked when bills are numbered automatically, and all other rows stay enabled.
			@Override
			public boolean isEnabled(int position) {
				boolean enabled = true;
				String title = dataList.get(position).get("title");
				if (title.equals(getString(R.string.table))) {
					Clerk clerk = prog.getClerkList().get(track.getClerk() - 1);
					enabled = clerk.getSecurity().canTableChange(); 
				} else if (title.equals(getString(R.string.bill)))
					enabled = !mAutoBillNumber;
				return enabled;
			}
		};

		// ListView を作成する
		ListView lv = new ListView(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The status list closes before the chosen editor opens. Each editor starts from the
			// header value read at tap time, not the value from when the list was built.
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// ダイアログを閉じる
				mStatusDialog.dismiss();

				// 選択されたアイテムに応じてダイアログを開く
				TrackHeader th = track.getHeader();
				String title = dataList.get(pos).get("title");
				if (title.equals(getString(R.string.table)))
					tableDialog(th.getTable());
				else if (title.equals(getString(R.string.bill)))
					billDialog(th.getBill());
				else if (title.equals(getString(R.string.location)))
					locationDialog(th.getLocation());
				else if (title.equals(getString(R.string.person)))
					personDialog(th.getPerson());
				else if (title.equals(getString(R.string.name)))
					nameDialog(th.getName());
			}
		});
		lv.setCacheColorHint(Color.TRANSPARENT);

		// アラートダイアログを表示する
		mStatusDialog = new AlertDialog.Builder(this)
				.setView(lv)
				.create();
		mStatusDialog.show();
	}

	/**
	 * 指定されたデフォルト値で人数変更ダイアログを開きます。
	 * @param   current
	 *    デフォルトとする人数を指定します。
	 * @param   isModal
	 *    キャンセルできないダイアログにする場合は true を指定します。
	 * @see     TrackHeader#getPerson()
	 * @see     TrackHeader#setPerson(int)
	 */
	private void personDialog(final int current, final boolean isModal) {
		// ダイアログを作成して表示する
		View view = LayoutInflater.from(this)
				.inflate(R.layout.quantity_dialog, null);
		// The picker range starts at 1 when a person count is compulsory, otherwise at 0, and ends
		// at 99. A value below that minimum reopens the dialog with the original default instead
		// of being stored.
		final ItemPicker itemPicker = (ItemPicker)view.findViewById(R.id.item_picker);
		final int minPerson = isPersonCompulsory() ? 1 : 0;
		itemPicker.setRange(minPerson, 99);
		itemPicker.setCurrent(current);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.person)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TrackHeader th = Track.getInstance().getHeader();
						int n = itemPicker.getCurrent();

						// 人数が適切でない場合は人数変更ダイアログを再度表示する
						if (n < minPerson)
							personDialog(current, isModal);
						else
							th.setPerson(n);
					}
				});

		// Modal mode, used after pickup, has no cancel button and cannot be cancelled, so only OK
		// closes it.
		if (isModal)  // モーダルダイアログの場合はタッチアウトしないようにする
			builder.setCancelable(false);
		else  // 通常のダイアログの場合はキャンセルボタンを表示する
			builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		EditText et = itemPicker.getEditText();
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.setSelectAllOnFocus(true);
		// Once the picker's text field gains focus, the soft keyboard is forced visible so the
		// count can be typed straight away. The window is null-checked before use.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
					return;
				Window w = dialog.getWindow();
				if (w != null)
					w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.show();
	}

	/**
	 * Non-modal shortcut used by store, close and split when a compulsory person count is still 0;
	 * they open it at 1.
	 */
	private void personDialog(final int current) {
		personDialog(current, false);
	}

	/**
	 * 指定されたデフォルト値でテーブル変更ダイアログを開きます。
	 * @param   current
	 *    デフォルトとするテーブル番号を指定します。
	 * @see     TrackHeader#getTable()
	 * @see     TrackHeader#setTable(int)
	 */
	private void tableDialog(final int current) {
		// ダイアログを作成して表示する
		final EditText et = new EditText(this);
		// The field takes at most four digits, so the parsed value fits an int. An empty or 0
		// entry reopens the dialog and an unchanged number does nothing. A new number is written
		// to the header before the TABLECHANGE request, which is sent with that header.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.table)
				.setView(et)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// テーブル番号を取得する
						String s = et.getText().toString();
						int table = 0;
						if (s.length() > 0)
							table = Integer.parseInt(s);

						// テーブル番号が指定されていない場合はダイアログを再度表示する
						if (table == 0)
							tableDialog(current);
						// テーブル番号がダイアログを開く際のテーブル番号と異なる場合はテーブル変更処理をする
						else if (table != current) {
							// ヘッダを変更する
							final TrackHeader th = Track.getInstance().getHeader();
							th.setTable(table);

							// サーバ側のテーブルを変更する
							TrackRequest ts = new TrackRequest(TrackTabActivity.this, TrackRequest.Request.TABLECHANGE);
							ts.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
								@Override
								public void onComplete(String response) {
									// The header change is optimistic. A null or unparsable reply
									// puts the original table back; a good reply supplies the
									// location and refreshes the caption.
									if (response == null)
										th.setTable(current);
									else {
										// サーバからの応答を解析しステータス情報を更新する
										TrackHeader h = TrackRequest.parseTableChangeResponse(response);
										if (h == null)
											th.setTable(current);
										else {
											th.setLocation(h.getLocation());
											setStatusCaption();
										}
									}
								}
							});
							ts.execute(th);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		InputFilter[] filter = { new InputFilter.LengthFilter(4) };
		et.setFilters(filter);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The current number is prefilled and selected, so typing replaces it. A table of 0 shows
		// as "0" here, whereas billDialog leaves its field blank for 0.
		et.setText("" + current);
		et.selectAll();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
					return;
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.show();
	}

	/**
	 * 指定されたデフォルト値でお客様名変更ダイアログを開きます。
	 * @param   current
	 *    デフォルトとするお客様名を指定します。
	 * @see     TrackHeader#getName()
	 * @see     TrackHeader#setName(String)
	 */
	private void nameDialog(String current) {
		// ダイアログを作成して表示する
		final EditText et = new EditText(this);
		// Any text of up to 20 characters is stored on the header, including an empty one, which
		// statusOnClick then shows as dashes. No server request is sent.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.name)
				.setView(et)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// お客様名を取得する
						String s = et.getText().toString();

						// ヘッダを変更する
						TrackHeader th = Track.getInstance().getHeader();
						th.setName(s);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		InputFilter[] filter = { new InputFilter.LengthFilter(20) };
		et.setFilters(filter);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setText(current);
		et.selectAll();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
					return;
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.show();
	}

	/**
	 * 指定されたデフォルト値で伝票番号変更ダイアログを開きます。
	 * @param   current
	 *    デフォルトとする伝票番号を指定します。
	 * @see     TrackHeader#getBill()
	 * @see     TrackHeader#setBill(int)
	 */
	private void billDialog(final int current) {
		// ダイアログを作成して表示する
		final EditText et = new EditText(this);
		// The field takes at most eight digits, so the parsed value fits an int. The change test
		// comes first: an unchanged bill does nothing, including leaving the field empty when the
		// bill was 0. Only a changed entry that parses to 0 reopens the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.bill)
				.setView(et)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 伝票番号を取得する
						String s = et.getText().toString();
						int bill = 0;
						if (s.length() > 0)
							bill = Integer.parseInt(s);
						// 伝票番号がダイアログを開く際の伝票番号と異なる場合は伝票番号変更処理をする
						if (bill != current) {
							// 伝票番号が指定されていない場合はダイアログを再度表示する
							if (bill == 0)
								billDialog(current);
							// 伝票番号を変更する
							else {
								final TrackHeader th = Track.getInstance().getHeader();
								th.setBill(bill);

								// サーバ上での伝票を変更する
								TrackRequest ts = new TrackRequest(TrackTabActivity.this, TrackRequest.Request.BILLCHANGE);
								ts.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
									@Override
									public void onComplete(String response) {
										// Same rollback as the table change: a null or unparsable
										// reply restores the original bill, and a good reply
										// supplies the location.
										if (response == null)
											th.setBill(current);
										else {
											// サーバからの応答を解析しステータス情報を更新する
											TrackHeader h = TrackRequest.parseBillChangeResponse(response);
											if (h == null)
												th.setBill(current);
											else {
												th.setLocation(h.getLocation());
												setStatusCaption();
											}
										}
									}
								});
								ts.execute(th);
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		InputFilter[] filter = { new InputFilter.LengthFilter(8) };
		et.setFilters(filter);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		// A bill of 0 leaves the field empty instead of showing 0.
		if (current > 0)
			et.setText(Integer.toString(current));
		et.selectAll();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
					return;
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.show();
	}

	/**
	 * 指定されたデフォルト値でロケーション変更ダイアログを開きます。
	 * @param   current
	 *    デフォルトとするロケーション番号を指定します。
	 * @see     TrackHeader#getLocation()
	 * @see     TrackHeader#setLocation(int)
	 */
	private void locationDialog(final int current) {
		// Rows follow the program's location list, so a location number is its row index plus 1;
		// with current 0 no row is checked. Picking a row stores the number on the header and
		// refreshes the caption, without a server request.
		final List<Location> ll = Program.getInstance().getLocationList();
		String[] item = new String[ll.size()];
		for (int i = 0; i < ll.size(); i++)
			item[i] = ll.get(i).getName();

		final ListView lv = new ListView(this);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.location)
				.setView(lv)
				.setNegativeButton(R.string.cancel, null)
				.create();
		lv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, item));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (current > 0)
			lv.setItemChecked(current - 1, true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ダイアログを閉じる
				dialog.dismiss();

				TrackHeader th = Track.getInstance().getHeader();
				th.setLocation(position + 1);

				// ステータス表示を更新する
				setStatusCaption();
			}
		});
		lv.setCacheColorHint(Color.TRANSPARENT);
		dialog.show();
	}

	/**
	 * 指定された EJF に対する行先変更ダイアログを開きます。
	 * @param   ejf
	 *    行先変更要素を指定します。
	 * @see     EjfDestination
	 * @see     Track#getDestination()
	 */
	private void destinationDialog(final EjfDestination ejf) {
		// Only enabled destinations are offered, and nothing opens when there are none. Row
		// positions index this filtered list rather than the full one, so the chosen Destination
		// is taken from nl.
		final List<Destination> dl = Program.getInstance().getDestinationList();
		final List<Destination> nl = new ArrayList<Destination>();
		for (Destination dest : dl) {
			if (dest.isEnabled())
				nl.add(dest);
		}
		if (nl.size() == 0)
			return;

		final ListView lv = new ListView(this);
		// The array goes to the adapter while still empty and is filled by the loop further down.
		// ArrayAdapter wraps the array it is given, so the names are in place when the dialog
		// shows.
		String[] item = new String[nl.size()];

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.destination)
				.setView(lv)
				.setNegativeButton(R.string.cancel, null)
				.create();

		lv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, item));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ダイアログを閉じる
				dialog.dismiss();

				// 行先を変更して表示を更新する
				ejf.setDestination(nl.get(position));
				redrawListView(false);
			}
		});
		lv.setCacheColorHint(Color.TRANSPARENT);

		// 現在の行先を取得して選択状態にする
		int current;
		// With no element, the track's destination number is preselected; otherwise the element's
		// is used. The row to check is matched by destination number.
		if (ejf == null)
			current = Track.getInstance().getDestination();
		else
			current = ejf.getDestination().getNumber();

		for (int i = 0; i < nl.size(); i++) {
			Destination d = nl.get(i);
			item[i] = d.getName();
			if (d.getNumber() == current)
				lv.setItemChecked(i, true);
		}
		dialog.show();
	}

	/**
	 * テーブル番号入力ダイアログを開きます。
	 */
	private void showTableDialog() {
		// 既にダイアログが開かれている場合は何もしない
		if (mTableDialog != null && mTableDialog.isShowing())
			return;

		// ダイアログを作成する
		final EditText tableText = new EditText(this);
		// Entry dialog shown while the header is empty. It takes up to four digits, cannot be
		// cancelled, and can only be left through its buttons, including sign off, which finishes
		// the activity.
		tableText.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filter = { new InputFilter.LengthFilter(4) };
		tableText.setFilters(filter);
		tableText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		tableText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					return;
				Window window = mTableDialog.getWindow();
				if (window != null)
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		// テーブル下に複数伝票を許可しているかどうか
		boolean multiBill = "1".equals(Program.getInstance().getSystemOption().get("multi_bill_per_table"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.table);
		builder.setCancelable(false);
		// With several bills per table, Create starts a new track for the entered number, and 0
		// reopens the dialog. Pickup lists existing tracks for it, with a blank field sending
		// table 0. In demo mode Pickup just reopens the dialog.
		if (multiBill) {
			// 新規作成ボタンと呼出ボタンを作成する
			builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String s = tableText.getText().toString();
					int table = 0;
					if (s.length() > 0)
						table = Integer.valueOf(s);
					if (table == 0)
						TrackTabActivity.this.showTableDialog();
					else {
						TrackHeader th = new TrackHeader(table);
						trackPickup(th);
					}
				}
			});
			builder.setNeutralButton(R.string.pickup, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (isDemoMode)
						TrackTabActivity.this.showTableDialog();
					else {
						String s = tableText.getText().toString();
						int i = 0;
						if (s.length() > 0)
							i = Integer.valueOf(s);

						final TrackHeader th = new TrackHeader(i);
						trackList(th, false);
					}
				}
			});
		} else {
			// テーブルボタンを作成する
			builder.setPositiveButton(R.string.table, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String s = tableText.getText().toString();
					int table = 0;
					if (s.length() > 0)
						table = Integer.valueOf(s);
					TrackHeader th = new TrackHeader(table);

					// With one bill per table, the single button looks the table up. Outside demo
					// mode, a nonzero table is listed with create set, so a table without tracks
					// is opened as new, while 0 is listed without creating. Demo mode picks up
					// directly.
					if (isDemoMode) {
						if (table == 0)
							TrackTabActivity.this.showTableDialog();
						else
							trackPickup(th);
					} else
						trackList(th, table != 0);
				}
			});
		}
		builder.setNegativeButton(R.string.signoff, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back and Search are consumed, so the dialog can only be left through a button.
				return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		// ダイアログを開く
		mTableDialog = builder.create();
		mTableDialog.setView(tableText, 10, 10, 10, 10);
		mTableDialog.show();

		// Sets PluTabActivity's static collapse flag each time an entry dialog is built.
		PluTabActivity.mCollapse = true;
	}

	/**
	 * 伝票番号入力ダイアログを開きます。
	 */
	private void showBillDialog() {
		// 既にダイアログが開かれている場合は何もしない
		if (mBillDialog != null && mBillDialog.isShowing())
			return;

		// ダイアログを作成する
		final EditText billText = new EditText(this);
		// Same shape as showTableDialog but for bill numbers of up to eight digits. It cannot be
		// cancelled, and Back and Search are swallowed.
		billText.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filter = { new InputFilter.LengthFilter(8) };
		billText.setFilters(filter);
		billText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		billText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					return;
				Window window = mBillDialog.getWindow();
				if (window != null)
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		billText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// With automatic numbering, Create is enabled only while the field is empty:
				// typing any digit disables it, leaving Pickup to look up an existing bill. The
				// watcher runs only on edits, so the button starts out enabled.
				if (mAutoBillNumber) {
					// 伝票番号の自動採番時は入力が空の場合のみ作成ボタンを有効にする
					Button newButton = mBillDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					newButton.setEnabled(editable.length() == 0);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bill);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String s = billText.getText().toString();
				int bill = 0;
				if (s.length() > 0)
					bill = Integer.valueOf(s);
				// Without automatic numbering, a missing, 0 or negative bill reopens the dialog.
				// With it, any value, including 0, is passed on in a header whose table is 0.
				if (bill <= 0 && !mAutoBillNumber)
					showBillDialog();
				else {
					TrackHeader th = new TrackHeader(0, bill);
					trackPickup(th);
				}
			}
		});
		builder.setNeutralButton(R.string.pickup, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isDemoMode)
					showBillDialog();
				else {
					String s = billText.getText().toString();
					int i = 0;
					if (s.length() > 0)
						i = Integer.valueOf(s);

					// A blank field lists with bill 0, and create is false. An empty result
					// therefore only redraws, which brings this dialog back because the header is
					// still empty.
					TrackHeader th = new TrackHeader(0, i);
					trackList(th, false);
				}
			}
		});
		builder.setNegativeButton(R.string.signoff, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		// ダイアログを開く
		mBillDialog = builder.create();
		mBillDialog.setView(billText, 10, 10, 10, 10);
		mBillDialog.show();

		PluTabActivity.mCollapse = true;
	}

	/**
	 * 伝票リストを要求し、結果に応じて伝票の選択または新規作成を行います。
	 * @param   th
	 *          検索条件となるテーブル番号・伝票番号を持つ TrackHeader を指定します。
	 * @param   create
	 *          該当する伝票がない場合に新規作成するときは true を指定します。
	 */
	private void trackList(final TrackHeader th, final boolean create) {
		// Sends a LIST request for th. A failed request, and an empty list without create, both
		// fall back to redrawListView, which reopens the entry dialog while the header is empty.
		// An empty list with create picks up a fresh header with the same numbers; any match goes
		// to trackSelect, even a single one.
		TrackRequest tr = new TrackRequest(this, TrackRequest.Request.LIST);
		tr.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
			@Override
			public void onComplete(String response) {
				if (response == null)
					redrawListView(false);
				else {
					List<TrackHeader> tl = TrackRequest.parseListResponse(response);
					if (tl.size() == 0) {
						if (create)
							trackPickup(new TrackHeader(th.getTable(), th.getBill()));
						else
							redrawListView(false);
					} else
						trackSelect(tl);
				}
			}
		});
		tr.execute(th);
	}

	/**
	 * 伝票リストを表示し、選択されたヘッダの伝票を呼び出します。
	 * @param   tl
	 *          表示するヘッダの情報を List として指定します。
	 */
	private void trackSelect(final List<TrackHeader> tl) {
		// Unlike the entry dialogs, this one can be cancelled with Back, and only Search is
		// swallowed. Cancelling redraws, so the entry dialog returns. The dialog is kept in
		// mTsDialog so that a state save can dismiss it.
		ListView lv = new ListView(this);
		mTsDialog = new AlertDialog.Builder(this)
				.setView(lv)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						redrawListView(false);
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				})
				.setCancelable(true)
				.create();
		lv.setDivider(new ColorDrawable(Color.GRAY));
		lv.setFadingEdgeLength(60);
		lv.setDividerHeight(2);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setAdapter(new TrackListAdapter(tl));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> items, View view, int position, long id) {
				// Busy tracks need confirmation before pickup, and No redraws back to the entry
				// dialog. TrackListAdapter enables busy rows only for the clerk who holds them, so
				// this is the path for that clerk's own busy tracks.
				mTsDialog.dismiss();

				TrackHeader th = tl.get(position);
				if (th.isBusy()) {
					AlertDialog dialog = new AlertDialog.Builder(TrackTabActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.recover)
							.setMessage(R.string.sure)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									trackPickup(th);
								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									redrawListView(false);
								}
							})
							.setCancelable(false)
							.create();
					dialog.show();
				} else
					trackPickup(th);
			}
		});
		mTsDialog.show();
	}

	/**
	 * 指定されたヘッダの伝票を呼び出します。
	 * @param   th
	 *    ヘッダの情報を含む TrackHeader を指定します。
	 */
	private void trackPickup(final TrackHeader th) {
		// Demo mode copies the header and empties the element list without a request. Otherwise
		// the header and list are replaced only when the reply parses. redrawListView(true) runs
		// in either case, re-applying the fold state, and reopens the entry dialog if the header
		// is still empty.
		if (isDemoMode) {
			// ヘッダを設定して画面をクリアする
			Track track = Track.getInstance();
			track.getHeader().copyFrom(th);
			track.setEjfList(null);
			redrawListView(true);
		} else {
			TrackRequest tr = new TrackRequest(this, TrackRequest.Request.PICKUP);
			tr.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
				@Override
				public void onComplete(String response) {
					Track track = Track.getInstance();

					// Pickup の応答でヘッダと EJF リストを更新する
					if (response != null) {
						List<Ejf> el = TrackRequest.parsePickupResponse(response, th);
						if (el != null) {
							track.getHeader().copyFrom(th);
							track.setEjfList(el);
						}
					}

					// 画面表示を更新する
					redrawListView(true);

					// 人数入力が強制の場合は人数を要求する
					if (isCompulsoryStart() && isPersonCompulsory() && getPerson() == 0)
						personDialog(1, true);
					// 呼出時にコースを提示する設定の場合は SetMenu 画面を呼び出す
					else {
						// After the redraw, a compulsory person count of 0 at start opens the
						// modal person dialog. Only when that does not happen does
						// course_offer_pickup begin offering set menus, starting from the head of
						// the track.
						String s = Program.getInstance().getSystemOption().get("course_offer_pickup");
						if ("1".equals(s)) {
							mSetMenu = getNextSetMenu(null);
							if (mSetMenu != null) {
								// The set menu becomes the track argument, and the intent carries
								// pickup true. onActivityResult continues the offer only when the
								// result data carries a true pickup extra.
								track.setArgument(mSetMenu);
								Intent intent = new Intent(TrackTabActivity.this, SetMenuActivity.class);
								intent.putExtra("pickup", true);
								startActivityForResult(intent, REQ_SETMENU);
							}
						}
					}
				}
			});
			tr.execute(th);
		}
	}

	/**
	 * 指定された EJF 要素の後に存在するセットメニューを取得します。<br>
	 * @param   ejf
	 *    検索開始位置となる EJF を指定します。
	 *    ejf に null を指定した場合は、伝票頭からセットメニューを検索します。
	 * @return  セットメニューが見つかった場合は、EJF_PLU 要素が返されます。
	 *          セットメニューが見つからない場合は null が返されます。
	 */
	private EjfPlu getNextSetMenu(Ejf ejf) {
		// indexOf returns -1 for null, or for an element not in the top-level list, so in those
		// cases the scan starts at index 0. Only top-level elements are checked, never their
		// children.
		List<Ejf> ejfList = Track.getInstance().getEjfList();
		for (int i = ejfList.indexOf(ejf) + 1; i < ejfList.size(); i++) {
			Ejf e = ejfList.get(i);
			if (e instanceof EjfPlu) {
				EjfPlu plu = (EjfPlu)e;
				if (plu.getPlu().isSetMenu())
					return plu;
			}
		}
		return null;
	}

	/**
	 * 指定された EJF 要素に対する操作メニューを表示します。
	 * @param   ejf
	 *    操作対象の EJF 要素を指定します。
	 */
	private void onItemClick(final Ejf ejf) {
		// The title depends on the element type: quantity and name for PLUs, a fixed label for
		// handwritten entries, the title for seats and destinations, and the subtitle for the
		// rest. When getItemList returns nothing, for example for a deleted element that cannot be
		// restored, no dialog opens.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// ダイアログのタイトルを設定する
		if (ejf instanceof EjfPlu) {
			EjfPlu ep = (EjfPlu)ejf;
			builder.setTitle(EjfPlu.getQuantityString(ep.getQuantity()) + " x " + ejf.getTitle(this));
		} else if (ejf instanceof EjfHandwrite)
			builder.setTitle(R.string.handwrite_instruction);
		else if (ejf instanceof EjfSeat || ejf instanceof EjfDestination)
			builder.setTitle(ejf.getTitle(this));
		else
			builder.setTitle(ejf.getSubtitle(this));

		// 実行可能なメニューを生成する
		final List<String> itemList = getItemList(ejf);

		// 実際のメニューをセットする
		if (itemList.size() != 0) {
			String[] array = itemList.toArray(new String[itemList.size()]);
			builder.setItems(array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Track track = Track.getInstance();
					Program prog = Program.getInstance();
					// The element is stored as the track argument before any branch runs,
					// whichever item was chosen.
					track.setArgument(ejf);

					final Context context = TrackTabActivity.this;
					// Items are matched by their localized label. If two actions had the same
					// text, the first matching branch would take both.
					String s = itemList.get(which);
					if (s.equals(getString(R.string.delete))) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.delete);
						builder.setMessage(R.string.sure);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ejf.delete();
								redrawListView(false);
							}
						});
						builder.setNegativeButton(R.string.no, null);
						builder.setCancelable(true);
						builder.create().show();
					} else if (s.equals(getString(R.string.revival))) {
						ejf.restore();
						redrawListView(false);
					} else if (s.equals(getString(R.string.condiment))) {
						Intent intent = new Intent(context, CondimentActivity.class);
						intent.putExtra("condiment", true);
						startActivity(intent);
					} else if (s.equals(getString(R.string.condiment_group))) {
						final Intent intent = new Intent(context, CondimentGroupActivity.class);
						// A PLU with its own condiment list goes straight to the group screen;
						// otherwise a group is picked first. Unnamed groups are skipped, and
						// cgIndex keeps their 1-based numbers: groups named A, empty and C offer A
						// and C and pass 1 or 3 as the group extra.
						if (((EjfPlu)ejf).getPlu().getCondimentList().size() == 0) {
							List<String> cgName = new ArrayList<String>();
							final List<Integer> cgIndex = new ArrayList<Integer>();
							List<CondimentGroup> cgl = prog.getCondimentGroupList();
							for (int i = 0; i < cgl.size(); i++) {
								CondimentGroup cg = cgl.get(i);
								if (cg.getName().length() > 0) {
									cgName.add(cg.getName());
									cgIndex.add(i + 1);
								}
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(TrackTabActivity.this);
							String[] array = cgName.toArray(new String[cgName.size()]);
							builder.setTitle(R.string.condiment_group);
							builder.setNegativeButton(R.string.cancel, null);
							builder.setCancelable(true);
							builder.setItems(array, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									intent.putExtra("group", cgIndex.get(i));
									startActivity(intent);
								}
							});
							builder.create().show();
						} else
							startActivity(intent);
					} else if (s.equals(getString(R.string.setmenu))) {
						Intent intent = new Intent(context, SetMenuActivity.class);
						startActivity(intent);
					} else if (s.equals(getString(R.string.cooking_instruction))) {
						Intent intent = new Intent(context, InstructionActivity.class);
						startActivity(intent);
					} else if (s.equals(getString(R.string.handwrite_instruction))) {
						Intent intent = new Intent(context, HandwriteActivity.class);
						startActivity(intent);
					} else if (s.equals(getString(R.string.category))) {
						categoryDialog((EjfPlu)ejf);
					} else if (s.equals(getString(R.string.complimentary))) {
						((EjfPlu)ejf).setComplimentary();
						redrawListView(false);
					} else if (s.equals(getString(R.string.substitute))) {
						if (ejf instanceof EjfInstruction) {
							Intent intent = new Intent(context, InstructionActivity.class);
							startActivity(intent);
						} else if (ejf instanceof EjfHandwrite) {
							Intent intent = new Intent(context, HandwriteActivity.class);
							startActivity(intent);
						} else if (ejf instanceof EjfDestination) {
							destinationDialog((EjfDestination)ejf);
						}
					} else if (s.equals(getString(R.string.repeat))) {
						// The copy from duplicate is appended to the end of the track's top-level
						// list; a null copy changes nothing.
						Ejf e = ejf.duplicate();
						if (e != null) {
							track.getEjfList().add(e);
							redrawListView(false);
						}
					} else if (s.equals(getString(R.string.unit_price))) {
						priceDialog((EjfPlu)ejf);
					}
					// Clearing the last registered element makes the next redraw set mTargetEjf to
					// null without scrolling, so the list stays where the user tapped.
					Track.setLastRegEjf(null);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	}

	/**
	 * A deleted element offers only revival, and only when the track reports it restorable.
	 * Otherwise the actions depend on the element's type and stored state. The clerk's security,
	 * indexed from 1, gates complimentary and the deletion of stored items.
	 */
	private List<String> getItemList(Ejf ejf) {
		// リストアイテムを作成する
		List<String> itemList = new ArrayList<String>();
		Program prog = Program.getInstance();
		Track track = Track.getInstance();

		if (ejf.isDeleted()) {
			if (track.isRestorable(ejf))
				itemList.add(getString(R.string.revival));
		} else {
			ClerkSecurity security = prog.getClerkList().get(track.getClerk() - 1).getSecurity();

			if (ejf instanceof EjfPlu) {
				EjfPlu ep = (EjfPlu)ejf;

				// セットメニューを表示する
				if (ep.getSetMenu() > 0)
					itemList.add(getString(R.string.setmenu));

				// 未滞留の商品に対する処理を追加する
				if (!ep.isStored()) {
					// 調理指示と手書き指示を追加する
					itemList.add(getString(R.string.cooking_instruction));
					itemList.add(getString(R.string.handwrite_instruction));

					// コンディメントでなくコンディメントグループが未設定の場合
					if (!ep.isCondiment() && ep.getCondimentGroup() == 0) {
						// Condiment group, condiment and category are offered together, and only
						// for a PLU that is not a condiment and has no condiment group yet.
						itemList.add(getString(R.string.condiment_group));
						itemList.add(getString(R.string.condiment));
						itemList.add(getString(R.string.category));
					}

					// 単価指定を追加する
					if (ep.getParent() == null) {
						// A manual unit price is offered only for top-level unstored PLUs, and
						// only when the manual_price option is "1".
						String s = prog.getSystemOption().get("manual_price");
						if ("1".equals(s))
							itemList.add(getString(R.string.unit_price));
					}
				}

				// コンプリメンタリを追加する
				if (!ep.isComplimentary() && security.canComplimentary())
					itemList.add(getString(R.string.complimentary));

				// 親要素がない場合は繰り返しを追加する
				if (ep.getParent() == null)
					itemList.add(getString(R.string.repeat));
			} else if (ejf instanceof EjfInstruction || ejf instanceof EjfHandwrite) {
				// 未滞留の場合は置換処理を許可する
				if (!ejf.isStored())
					itemList.add(getString(R.string.substitute));
			} else if (ejf instanceof EjfDestination && !ejf.isStored()) {
				// Unstored destination elements get delete here because the general delete below
				// excludes destinations. Stored destination elements get no actions at all.
				itemList.add(getString(R.string.substitute));
				itemList.add(getString(R.string.delete));
			}

			// 行先変更要素以外の場合は取消処理を許可する
			if (!(ejf instanceof EjfDestination) && (!ejf.isStored() || security.canPreviousCorrect()))
				itemList.add(getString(R.string.delete));
		}
		return itemList;
	}

	/**
	 * Clerks with halo override get a ceiling of 999999999, which fits an int; all other clerks
	 * are limited by the PLU's own maximum.
	 */
	private int getMaxPrice(Plu plu) {
		Program prog = Program.getInstance();
		Track track = Track.getInstance();
		ClerkSecurity security = prog.getClerkList().get(track.getClerk() - 1).getSecurity();
		return security.canHaloOverride() ? 999999999 : plu.getMaxPrice();
	}

	/**
	 * 明細の単価を指定します。
	 * @param   ep
	 *          単価を指定する PLU を EjfPlu として指定します。
	 */
	private void priceDialog(final EjfPlu ep) {
		// Reuses the quantity layout, hiding the picker and showing its price field. A negative
		// price leaves the field blank. On OK an empty field stores -1, and a price above
		// getMaxPrice reopens the dialog instead of being saved.
		View view = LayoutInflater.from(this).inflate(R.layout.quantity_dialog, null);
		final ItemPicker picker = (ItemPicker)view.findViewById(R.id.item_picker);
		final EditText et = (EditText)view.findViewById(R.id.price);
		picker.setVisibility(View.GONE);
		et.setVisibility(View.VISIBLE);
		if (ep.getPrice() >= 0) {
			et.setText(String.valueOf(ep.getPrice()));
			et.selectAll();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(EjfPlu.getQuantityString(ep.getQuantity()) + " x " + ep.getTitle(this));
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String s = et.getText().toString();
				int price = -1;
				if (s.length() > 0)
					price = Integer.valueOf(s);
				if (price > getMaxPrice(ep.getPlu()))
					priceDialog(ep);
				else {
					ep.setPrice(price);
					redrawListView(false);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);

		final AlertDialog dialog = builder.create();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					return;
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.show();
	}

	/**
	 * 明細のカテゴリを指定します。
	 * @param   ep
	 *          カテゴリを指定する PLU を EjfPlu として指定します。
	 */
	private void categoryDialog(final EjfPlu ep) {
		// Category numbers are 1-based: category 3 checks row 2, and tapping row 0 stores 1. The
		// choice is saved on the element without a redraw.
		Program prog = Program.getInstance();
		List<String> categoryList = prog.getCategoryList();
		String[] items = categoryList.toArray(new String[categoryList.size()]);

		ListView lv = new ListView(this);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(EjfPlu.getQuantityString(ep.getQuantity()) + " x " + ep.getTitle(this))
				.setView(lv)
				.setNegativeButton(R.string.cancel, null)
				.create();

		lv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, items));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(ep.getCategory() - 1, true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				ep.setCategory(position + 1);
			}
		});
		lv.setCacheColorHint(Color.TRANSPARENT);
		dialog.show();
	}

	/**
	 * オペレーション（ここでは「メニュー操作」）が実行可能かどうかを調べます。
	 * @param   id
	 *    R.id の値を指定します。
	 * @return  実行可能な場合は true を、そうでない場合は false を返します。
	 */
	public static boolean isEnabledOperation(int id) {
		// Ids without a case stay enabled, and clerk numbers index the clerk list from 1. Close,
		// subtotal bill, split and kitchen-printer recall are all disabled in demo mode;
		// destination is not.
		boolean en = true;
		Track track = Track.getInstance();
		Program prog = Program.getInstance();
		ClerkSecurity security = prog.getClerkList().get(track.getClerk() - 1).getSecurity();

		switch (id) {
			case R.id.destination:
				// A destination may always be added while none is set. Once one is set, a second
				// is blocked only when only_one_destination is "1".
				if (track.getDestination() > 0)
					en = !"1".equals(prog.getSystemOption().get("only_one_destination"));
				break;

			case R.id.close:
				en = security.canMediaClose() && !isDemoMode;
				break;

			case R.id.subtotalbill:
				TrackHeader th = track.getHeader();
				en = !track.isEmpty() && security.canSubtotalBill() && !isDemoMode;
				// When the header disables the subtotal bill, it becomes available again once the
				// track has been modified.
				if (en && th.isDisableSubtotalBill())
					en = track.isModified();
				break;

			case R.id.split:
				en = !track.isEmpty() && security.canSplitBill() && !isDemoMode;
				break;

			case R.id.kprecall:
				en = track.getKpRecallCategory() > 0 && !isDemoMode;
				break;
		}

		return en;
	}

	/**
	 * 人数の入力が強制されるかどうかを調べます。
	 * ユーザのセキュリティやシステムオプションも同時にチェックしています。
	 * @see     #getPerson() getPerson()
	 */
	private boolean isPersonCompulsory() {
		// Only clerks allowed to change the person count are forced to enter one.
		// person_compulsory applies to every track; otherwise person_compulsory_if_table applies
		// only when the header has a table number.
		Track track = Track.getInstance();
		Program prog = Program.getInstance();
		ClerkSecurity security = prog.getClerkList().get(track.getClerk() - 1).getSecurity();
		if (security.canPersonChange()) {
			if ("1".equals(prog.getSystemOption().get("person_compulsory")))
				return true;
			else if ("1".equals(prog.getSystemOption().get("person_compulsory_if_table")))
				return track.getHeader().getTable() != 0;
		}
		return false;
	}

	/**
	 * 伝票の「人数」を返します。
	 * @see     #isPersonCompulsory() 
	 */
	private int getPerson() {
		Track track = Track.getInstance();
		TrackHeader th = track.getHeader();
		return th.getPerson();
	}

	/**
	 * システムオプションにおける「開始時にコンパルジョンを適用するかどうか」を調べます。
	 */
	private boolean isCompulsoryStart() {
		return "1".equals(Program.getInstance().getSystemOption().get("compulsions_at_start"));
	}

	/**
	 * ストア時にバッファ印字を自動で行うかどうかを調べます。
	 * @return  自動で行う場合は true を、そうでない場合は false を返します。
	 */
	private boolean isAutoBufferPrint() {
		// Applies either unconditionally through the first option, or through the second when some
		// top-level PLU with isKpItem set is in a changed state. Deleted equal to stored holds
		// both for a new unstored item and for a stored item that has since been deleted.
		Program prog = Program.getInstance();

		if ("1".equals(prog.getSystemOption().get("auto_bp_at_store"))) {
			return true;
		} else if ("1".equals(prog.getSystemOption().get("auto_bp_at_store_if_kp"))) {
			List<Ejf> ejfList = Track.getInstance().getEjfList();
			for (Ejf ejf : ejfList) {
				if (ejf instanceof EjfPlu &&
						ejf.isDeleted() == ejf.isStored() &&
						((EjfPlu)ejf).getPlu().isKpItem())
					return true;
			}
		}

		return false;
	}

	/**
	 * 注文のストアを行います。<br>
	 * ストア電文を送信し、応答の印字データを印字します。
	 */
	private void trackStore() {
		// A compulsory person count of 0 opens the person dialog and nothing is stored. Otherwise
		// a printer is selected first, using the three-argument selectPrinter form when
		// isAutoBufferPrint holds, and STORE is sent only after a successful selection.
		if (isPersonCompulsory() && getPerson() == 0)
			personDialog(1);
		else {
			final Track track = Track.getInstance();
			if (isDemoMode) {
				track.clear();
				redrawListView(false);
			} else {
				// プリンタを選択してからストアする
				Printer.OnResultListener l = new Printer.OnResultListener() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							TrackRequest ts = new TrackRequest(TrackTabActivity.this,
									TrackRequest.Request.STORE);
							ts.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
								@Override
								public void onComplete(String response) {
									// The reply's print data is printed before the track is
									// cleared and redrawn. A null reply leaves the order on
									// screen.
									if (response != null) {
										String s = TrackRequest.parsePrintResponse(response);
										PrintManage.print(s);
										track.clear();
										redrawListView(false);
									}
								}
							});
							ts.execute(track.getHeader());
						}
					}
				};
				if (isAutoBufferPrint())
					PrintManage.selectPrinter(this, true, l);
				else
					PrintManage.selectPrinter(l);
			}
		}
	}

	/**
	 * 小計伝票を印字します。
	 */
	private void trackSubtotalBill() {
		// Printer selection always uses the three-argument form here. After the subtotal bill is
		// printed, the track is cleared locally just as after a store.
		PrintManage.selectPrinter(this, true, new Printer.OnResultListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					final Track track = Track.getInstance();
					TrackRequest ts = new TrackRequest(TrackTabActivity.this, TrackRequest.Request.SUBTOTALBILL);
					ts.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
						@Override
						public void onComplete(String response) {
							if (response != null) {
								String s = TrackRequest.parsePrintResponse(response);
								PrintManage.print(s);
								track.clear();
								redrawListView(false);
							}
						}
					});
					ts.execute(track.getHeader());
				}
			}
		});
	}

	/**
	 * 精算画面を開きます。
	 */
	private void trackClose() {
		// Same person check as store. The track is then stored and picked up again through
		// storePickup before the close screen opens.
		if (isPersonCompulsory() && getPerson() == 0)
			personDialog(1);
		else {
			Intent intent = new Intent(this, MediaCloseActivity.class);
			storePickup(intent, REQ_CLOSE);
		}
	}

	/**
	 * 伝票分割画面を開きます。
	 */
	private void trackSplit() {
		// Same as trackClose, but it opens the split screen under REQ_SPLIT.
		if (isPersonCompulsory() && getPerson() == 0)
			personDialog(1);
		else {
			Intent intent = new Intent(this, SplitActivity.class);
			storePickup(intent, REQ_SPLIT);
		}
	}

	/**
	 * ストア後に同じヘッダで再び Pickup 電文を送信して伝票を呼び出します。<br>
	 * @param   intent
	 *          Pickup の成功時に起動するアクティビティを指定します。<br>
	 *          ここでは精算処理、分割処理のいずれかの Intent を指定します。
	 * @param   requestCode
	 *          起動するアクティビティに渡すリクエストコードを指定します。
	 */
	private void storePickup(final Intent intent, final int requestCode) {
		// Chains two requests: STORE with the extra true argument, then PICKUP with the same
		// header object. The next screen starts only after both succeed and the pickup reply
		// parses into a list. A failed store does nothing, and a failed pickup only redraws.
		final Track track = Track.getInstance();
		TrackRequest tr = new TrackRequest(this, TrackRequest.Request.STORE, true);
		tr.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
			@Override
			public void onComplete(String response) {
				if (response != null) {
					final TrackHeader th = track.getHeader();

					TrackRequest tr = new TrackRequest(TrackTabActivity.this, TrackRequest.Request.PICKUP);
					tr.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
						@Override
						public void onComplete(String response) {
							if (response != null)
							{
								// Pickup の応答から Ejf リストを構成する
								List<Ejf> el = TrackRequest.parsePickupResponse(response, th);
								if (el != null) {
									track.getHeader().copyFrom(th);
									track.setEjfList(el);

									// 次処理を起動する
									startActivityForResult(intent, requestCode);
								}
							} else
								redrawListView(false);
						}
					});
					tr.execute(th);
				}
			}
		});
		tr.execute(track.getHeader());
	}

	/**
	 * 伝票の変更を破棄します。
	 */
	private void trackDiscard() {
		// Demo mode clears at once. Otherwise, after confirmation, the header's undo runs before
		// the DISCARD request, so the request is sent with the undone header. The track is cleared
		// only when a reply arrives.
		if (isDemoMode) {
			Track.getInstance().clear();
			redrawListView(false);
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.discard)
					.setMessage(R.string.confirm_discard)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Track track = Track.getInstance();
							track.getHeader().undo();

							final Context context = TrackTabActivity.this;
							TrackRequest ts = new TrackRequest(context, TrackRequest.Request.DISCARD);
							ts.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
								@Override
								public void onComplete(String response) {
									if (response != null) {
										Track.getInstance().clear();
										redrawListView(false);
									}
								}
							});
							ts.execute(track.getHeader());
						}
					})
					.setNegativeButton(R.string.no, null)
						.setCancelable(true)
						.show();
		} 
  }

	/**
	 * Every Back press is consumed. Only one whose event time is more than 3000 ms after its down
	 * time, meaning a key held for over three seconds, offers forced sign off, which clears the
	 * track and finishes the activity. All other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getEventTime() - event.getDownTime() > 3000) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.force_signoff)
						.setMessage(R.string.confirm_force_signoff)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Track.getInstance().clear();
										finish();
									}
								}
						)
						.setNegativeButton(R.string.no, null)
						.setCancelable(true)
						.show();
			}
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * 数量変更ダイアログを表示します。<br>
	 * 小数点数量の入力が有効で PLU が小数点数量を許可している場合は
	 * decimalQuantityDialog(EjfPlu, TextView) を呼び出します。
	 * @param   ep
	 *    数量を指定する PLU を EjfPlu として指定します。
	 *    数量が 0 にされた場合は対象 EjfPlu を削除します。
	 * @param   tvQty
	 *    数量を表示する TextView を指定します。
	 */
	private void quantityDialog(final EjfPlu ep, final TextView tvQty) {
		// Quantities are stored in thousandths, while the picker shows whole units, so 2500 opens
		// at 2. With children the picker cannot go below the current whole count; without them, 0
		// is allowed and deletes the element.
		if (mDecimalQuantityEntry && ep.getPlu().isDecimalQuantityPermitted())
			decimalQuantityDialog(ep, tvQty);
		else {
			View view = LayoutInflater.from(this).inflate(R.layout.quantity_dialog, null);
			final ItemPicker itemPicker = (ItemPicker)view.findViewById(R.id.item_picker);

			final int qty = ep.getQuantity() / 1000;
			itemPicker.setRange(ep.hasChild() ? qty : 0, 99);
			itemPicker.setCurrent(qty);

			new AlertDialog.Builder(this)
					.setTitle(ep.getTitle(this))
					.setView(view)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The picked value is compared with the stored thousandths. Picking 2
							// for 2500 gives 2000, a decrease, so the fraction is dropped. Picking
							// 3 gives 3000, an increase, which updates the row text and starts
							// attachAccessories. An equal value changes nothing.
							int qty = ep.getQuantity();
							int cur = itemPicker.getCurrent() * 1000;

							// #数量減少
							if (cur < qty) {
								// #注文取消
								if (cur == 0) {
									ep.delete();
									redrawListView(false);
								}
								// #内容修正
								else  {
									ep.setQuantity(cur);
									tvQty.setText(EjfPlu.getQuantityString(cur) + " x");
								}
							}
							// #追加注文
							else if (cur > qty) {
								ep.setQuantity(cur);

								Track.getInstance().setArgument(ep);
								tvQty.setText(EjfPlu.getQuantityString(cur) + " x");
								attachAccessories(ep);
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.setCancelable(true)
					.show();
		}
	}

	/**
	 * 数量変更ダイアログを表示します（小数点以下の値を登録する場合）。<br/>
	 * EditText を表示し、小数点以下の数量を入力させます。
	 * @param   ep
	 * 　   数量を指定する PLU を EjfPlu として指定します。
	 * @param   tvQty
	 *      数量を表示する TextView を指定します。
	 */
	private void decimalQuantityDialog(final EjfPlu ep, final TextView tvQty) {
		// Prefills the current quantity string and reads the typed decimal. For elements with
		// children, going below the current amount reopens the dialog. A value of 0 deletes the
		// element, and any other value is stored.
		final EditText et = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ep.getTitle(this));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				final int qty = ep.getQuantity();
				String s = et.getText().toString();
				if (s.length() == 0 || s.equals("."))
					decimalQuantityDialog(ep, tvQty);
				else {
					// The typed decimal is scaled to thousandths and rounded; "1.25" becomes 1250.
					// An empty field or a lone point reopens the dialog instead of being read as
					// zero.
					int cur = (int)Math.round(Double.valueOf(s) * 1000);
					if (cur < qty && ep.hasChild())
						decimalQuantityDialog(ep, tvQty);
					else if (cur == 0) {
						ep.delete();
						redrawListView(false);
					} else {
						ep.setQuantity(cur);
						tvQty.setText(EjfPlu.getQuantityString(cur) + " x");
						// Accessories are attached only when the whole-unit part grows: 1500 to
						// 2250 gives 2 - 1 = 1 and attaches, while 1500 to 1750 gives 0 and does
						// not.
						if ((cur / 1000) - (qty / 1000) > 0)  // 整数部分を比較する
							attachAccessories(ep);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		// The decimal flag adds the point key. setFilters replaces the field's filters with the
		// single DecimalDigitLimitFilter.
		et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		et.setText(EjfPlu.getQuantityString(ep.getQuantity()));
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new DecimalDigitLimitFilter(4,3);
		et.setFilters(filters);
		et.selectAll();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
					return;
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.setView(et, 10, 10, 10, 10);
		dialog.show();
	}

	/**
	 * アクセサリの追加データを入力します。
	 */
	private void attachAccessories(@NonNull EjfPlu ep) {
		// 個数が１個以上の場合のみ
		if (ep.getQuantity() >= 1000) {
			// 調理指示・コンディメント画面を開かない場合はリンク PLU とセットメニューを設定する
			if (!setInstructionGroup(ep)) {
				// Requires at least one whole unit, 1000 thousandths. The steps run in a fixed
				// order. The instruction screen comes first, and if it starts, the rest continues
				// in onActivityResult. Otherwise a condiment screen starts, whose result continues
				// the chain; failing that, link PLUs are added and the set menu follows.
				if (!setCondimentGroup(ep)) {
					addLinkPluGroup(ep);
					setSetMenu(ep);
				}
			}
		}
	}

	/**
	 * Starts the instruction screen only when the PLU has an instruction group and the element has
	 * no instruction yet. The element is stored as the track argument so that onActivityResult can
	 * resume with it. Returns whether a screen was started.
	 */
	private boolean setInstructionGroup(EjfPlu ep) {
		if (ep.getPlu().getInstructionGroup() > 0 && !ep.hasInstruction()) {
			Track track = Track.getInstance();
			track.setArgument(ep);
			Intent intent = new Intent(this, InstructionActivity.class);
			startActivityForResult(intent, REQ_INSTRUCTION);
			return true;
		} else
			return false;
	}

	/**
	 * Starts the condiment group screen whenever the PLU has condiments, with the same argument
	 * handoff; its result arrives under REQ_CONDIMENT.
	 */
	private boolean setCondimentGroup(EjfPlu ep) {
		if (ep.getPlu().getCondimentList().size() > 0) {
			Track track = Track.getInstance();
			track.setArgument(ep);
			Intent intent = new Intent(this, CondimentGroupActivity.class);
			startActivityForResult(intent, REQ_CONDIMENT);
			return true;
		} else
			return false;
	}

	/**
	 * Last step of the chain. Unlike the pickup course offer, this intent carries no pickup extra.
	 */
	private boolean setSetMenu(EjfPlu ep) {
		if (ep.getPlu().getSetMenu() > 0) {
			Track track = Track.getInstance();
			track.setArgument(ep);
			Intent intent = new Intent(this, SetMenuActivity.class);
			startActivityForResult(intent, REQ_SETMENU);
			return true;
		} else
			return false;
	}

	/**
	 * Link groups are numbered from 1, and 0 means none. Earlier link children are deleted first,
	 * so raising a quantity replaces them instead of adding a second set. Each link PLU gets the
	 * whole-unit quantity, so 2750 becomes 2000, and codes the program cannot resolve are skipped.
	 */
	private boolean addLinkPluGroup(@NonNull EjfPlu ep) {
		int group = ep.getPlu().getLinkPluGroup();
		int quantity = ep.getQuantity();
		if (group != 0 && quantity >= 1000) {
			// 既に子要素が存在する場合は削除する（個数変更対策）
			if (ep.getChildList() != null) {
				for (Ejf ejf : ep.getChildList()) {
					if (ejf instanceof EjfPlu) {
						EjfPlu e = (EjfPlu)ejf;
						if (e.getLinkPluGroup() > 0)
							e.delete();
					}
				}
			}
			quantity -= quantity % 1000;  // 個数は小数点以下を切り捨てる
			Program prog = Program.getInstance();
			List<String> codeList =
				prog.getLinkPluGroupList().get(group - 1).getPluCodeList();
			for (String code : codeList) {
				Plu plu = prog.getPlu(code);
				if (plu != null) {
					EjfPlu e = new EjfPlu(plu, quantity);
					e.setLinkPluGroup(group);
					ep.addChild(e);
				}
			}
			// invalidateViews redraws the visible rows without rebuilding mEjfList, so the new
			// children appear only once redrawListView rebuilds it.
			Track.setLastRegEjf(null);
			mListView.invalidateViews();
			return true;
		} else
			return false;
	}

	/**
	 * Continues the chains started with startActivityForResult; resultCode is not checked.
	 * REQ_SETMENU advances the pickup course offer past mSetMenu. REQ_INSTRUCTION resumes with
	 * condiments, and REQ_CONDIMENT with link PLUs and the set menu.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Track track = Track.getInstance();
		// Only the instruction and condiment results use the argument, which is then the EjfPlu
		// they were started for. Any other argument gives null here.
		EjfPlu ep = track.getArgument() instanceof EjfPlu ? (EjfPlu)track.getArgument() : null;

		switch (requestCode) {
		case REQ_SETMENU:
			// Only results with a true pickup extra continue the course offer, and the chain ends
			// once getNextSetMenu finds no further set menu.
			if (data.getBooleanExtra("pickup", false)) {
				mSetMenu = getNextSetMenu(mSetMenu);
				if (mSetMenu != null) {
					track.setArgument(mSetMenu);
					Intent intent = new Intent(this, SetMenuActivity.class);
					intent.putExtra("pickup", true);
					startActivityForResult(intent, REQ_SETMENU);
				}
			}
			break;

		case REQ_INSTRUCTION:
			// Resumes after the instruction screen: condiments come next, or link PLUs and the set
			// menu when no condiment screen started. ep is the argument that was set before the
			// screen began.
			if (!setCondimentGroup(ep)) {
				addLinkPluGroup(ep);
				setSetMenu(ep);
			}
			break;

		case REQ_CONDIMENT:
			addLinkPluGroup(ep);
			setSetMenu(ep);
			break;
		}
	}

	/** -- inner class ---------------------------------------------------- **/

	private class TrackExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * Maps the flat mEjfList onto groups and children. Depth-0 entries are groups, and the
		 * deeper entries after one, up to the next depth-0 entry, are its children. Example: A(0),
		 * B(1), C(2), D(0) gives group 0 = A with children B and C, and group 1 = D with none.
		 * Every lookup rescans the list.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Ejf ejf = (Ejf)getGroup(groupPosition);
			if (ejf == null)
				return null;
			int n = 0;
			// indexOf finds the group via equals, so the scan starts right after it and stops at
			// the next top-level entry. A child position beyond the last child yields null.
			for (int i = mEjfList.indexOf(ejf) + 1; i < mEjfList.size(); i++) {
				if (mEjfList.get(i).getDepth() > 0) {
					if (n == childPosition)
						return mEjfList.get(i);
					else
						n++;
				} else
					break;
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and hasStableIds is false, because the list is rebuilt on
			// every redraw.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			Ejf ejf = (Ejf)getChild(groupPosition, childPosition);
			return getView(ejf, true, convertView, parent);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Ejf ejf = (Ejf)getGroup(groupPosition);
			if (ejf == null)
				return 0;
			int n = 0;
			for (int i = mEjfList.indexOf(ejf) + 1; i < mEjfList.size(); i++) {
				if (mEjfList.get(i).getDepth() != 0)
					n++;
				else
					break;
			}
			return n;
		}

		@Override
		public Object getGroup(int groupPosition) {
			int n = 0;
			for (Ejf ejf : mEjfList) {
				if (ejf.getDepth() == 0) {
					if (n == groupPosition)
						return ejf;
					else
						n++;
				}
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			int n = 0;
			for (Ejf ejf : mEjfList) {
				if (ejf.getDepth() == 0)
					n++;
			}
			return n;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			Ejf ejf = (Ejf)getGroup(groupPosition);
			return getView(ejf, isExpanded, convertView, parent);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; clicks are handled by the listeners that getView sets
			// on each row.
			return false;
		}

		/**
		 * Shared by group and child rows. A newly inflated row gets its quantity column width
		 * once: 75 dp with a 16 dp font for decimal entry, 40 dp otherwise. A recycled row keeps
		 * that width. Every color, text and listener below is reset because rows are reused for
		 * other elements.
		 */
		private View getView(final Ejf ejf, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView tvQty;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(TrackTabActivity.this);
				convertView = inflater.inflate(R.layout.ejf_row, null);

				// 表示エリアを拡大する
				tvQty = (TextView)convertView.findViewById(R.id.quantity);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				if (mDecimalQuantityEntry) {
					tvQty.setWidth((int)(75 * metrics.density));
					tvQty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				} else {
					tvQty.setWidth((int)(40 * metrics.density));
				}
			} else
				tvQty = (TextView)convertView.findViewById(R.id.quantity);

			Resources res = getResources();
			int titleColor = res.getColor(R.color.white);
			int subtitleColor = res.getColor(R.color.gray);
			int qtyColor = res.getColor(R.color.gray);
			// The "+" prefix and cyan title mark a collapsed stored element with children. Child
			// rows are rendered with isExpanded true, so they never get the mark.
			String prefix = "";

			// グループが折りたたまれ子アイテムがある場合は「＋」をつける
			if (!isExpanded && ejf.isStored() && ejf.getChildList() != null) {
				titleColor = res.getColor(R.color.cyan);
				prefix = "+";
			}

			// Deleted elements are grayed out completely, overriding the cyan title.
			if (ejf.isDeleted())
				titleColor = subtitleColor = qtyColor = res.getColor(R.color.dkgray);

			TextView tv = (TextView)convertView.findViewById(R.id.title);
			tv.setTextColor(titleColor);
			tv.setText(prefix + ejf.getTitle(getApplicationContext()));

			tv = (TextView)convertView.findViewById(R.id.subtitle);
			tv.setTextColor(subtitleColor);
			tv.setText(ejf.getSubtitle(getApplicationContext()));

			tv = (TextView)convertView.findViewById(R.id.price);
			tv.setText(null);
			if (ejf instanceof EjfPlu) {
				EjfPlu ep = (EjfPlu)ejf;
				if (ep.isComplimentary())
					tv.setText(R.string.offer);
				else {
					// Complimentary items show the offer label. Otherwise only a positive price is
					// shown, formatted by the first media; 0 or a negative price leaves the column
					// empty.
					int price = ep.getPrice();
					if (price > 0) {
						Media media = Program.getInstance().getMediaList().get(0);
						tv.setText(media.getFormattedCurrency(price));
					}
				}
			}

			// 数量表示と編集可能色表示を追加
			tvQty = (TextView)convertView.findViewById(R.id.quantity);
			tvQty.setTextColor(qtyColor);
			tvQty.setText(null);
			tvQty.setOnClickListener(null);
			tvQty.setBackgroundResource(R.drawable.list_selector_tr);
			if (ejf instanceof EjfPlu)
			{
				final EjfPlu ep = (EjfPlu)ejf;
				tvQty.setText(EjfPlu.getQuantityString(ep.getQuantity()) + " x");
				// Only top-level unstored PLUs get a cyan, tappable quantity. It opens
				// quantityDialog with this view so the dialog can rewrite the text in place.
				if (ep.getParent() == null && !ep.isStored()) {
					tvQty.setTextColor(res.getColor(R.color.cyan));
					tvQty.setBackgroundResource(R.drawable.list_selector);
					tvQty.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							quantityDialog(ep, (TextView)view);
						}
					});
				}
			}

			tv = (TextView)convertView.findViewById(R.id.depth);
			String s = "";
			// Each depth level indents the row by two spaces.
			for (int i = 0; i < ejf.getDepth(); i++)
				s += "  ";
			tv.setText(s);

			ImageView bmp = (ImageView)convertView.findViewById(R.id.bitmap);
			// Rows for other element types clear the image, so a recycled row does not keep a
			// handwritten bitmap.
			if (ejf instanceof EjfHandwrite) {
				bmp.setImageBitmap(((EjfHandwrite)ejf).getBitmap());
				bmp.setVisibility(View.VISIBLE);
			} else {
				bmp.setVisibility(View.INVISIBLE);
				bmp.setImageDrawable(null);  // 画像をクリアする
			}

			RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.status);
			rl.setBackgroundResource(R.drawable.list_selector_tr);
			rl.setOnClickListener(null);

			// ステータス表示をする
			ImageView iv = (ImageView)convertView.findViewById(R.id.status_image);
			// Stored elements show a status icon: delete when deleted, recall when isSentKpRecall
			// is set, and check otherwise. Unstored elements show no icon.
			if (ejf.isStored()) {
				iv.setVisibility(View.VISIBLE);
				int icon = R.drawable.check;
				if (ejf.isDeleted())
					icon = R.drawable.delete;
				else if (ejf instanceof EjfPlu && ((EjfPlu)ejf).isSentKpRecall())
					icon = R.drawable.recall;
				iv.setImageResource(icon);

				// グループの折り畳み・展開処理を追加する
				if (ejf.getParent() == null && ejf.getChildList() != null) {
					// Top-level stored elements with children get a tappable status area that
					// toggles their group. The group is found by scanning for this exact element.
					rl.setBackgroundResource(R.drawable.list_selector);
					rl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							for (int i = 0; i < mAdapter.getGroupCount(); i++) {
								if (ejf == mAdapter.getGroup(i)) {
									if (mListView.isGroupExpanded(i))
										mListView.collapseGroup(i);
									else
										mListView.expandGroup(i);
									break;
								}
							}
						}
					});
				}
			} else
				iv.setVisibility(View.INVISIBLE);

			RelativeLayout trackItem = (RelativeLayout)convertView.findViewById(R.id.trackItem);
			// Tapping the body of any row opens the action menu for its element.
			trackItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(ejf);
				}
			});
			return convertView;
		}
	}

	/**
	 * Rows for the track selection dialog. Each row has a label column and a value column built in
	 * the same line order, so the two must always change together.
	 */
	private class TrackListAdapter extends BaseAdapter {
		private List<TrackHeader> mTrackList;

		public TrackListAdapter(List<TrackHeader> trackList) {
			mTrackList = trackList;
		}

		@Override
		public int getCount() {
			return mTrackList.size();
		}

		@Override
		public TrackHeader getItem(int position) {
			return mTrackList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Busy tracks can be tapped only by the clerk who holds them. Every busy row is drawn in
		 * red.
		 */
		public boolean isEnabled(int position) {
			Track track = Track.getInstance();
			TrackHeader th = getItem(position);
			return !th.isBusy() || th.getClerk() == track.getClerk();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Program prog = Program.getInstance();

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(TrackTabActivity.this);
				convertView = inflater.inflate(R.layout.track_row, null);
			}

			TrackHeader th = getItem(position);
			TextView tv = (TextView)convertView.findViewById(R.id.item);
			tv.setTextColor(th.isBusy() ? Color.RED : Color.WHITE);
			String s;
			// In bill mode a bill line leads both columns, and the name line is added only when
			// the header's name is non-null.
			if (mTableNumberSystem)
				s = "";
			else
				s = getString(R.string.bill) + "\n";
			if (th.getName() == null)
				s += String.format("%s\n%s\n%s\n%s\n%s\n%s", getString(R.string.table),
						getString(R.string.location), getString(R.string.person),
						getString(R.string.subtotal), getString(R.string.created),
						getString(R.string.clerk));
			else
				s += String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s", getString(R.string.table),
						getString(R.string.location), getString(R.string.person),
						getString(R.string.name), getString(R.string.subtotal),
						getString(R.string.created), getString(R.string.clerk));
			tv.setText(s);

			tv = (TextView)convertView.findViewById(R.id.contents);
			tv.setTextColor(th.isBusy() ? Color.RED : Color.WHITE);
			// A bill, table or person count of 0 shows as five dashes, and so does location 0;
			// other locations are looked up 1-based. The created time uses the device's time
			// format.
			String bill = String.valueOf(th.getBill());
			if ("0".equals(bill))
				bill = "-----";
			String table = String.valueOf(th.getTable());
			if ("0".equals(table))
				table = "-----";
			String location = "-----";
			int l = th.getLocation();
			if (l > 0)
				location = prog.getLocationList().get(l - 1).getName();
			Media media = prog.getMediaList().get(0);
			String subtotal = media.getFormattedCurrency(th.getSubtotal());
			String person = String.valueOf(th.getPerson());
			if ("0".equals(person))
				person = "-----";
			DateFormat tf = android.text.format.DateFormat.getTimeFormat(TrackTabActivity.this);
			String date = tf.format(th.getDate());
			// Clerk numbers index the clerk list from 1.
			String clerk = prog.getClerkList().get(th.getClerk() - 1).getName();
			if (mTableNumberSystem)
				s = "";
			else
				s = bill + "\n";
			if (th.getName() == null)
				s += String.format("%s\n%s\n%s\n%s\n%s\n%s", table, location, person, subtotal,
						date, clerk);
			else
				s += String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s", table, location, person,
						th.getName(), subtotal, date, clerk);
			tv.setText(s);
			return convertView;
		}
	}

	/**
	 * Printer callback used by onResume. Success runs execGesture directly. Failure shows a
	 * non-cancellable alert and runs execGesture after OK, so the pending gesture still runs
	 * without a printer.
	 */
	private class Redraw implements Printer.OnResultListener {
		@Override
		public void onResult(boolean success) {
			if (success)
				TrackTabActivity.this.execGesture();
			else {
				AlertDialog dialog = new AlertDialog.Builder(TrackTabActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.mobile_printer)
						.setMessage(R.string.connection_failed)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TrackTabActivity.this.execGesture();
							}
						})
						.create();
				dialog.show();
			}
		}
	}
}
