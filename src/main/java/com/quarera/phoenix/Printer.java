/*
 * Base type for printers. It holds a non-null name and declares the connect, status, disconnect
 * and print operations that subclasses supply, with asynchronous results reported through
 * OnResultListener.
 */
package com.quarera.phoenix;

import android.content.Context;

/**
 * プリンタのインターフェースクラス。
 */
public abstract class Printer {

	/**
	 * プリンタの処理結果を検知するためのリスナ。
	 */
	public interface OnResultListener {
		/**
		 * 処理終了時に呼ばれる。
		 * 
		 * @param result true:正常終了, false:異常終了
		 */
		public void onResult(boolean result);
	}
	
	/**
	 * プリンタの名前
	 */
	private final String mName;
	
	/**
	 * コンストラクタ
	 * 
	 * @param name プリンタの名称
	 */
	public Printer(String name) {
		// A null name is stored as "", so getName never returns null.
		mName = name == null ? "" : name;
	}

	/**
	 * プリンタの名称を取得する。
	 * 
	 * @return プリンタの名称
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * プリンタと接続する。
	 * 
	 * この処理の最後に必ずリスナが呼ばれる。
	 * 
	 * @param address プリンタのアドレス
	 * @param listener 処理結果のリスナ
	 */
	public abstract void connect(Context context, String address, OnResultListener listener);
	
	/**
	 * デバイスとの接続状況を取得する。
	 * 
	 * @return true:接続中, false:未接続
	 */
	public abstract boolean isConnected();
	
	/**
	 * デバイスとの接続を切断する。
	 */
	public abstract void disconnect();
	
	/**
	 * 出力コマンドを出す。
	 * 
	 * @param command 出力コマンド
	 */
	public abstract void print(String command);
}
