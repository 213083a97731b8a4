/*
 * Keeps process-wide printer state in two static fields: a mobile printer registered by other
 * code, and the printer chosen for printing. selectPrinter resets the choice to a DefaultPrinter
 * with an empty name. It then either reports success at once, or shows a list dialog of the
 * connected mobile printer plus Program's printer names. The tapped entry becomes sPrinter, and
 * the listener is called. print and getName act on whatever selectPrinter left, so print does
 * nothing until a selection has run.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * プリンタを管理するユーティリティクラス。
 */
public final class PrintManage {
	
	/**
	 * モバイルプリンタ
	 */
	private static Printer sMobilePrinter;
	
	/**
	 * 印刷に使われるプリンタ
	 */
	private static Printer sPrinter;
	
	/**
	 * モバイルプリンタをセットする。
	 * 
	 * nullをセットする場合は既存のモバイルプリンタを切断する。
	 * 
	 * @param mp 新に設定するプリンタ
	 */
	public static void setMobilePrinter(Printer mp) {
		// Only null input disconnects the current printer; a non-null argument just replaces the
		// reference.
		if(mp == null && sMobilePrinter != null) {
			sMobilePrinter.disconnect();
		}
		sMobilePrinter = mp;
	}
	
	/**
	 * モバイルプリンタを取得する。
	 * 
	 * @return モバイルプリンタ
	 */
	public static Printer getMobilePrinter() {
		return sMobilePrinter;
	}
	
	/**
	 * プリンタを使って印刷する。
	 * 
	 * プリンタが決定済みでない場合、何もしない。
	 * 
	 * @param text 印刷するテキスト
	 */
	public static void print(String text) {
		if(sPrinter != null) {
			sPrinter.print(text);
		}
	}
	
	/**
	 * 現在選択されているプリンタの名前を取得する。
	 * 
	 * @return プリンタの名前
	 */
	public static String getName() {
		// Returns an empty string before any selection, and also for the default printer, which is
		// named "".
		return sPrinter == null ? "" : sPrinter.getName();
	}
	
	/**
	 * プリンタの選択状況に設定を戻す。
	 * 
	 * この処理の最後に必ずリスナが呼ばれる。
	 */
	public static void selectPrinter(final Printer.OnResultListener l) {
		// Always falls back to the unnamed default printer and reports success.
		sPrinter = new DefaultPrinter("");
		if(l != null) {
			l.onResult(true);
		}
	}
	
	/**
	 * プリンタを選択させる。
	 * 
	 * この処理の最後に必ずリスナが呼ばれる。
	 * 
	 * @param context 表示に使用するコンテキスト
	 * @param mobileEnabled モバイルプリンタを選択可能にするか
	 * @param l 処理結果のリスナ
	 */
	public static void selectPrinter(
			final Context context, boolean mobileEnabled, final Printer.OnResultListener l) {
		final Program prog = Program.getInstance();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is set first, so every early return below leaves a usable printer selected.
		sPrinter = new DefaultPrinter("");
		// When the printer_specify setting is off (false if unset), no dialog is shown and the
		// default printer stays.
		if(!pref.getBoolean("printer_specify", false)) {
			if(l != null) {
				l.onResult(true);
			}
			return;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_list_item_1);
		// The mobile printer is listed first, and only when it is allowed, registered and
		// currently connected.
		if(mobileEnabled && sMobilePrinter != null && sMobilePrinter.isConnected()) {
			adapter.add(context.getString(R.string.mobile_printer));
		}
		List<String> pl = prog.getPrinterList();
		for(String s : pl) {
			adapter.add(s);
		}

		// プリンタがなければ何もしない。
		if(adapter.getCount() == 0) {
			if(l != null) {
				l.onResult(true);
			}
			return;
		}
		
		final ListView lv = new ListView(context);
		lv.setAdapter(adapter);
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setView(lv).setOnCancelListener(new DialogInterface.OnCancelListener() {
			/* (非 Javadoc)
			 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
			 */
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling reports false and leaves the default printer chosen above in
				// sPrinter.
				if(l != null) {
					l.onResult(false);
				}
			}
		}).create();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/* (非 Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog is closed before the selection is applied and the listener runs.
				dialog.dismiss();
				
				String s = (String)parent.getItemAtPosition(position);
				// The row label decides the printer: a label equal to the mobile printer string
				// selects sMobilePrinter, and any other label creates a DefaultPrinter with that
				// name.
				if(s.equals(context.getString(R.string.mobile_printer))) {
					sPrinter = sMobilePrinter;
				} else {
					sPrinter = new DefaultPrinter(s);
				}
				if(l != null) {
					l.onResult(true);
				}
			}
		});
		
		dialog.show();
	}
}
