/*
 * Holds one payment medium's display settings and does its money arithmetic on integer amounts in
 * minor units: formatting with symbol and decimal places, cash rounding chosen by a rule code, and
 * conversion between local and foreign currency with an integer rate. toForeignCurrency reuses
 * toLocalCurrency by flipping the direction flag around the call and restoring it afterwards.
 */
package com.quarera.phoenix;

import java.io.Serializable;

/**
 * メディアクラス
 */
public class Media implements Serializable {
	private static final long serialVersionUID = -5265171036975695083L;
	
	/**
	 * Rule codes for setRoundingMethod; any other value, including 0, leaves the amount unrounded.
	 */
	private static final int ROUND_NORWAY = 1;
	private static final int ROUND_FRANCE1 = 2;
	private static final int ROUND_FRANCE2 = 3;
	private static final int ROUND_DENMARK = 4;
	private static final int ROUND_SWEDEN = 5;
	private static final int ROUND_SINGAPORE = 6;
	private static final int ROUND_AFRICA  = 7;
	private static final int ROUND_DISCARD = 8;
	
	private String mName;					// メディア名称
	private int mNumber;					// メディア番号
	private String mCurrencySymbol;			// 通貨記号
	private String mPunctuationSymbol;		// 小数点記号
	/**
	 * Digits after the decimal point in an amount: with 2, the amount 1234 means 12.34.
	 */
	private int mDecimalPlace;				// 小数点位置
	private boolean mForeignEnable;			// 通貨換算有効
	private int mForeignRate;				// 通貨換算レート
	private boolean mForeignInverse;		// 通貨換算方向反転
	private int mRoundingType;				// 端数処理

	public Media(String name, int number) {
		super();
		setName(name);
		mNumber = number;
	}
	
	public void setName(String name) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setCurrencySymbol(String symbol) {
		this.mCurrencySymbol = symbol;
	}

	public String getCurrencySymbol() {
		return mCurrencySymbol;
	}

	public void setPunctuationSymbol(String symbol) {
		this.mPunctuationSymbol = symbol;
	}

	public String getPunctuationSymbol() {
		return mPunctuationSymbol;
	}

	public void setDecimalPlace(int place) {
		this.mDecimalPlace = place;
	}

	public int getDecimalPlace() {
		return mDecimalPlace;
	}

	/**
	 * 通貨モード、通貨の小数点以下を元に通貨表現文字列に変換する
	 * @param amount 内部通貨表現値
	 * @return 生成された表示用通貨文字列
	 */
	public String getFormattedCurrency(int amount) {
		boolean minus = false;

		if (amount < 0) {
			// マイナス表示の場合は、符号を取って反転する
			minus = true;
			amount = -amount;
		}

		int i = 1;
		if (mDecimalPlace > 0) {
			// 小数点がある場合
			i = (int) Math.pow(10.0, mDecimalPlace);
		}
		// Example: symbol "$", point ".", 2 places and amount -1205 give 1205 / 100 = 12, then
		// "%02d" of 5 gives "05", so the result is "- $12.05".
		String s = mCurrencySymbol + amount / i;			// 通貨記号を先頭につける
		if (mDecimalPlace > 0) {
			// 小数点位置が0でない場合のみ
			String format = String.format("%%0%dd", mDecimalPlace);
			s += mPunctuationSymbol + String.format(format, amount % i);
		}

		// マイナスだった場合
		if (minus) {
			// 先頭に「-」を付与
			s = "- " + s;
		}
		return s;
	}
	
	public void setForeignCurrency(boolean enable, int rate, boolean inverse) {
		mForeignEnable = enable;
		mForeignRate = rate;
		mForeignInverse = inverse;
	}
	
	public void setRoundingMethod(int type) {
		mRoundingType = type;
	}
	
	/**
	 * 端数処理
	 * @param amount 請求金額（自国通貨表現値）
	 * @return 端数処理後の請求金額
	 */
	public int rounding(int amount) {
		int r;
		
		switch (mRoundingType) {
		// Works on the last two digits: 1234 has remainder 34 and becomes 1250, while 1280 has
		// remainder 80 and becomes 1300.
		case ROUND_NORWAY :
		case ROUND_DENMARK : 
			// ノルウェー / デンマーク方式（0.25未満切り捨て、0.25以上0.75未満を0.5、0.75以上1.0に切り上げ）
			r = amount % 100;
			amount -= r;
			amount += r >= 25 ? 50 : 0;
			amount += r >= 75 ? 50 : 0;
			break;
		// 1237 has last digit 7 and becomes 1235, while 1238 becomes 1240.
		case ROUND_FRANCE1 : 
			// フランス方式１（下1桁が3未満切り捨て、3以上8未満を5、8以上を10に切り上げ）
			r = amount % 10;
			amount -= r;
			amount += r >= 3 ? 5 : 0;
			amount += r >= 8 ? 5 : 0;
			break;
		// Adding 1 first lifts only a last digit of 9 into the next ten: 1239 becomes 1240, while
		// 1238 becomes 1230.
		case ROUND_FRANCE2 :
			// フランス方式２（下1桁が9なら切り上げ、それ以外は切り捨て）
			amount += 1;
			amount -= amount % 10;
			break;
		// Adding 50 before dropping the last two digits rounds half up to whole units: 1249
		// becomes 1200 and 1250 becomes 1300.
		case ROUND_SWEDEN :
			// スウェーデン方式（0.50未満切り捨て、0.50以上1.00未満を1.00、1.00以上1.50未満切り捨て、1.50以上2.00未満を2.00）
			amount += 50;
			amount -= amount % 100;
			break;
		// 1231 becomes 1235 and 1236 becomes 1240, while a last digit of 0 is kept.
		case ROUND_SINGAPORE :
			// シンガポール方式（下1桁が1以上6未満を5、6以上を10に切り上げ）
			r = amount % 10;
			amount -= r;
			amount += r >= 1 ? 5 : 0;
			amount += r >= 6 ? 5 : 0;
			break;
		// The last digit is dropped and 5 is added back when it was 5 or more: 1237 becomes 1235
		// and 1234 becomes 1230.
		case ROUND_AFRICA :
			// 南アフリカ方式
			r = amount % 10;
			amount -= r;
			amount += r < 5 ? 0 : 5;
			break;
		case ROUND_DISCARD :
			// 下1桁の切り捨て
			amount -= amount % 10;
			break;
		}
		return amount;
	}

	/**
	 * 自国通貨に変換する
	 * @param amount 請求金額
	 * @return 変換された金額
	 */
	public int toLocalCurrency(int amount) {
		// The rate is scaled by one million and the long product keeps large amounts from
		// overflowing int. Example with rate 1500000: the inverse branch turns 1000 into 1500,
		// rounding half up via +500000, and the other branch turns 1500 into 15000000000 / 1500000
		// = 10000, then (10000 + 5) / 10 = 1000.
		if (mForeignEnable) {
			// 通貨換算有効の場合
			if (mForeignInverse) {
				// 通貨→自国の計算（通貨＊レート＝自国）
				amount = (int) (((long) amount * mForeignRate + 500000) / 1000000);
			} else {
				// 自国→通貨の計算（自国÷レート＝通貨）
				amount = ((int) (((long) amount * 10000000) / mForeignRate) + 5) / 10;
			}
		}
		return amount;
	}
	
	/**
	 * 外貨に変換する
	 * @param amount 請求金額
	 * @return 変換された金額
	 */
	public int toForeignCurrency(int amount) {
		// The direction flag is flipped only for the duration of the call, so the medium's setting
		// is the same afterwards.
		mForeignInverse = !mForeignInverse;
		int ret = toLocalCurrency(amount);
		mForeignInverse = !mForeignInverse;
		return ret;
	}
}
