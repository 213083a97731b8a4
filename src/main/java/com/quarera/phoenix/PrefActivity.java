/*
 * Builds the settings screen from R.xml.preferences and keeps each preference's summary line in
 * step with its stored value. Every change listener recomputes the summary: list settings are
 * mapped to display strings by the private get*Summary helpers, text settings show their own text,
 * and blank server or user input is replaced by a default string. Turning on the image checkbox
 * creates the image directory through SignonActivity. The printer list is disabled when there is
 * no Bluetooth adapter, and the version entry shows the package version and the MAC address from
 * ApplicationProxy.
 */
package com.quarera.phoenix;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PrefActivity extends PreferenceActivity {

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below; otherwise each
        // lookup returns null and the setSummary calls fail.
        addPreferencesFromResource(R.xml.preferences);

        // IPアドレス／ホスト名（summaryを記入）
        final EditTextPreference server = (EditTextPreference)findPreference("server");
        // Shows the value already stored when the screen opens, since the listener below only runs
        // on later edits.
        server.setSummary(server.getText());
        server.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object obj) {
                    // Trims the input, so " host " is stored as "host". Input that is blank after
                    // trimming, such as "   ", stores R.string.server_default instead.
                    String val = obj.toString().trim();
                    if (val.length() == 0) {
                    	server.setText(getString(R.string.server_default)); }
                    else {
                        server.setText(val); }
                    server.setSummary(server.getText());
                    // Returning false stops the framework from storing the raw input, so the
                    // trimmed or default text set above is the value that is kept.
                    return false;
                }
            });

        // ユーザ名（summaryを記入）
    	final EditTextPreference user = (EditTextPreference)findPreference("user");
        user.setSummary(user.getText());
        user.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object obj) {
                    String val = obj.toString();
                    // The input is stored first; only an empty string is then replaced by
                    // R.string.user_default.
                    user.setText(val);
                    if (val.length() == 0) {	// 空文字の場合
                    	user.setText(getString(R.string.user_default)); }
                    user.setSummary(user.getText());
                    // For non-empty input the stored text equals the input, so true lets the
                    // framework store the same value. For "" the default was set above, and false
                    // keeps the framework from overwriting it with the empty string.
                    return val.equals(user.getText()); }
            });

        // メニューソート（summaryを記入）
    	final ListPreference sort = (ListPreference)findPreference("menu_sort");
        // The stored value is mapped to a readable label; a value the helper does not know shows
        // an empty summary.
        sort.setSummary(getMenuSortSummary(sort.getValue()));
        sort.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String val = newValue.toString();
                    sort.setSummary(getMenuSortSummary(val));
                    // The summary is updated before returning true, which lets the framework store
                    // the new value.
                    return true; }
            });

        // PLU検索（summaryを記入）
    	final ListPreference search = (ListPreference)findPreference("menu_search");
        search.setSummary(getPluSearchSummary(search.getValue()));
        search.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String val = newValue.toString();
                    search.setSummary(getPluSearchSummary(val));
                    return true; }
            });

        // 印刷スイッチ（summaryを記入）
    	final ListPreference receipt = (ListPreference)findPreference("receipt_print");
        receipt.setSummary(getReceiptPrintSummary(receipt.getValue()));
        receipt.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String val = newValue.toString();
                    receipt.setSummary(getReceiptPrintSummary(val));
                    return true; }
            });

        // PLUイメージ（チェックを入れるとき、ディレクトリを作る）
        final CheckBoxPreference pluImage = (CheckBoxPreference)findPreference("plu_image");
        pluImage.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // A CheckBoxPreference delivers its new state as a Boolean.
                    boolean val = (Boolean) newValue;
                    if (val) {
                    	// The directory is only created when the box is checked; unchecking leaves
                    	// any existing directory in place.
                    	SignonActivity.createImageDir();
                    }
                    return true;
                }
            });

        // モバイルプリンタ（summaryを記入）
    	final ListPreference mp = (ListPreference)findPreference("mobile_printer");
    	// Bluetoothアダプタがない場合は無効にする
    	if (BluetoothAdapter.getDefaultAdapter() == null) {
    		// The entry is disabled but still gets its summary below, so the stored choice stays
    		// visible.
    		mp.setEnabled(false);
    	}
        // Shows the entry label matching the stored value rather than the raw entry value.
        mp.setSummary(getPrinterSummary(mp, mp.getValue()));
        mp.setOnPreferenceChangeListener
            (new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String val = newValue.toString();
                    mp.setSummary(getPrinterSummary(mp, val));
                    return true; }
            });

        // バージョン（summaryを記入）
        EditTextPreference about = (EditTextPreference)findPreference("about");
        try {
        	// The version name for the title comes from this app's own package info.
        	PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        	about.setTitle("Version " + info.versionName);
        	String addr = ApplicationProxy.getMacAddress();
        	if(addr != null) {
        		// The summary is replaced only when an address is returned; otherwise the summary
        		// from the XML stays.
        		about.setSummary(addr.toLowerCase());
        	}
        } catch(PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
    }

    /**
     * メニューソートのsummaryに表示する文字列を返す
     * @param value メニューソートの設定値
     * @return メニューソートのsummaryに表示する文字列
     */
    private String getMenuSortSummary(String value) {
		// Each known setting value maps to a string resource, and any other value yields an empty
		// summary.
		switch (value) {
		case "major_group" :	// 大分類
			return getString(R.string.major_group);
		case "button_layout" :	// ボタンレイアウト
			return getString(R.string.button_layout);
		case "sort_plu" :		// PLUソート
			return getString(R.string.sort_plu);
		default :
			return ""; }
    }

    /**
     * PLU検索方法のsummaryに表示する文字列を返す
     * @param value PLU検索方法の設定値
     * @return PLU検索方法のsummaryに表示する文字列
     */
    private String getPluSearchSummary(String value) {
		switch (value) {
		case "number" :		// PLU番号
			return getString(R.string.number);
		case "name" :		// PLU名
			return getString(R.string.name);
		default :
			return ""; }
    }

    /**
     * 印刷スイッチのsummaryに表示する文字列を返す
     * @param value 印刷スイッチの設定値
     * @return 印刷スイッチのsummaryに表示する文字列
     */
    private String getReceiptPrintSummary(String value) {
		switch (value) {
		case "switch" :		// ボタン切替
			return getString(R.string.switch_by_button);
		case "on" :			// 常にON
			return getString(R.string.always_on);
		case "off" :		// 常にOFF
			return getString(R.string.always_off);
		default :
			return ""; }
    }

    /**
     * 接続プリンタのsummaryに表示する文字列を返す
     * @param lp プリンタ設定リスト
     * @param value 接続プリンタの設定値
     * @return 接続プリンタのsummaryに表示する文字列
     */
    private String getPrinterSummary(ListPreference lp, String value) {
    	// Finds the index of value among the entry values and returns the entry label at the same
    	// index. For example, a match at index 1 returns getEntries()[1]. With no match, value is
    	// returned unchanged.
    	CharSequence[] val = lp.getEntryValues();
    	for (int i = 0; i < val.length; i++) {
    		if (val[i].equals(value)) {
    			value = lp.getEntries()[i].toString();
    			break; }}
    	return value;
    }
}
