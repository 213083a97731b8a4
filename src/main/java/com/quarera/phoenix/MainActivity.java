/*
 * Runs a two-tab screen, with the order tab (TrackTabActivity) at index 0 and the menu tab
 * (PluTabActivity) at index 1, and turns recognized gestures, options-menu picks and the back key
 * into actions on the current slip. Most commands reach the order tab by writing an item id into
 * the static TrackTabActivity.gesture and then selecting tab 0 again, leaving tab 0 for tab 1
 * first if it is already current. Slip data lives in the Program and Track singletons, which are
 * reloaded when the activity is recreated and saved on a pause that is not finishing. The
 * destination, kitchen printer recall and seat dialogs update Track directly and then show the
 * order tab again in the same way.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.quarera.phoenix.TrackRequest.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * メインアクティビティ
 */
public class MainActivity extends TabActivity implements OnGesturePerformedListener {
	/**
	 * Loaded from R.raw.gestures in onCreate and read by onGesturePerformed to match each drawn
	 * gesture.
	 */
	private GestureLibrary mLibrary;				// ジェスチャーライブラリ

	/*
	 * Activity の生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(this, "onCreate");

		// A null bundle means a fresh start, so cached images are dropped; with a saved state,
		// Program and Track are loaded back before the getInstance calls below read them.
		if (savedInstanceState == null) {
			// 新規に生成された場合、イメージキャッシュを破棄
			ImageCache.clear();
		} else {
			Program.load(this);
			Track.load(this);
		}
		
		// Track.getClerk() is 1-based, so clerk 1 maps to index 0 of the clerk list, and that
		// clerk's name becomes the window title.
		Program prog = Program.getInstance();
		Track track = Track.getInstance();

		// システムオプションを取得
		@SuppressWarnings("deprecation")
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// ウィンドウタイトルを設定
		String title = prog.getClerkList().get(track.getClerk() - 1).getName();
		// Demo mode appends a localized label to the title and turns the title red.
		if (pref.getBoolean("demo_mode", false)) {
			title += "     < " + getString(R.string.demo_mode) + " >";			// デモモード
			setTitleColor(Color.RED);
		}
		setTitle(title);

		// ビューを設定
		setContentView(R.layout.main);

		// Samsungの場合、メニューボタンを表示
		if (Build.BRAND.toLowerCase().equals("samsung")) {
			// The brand is lowercased before the compare, so "Samsung" and "SAMSUNG" both match.
			ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}});
		}
		
		// ジェスチャーライブラリを取り込む
		mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() only requests closing, so the rest of onCreate still runs after a failed load.
		if (!mLibrary.load()) {
			// 取り込みに失敗したら終了
			finish();
		}

		// ジェスチャーを受け付けるViewに対してジェスチャーリスナ登録
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		// Each completed stroke on the overlay is delivered to onGesturePerformed below.
		gestures.addOnGesturePerformedListener(this);

		// タブの設定
		Resources res = getResources();
		TabHost tabHost = getTabHost();             
		TabHost.TabSpec spec; 
		// The order in which the tabs are added fixes the indices the other methods rely on: 0 is
		// the order tab, 1 is the menu tab.
		spec = tabHost.newTabSpec("track");
		spec.setIndicator(getString(R.string.ordered), res.getDrawable(R.drawable.track_tab_icon));
		spec.setContent(new Intent(this, TrackTabActivity.class));
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("plu");
		spec.setIndicator(getString(R.string.menu), res.getDrawable(R.drawable.plu_tab_icon));
		spec.setContent(new Intent(this, PluTabActivity.class));
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);
	}

	@Override
	protected void onDestroy() {
		LogUtil.d(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtil.d(this, "onPause");
		super.onPause();

		// A pause while finishing does not save the slip, so Track is written only when the
		// activity may come back.
		if (!isFinishing()) {
			// 終了していない場合、伝票情報を保存
			Track.save(this);
		}
	}

	/*
	 * キー押下イベントを受け取る
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is intercepted; from the menu tab it is consumed by returning
		// to the order tab, and from the order tab it falls through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// キー押下イベントの場合
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK :			// バックキー
					TabHost tabHost = getTabHost();
					if (tabHost.getCurrentTab() != 0) {
						// 現在タブが最初のオーダータブでなければ、最初のタブに戻して終了
						tabHost.setCurrentTab(0);
						return true;
					}
					// それ以外の場合は終了
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/*
	 * ジェスチャーイベントを受け取る
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Only the first prediction, the best-scoring one, is considered, and a score below 2.5
		// drops the gesture, so a "store" match scoring 2.4 does nothing.
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		// ジェスチャーの比較結果
		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);

			// スコアが2.5未満の場合は認識しない
			if (prediction.score < 2.5) {
				return;
			}

			// ジェスチャーを処理
			TrackTabActivity.gesture = 0;						// 伝票タブへ渡すジェスチャーをクリア
			// Because gesture was reset first, a recognized name whose operation is disabled, or
			// one handled here by a dialog, leaves it at 0 and skips the tab switch at the end.
			if (prediction.name.matches("store")) {				// 保存
				if (TrackTabActivity.isEnabledOperation(R.id.store)) {
					TrackTabActivity.gesture = R.id.store;
					Toast.makeText(this, getString(R.string.store), Toast.LENGTH_SHORT).show();
				}
			} else
			if (prediction.name.matches("close")) {				// 閉じる
				if (TrackTabActivity.isEnabledOperation(R.id.close)) {
					TrackTabActivity.gesture = R.id.close;
					Toast.makeText(this, getString(R.string.media_close), Toast.LENGTH_SHORT).show();
				}
			} else
			if (prediction.name.matches("search")) {			// 検索
				// When the menu tab is already current it first goes to tab 0, so that selecting
				// tab 1 is a real tab change once search mode is set.
				Toast.makeText(this, getString(R.string.plu_search), Toast.LENGTH_SHORT).show();
				PluTabActivity.setSearchMode(true);
				TabHost tabHost = getTabHost();
				if (tabHost.getCurrentTab() == 1) {
					tabHost.setCurrentTab(0);
				}
				tabHost.setCurrentTab(1);
			} else
			if (prediction.name.matches("seat")) {				// 席変更/追加
				// The seat dialog opens with 1 filled in.
				seatDialog(1);
			} else
			if (prediction.name.matches("fold")) {				// フォールド展開
				// Fold is acted on only from the order tab: the flag is set, then the order tab is
				// shown again by going to tab 1 and back.
				TabHost tabHost = getTabHost();
				if (tabHost.getCurrentTab() == 0) {
					// オーダータブ表示中の場合（PLUタブ表示中はキャンセルする）
					TrackTabActivity.sChangeFold = true;
					tabHost.setCurrentTab(1);
					tabHost.setCurrentTab(0);
				}
			} else
			if (prediction.name.matches("kprecall")) {			// キッチンプリンタリコール
				if (TrackTabActivity.isEnabledOperation(R.id.kprecall)) {
					kprecallDialog();
				}
			} else
			if (prediction.name.matches("destination")) {		// 注文先変更
				// スコアが5.0を超える場合のみ起動
				if (prediction.score > 5.0) {
					// Destination needs a stricter match than the 2.5 threshold: a score of 4.0
					// passes that check but does not open the dialog.
					if (TrackTabActivity.isEnabledOperation(R.id.destination)) {
						destinationDialog();
					}
				} 
			} else
			if (prediction.name.matches("subtotalbill")) {		// 中間食札印刷
				if (TrackTabActivity.isEnabledOperation(R.id.subtotalbill)) {
					TrackTabActivity.gesture = R.id.subtotalbill;
					Toast.makeText(this, getString(R.string.subtotal_bill), Toast.LENGTH_SHORT).show();
				}
			}
		}

		// From the menu tab, selecting tab 0 alone shows the order tab; from the order tab it must
		// first move to tab 1.
		if (TrackTabActivity.gesture != 0) {
			// ジェスチャーが反応した場合、伝票タブを表示して処理させる
			TabHost tabHost = getTabHost();
			if (tabHost.getCurrentTab() == 0) {
				// 現在オーダータブ表示中の場合（PLUタブ表示中の場合はタブを切り替えずに処理も始まる）＝＞別タブに変更して、表示させる
				tabHost.setCurrentTab(1);
			}
			tabHost.setCurrentTab(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.track_option, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Runs before each display of the menu, so these five items follow the current state of
		// the order tab; the other inflated items are left as they are.
		item = menu.findItem(R.id.subtotalbill);
		item.setEnabled(TrackTabActivity.isEnabledOperation(R.id.subtotalbill));
		item = menu.findItem(R.id.split);
		item.setEnabled(TrackTabActivity.isEnabledOperation(R.id.split));
		item = menu.findItem(R.id.close);
		item.setEnabled(TrackTabActivity.isEnabledOperation(R.id.close));
		item = menu.findItem(R.id.destination);
		item.setEnabled(TrackTabActivity.isEnabledOperation(R.id.destination));
		item = menu.findItem(R.id.kprecall);
		item.setEnabled(TrackTabActivity.isEnabledOperation(R.id.kprecall));

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		// These five ids are handed to the order tab through the same gesture field that gestures
		// use; ids not listed go to the default handler.
		switch (item.getItemId()) {
			case R.id.store:
			case R.id.close:
			case R.id.subtotalbill:
			case R.id.split:
			case R.id.discard:
				TrackTabActivity.gesture = item.getItemId();
				TabHost tabHost = getTabHost();
				if (tabHost.getCurrentTab() == 0) {
					// 現在オーダータブ表示中の場合（PLUタブ表示中の場合はタブを切り替えずに処理も始まる）＝＞別タブに変更して、表示させる
					tabHost.setCurrentTab(1);
				}
				tabHost.setCurrentTab(0);
				break;
			case R.id.destination:
				destinationDialog();
				break;
			case R.id.kprecall:
				kprecallDialog();
				break;
			case R.id.plu_search:
				PluTabActivity.setSearchMode(true);
				// tabHost is the local declared in the store case; it shares the switch block's
				// scope, so here it is assigned rather than declared.
				tabHost = getTabHost();
				if (tabHost.getCurrentTab() == 1) {
					tabHost.setCurrentTab(0);
				}
				tabHost.setCurrentTab(1);
				break;
			case R.id.seat:
				seatDialog(1);
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	/*
	 * 注文先ダイアログ
	 */
	private void destinationDialog() {
		Program prog = Program.getInstance();
		Track track = Track.getInstance();
		
		// With a destination already set (number above 0) and the system option
		// only_one_destination equal to "1", the dialog is not shown.
		int current = track.getDestination();
		if (current > 0 && "1".equals(prog.getSystemOption().get("only_one_destination"))) {
			// 注文先が一つだけに限定
			return ;
		}
		
		// 有効な注文先のみのリストを作成
		List<Destination> dl = prog.getDestinationList();
		final List<Destination> nl = new ArrayList<Destination>();
		for (Destination dest : dl) {
			if (dest.isEnabled()) {
				nl.add(dest);
			}
		}
		// No dialog opens when none of the destinations is enabled.
		if (nl.size() == 0) {
			// 有効な注文先なし
			return ;
		}
		
		final ListView lv = new ListView(this);
		// The array handed to the adapter is filled by the loop below before the dialog is shown.
		String item[] = new String[nl.size()];
		final AlertDialog dialog;

		dialog = new AlertDialog.Builder(this).setTitle(R.string.destination).setView(lv)
				.setNegativeButton(R.string.cancel, null).create();
		
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, item));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes nl, the list of enabled destinations only, not the full
				// destination list.
				dialog.dismiss();
				// 選択された注文先をトラックにセット
				Destination d = nl.get(position);
				Track.getInstance().setDestinations(d);
				
				TabHost tabHost = getTabHost();
				if (tabHost.getCurrentTab() == 0) {
					// オーダータブ表示中の場合は、タブを切り替えて表示を更新
					tabHost.setCurrentTab(1);
					tabHost.setCurrentTab(0);
				} else {
					// それ以外の画面、例えばPLUタブ表示中の場合はトーストで知らせる
					Toast.makeText(MainActivity.this, d.getName(), Toast.LENGTH_SHORT).show();
				}
			}});
		// リスト背景を標準化
		lv.setCacheColorHint(Color.TRANSPARENT);

		// 注文先をリストアップ
		for (int i = 0; i < nl.size(); i++) {
			Destination d = nl.get(i);
			item[i] = d.getName();
			// Pre-checks the row whose number equals the current destination.
			if (d.getNumber() == current) {
				lv.setItemChecked(i, true);
			}
		}
		dialog.show();
	}
	
	/*
	 * KP Recallダイアログ
	 */
	private void kprecallDialog() {
		// A category of 0 means nothing to recall; otherwise it is 1-based, so category 3 shows
		// entry 2 of the category list in a read-only field.
		int category = Track.getInstance().getKpRecallCategory();
		if (category != 0) {
			EditText et = new EditText(this);
			et.setText(Program.getInstance().getCategoryList().get(category - 1));
			et.setFocusable(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.kp_recall);
			builder.setView(et);
			builder.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final TabHost tabHost = getTabHost();
					// KPリコール要求を発行
					TrackRequest ts = new TrackRequest(MainActivity.this, Request.KPRECALL);
					ts.setOnCompleteListener(new TrackRequest.OnCompleteListener() {
						@Override
						public void onComplete(String response) {
							// A null response leaves the slip untouched; on success the category
							// is stored again and the order tab is shown again.
							if (response != null) {
								Track.getInstance().setKpRecallCategory(category);
								
								if (tabHost.getCurrentTab() == 0) {
									// オーダータブ表示中の場合は、タブを切り替えて表示を更新
									tabHost.setCurrentTab(1);
									tabHost.setCurrentTab(0);
								}
							}
						}});
					// The completion listener is registered before execute, with the slip header
					// as the request argument.
					ts.execute(Track.getInstance().getHeader());
				}});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	}
	
	/*
	 * 席数ダイアログ
	 */
	private void seatDialog(int current) {
		// The length filter and number input keep the text to at most two digits, so parseInt sees
		// 0 to 99; empty or 0 reopens the dialog with the same value, and anything else appends a
		// new seat to the slip.
		final int fcurrent = current;
		final EditText et = new EditText(this);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.seat).setView(et)
			.setPositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int num;
						String s = et.getText().toString();
						if (s.length() > 0) {
							num = Integer.parseInt(s);
						} else {
							num = 0;
						}
	
						if (num == 0) {
							// 未入力または0の場合は再表示
							seatDialog(fcurrent);
						} else {
							EjfSeat es = new EjfSeat();
							es.setNumber(num);
							Track.getInstance().getEjfList().add(es);
	
							TabHost tabHost = getTabHost();
							if (tabHost.getCurrentTab() == 0) {
								tabHost.setCurrentTab(1);
								tabHost.setCurrentTab(0);
							} else {
								Toast.makeText(MainActivity.this, es.getTitle(MainActivity.this), Toast.LENGTH_SHORT).show();
							}
						}
					}
				})
			.setNegativeButton(R.string.cancel, null)
					.create();

		InputFilter[] filter = { new InputFilter.LengthFilter(2) };
		et.setFilters(filter);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setText(""+fcurrent);
		et.selectAll();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forces the soft keyboard to stay visible once the seat field gains focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}
}
