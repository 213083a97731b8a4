/*
 * Runs the sign-on screen for clerks. onCreate loads data into the Program singleton, and a typed
 * clerk code is then matched against Program's clerk list. On a match, the Track singleton is
 * reset, given the clerk's position, and MainActivity is started. An options menu opens
 * preferences, starts program download or application update tasks with server credentials from
 * default shared preferences, or sends a registration TrackRequest. Static helpers build PLU image
 * file names and an image folder on external storage.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.util.List;

public class SignonActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signon);

        // Runs before any sign-on, so the clerk list that onClickSignon reads through
        // Program.getInstance() holds loaded data.
        Program.load(this);                 // load application data

        String brand = Build.BRAND;
        // The brand is lower-cased first, so "Samsung" and "SAMSUNG" both match; on such devices
        // an on-screen button opens the options menu.
        if (brand.toLowerCase().equals("samsung")) {
            // For Samsung Galaxy series, show menu button on screen.
            ImageButton menuButton = (ImageButton)findViewById(R.id.menu_button);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    openOptionsMenu();
                }
            });
        }

        // Make soft keyboard pop up when clerk code field has focus.
        EditText et = (EditText) findViewById(R.id.clerk_code);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
                    // The mode is set only when focus is gained; losing focus leaves it as it is.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * This method is called when Sign On button is clicked.
     * @param view  Sign On button view.
     */
    public void onClickSignon(View view)
    {
        EditText et = (EditText) findViewById(R.id.clerk_code);
        String code = et.getText().toString();
        // Empty input returns before the field is cleared, so nothing changes.
        if (code.length() == 0) {
            return;
        }

        List<Clerk> cl = Program.getInstance().getClerkList();
        // This is a linear search in list order, and break stops at the first clerk whose code
        // equals the input, so a duplicated code resolves to the earliest clerk.
        for (int i = 0; i < cl.size(); i++) {
            if (!code.equals(cl.get(i).getCode())) {
                continue;
            }
            Track track = Track.getInstance();
            track.clear();
            // The clerk number is 1-based: list index 0 is stored as clerk 1, and SplitActivity
            // subtracts 1 to index the list again.
            track.setClerk(i + 1);

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            break;
        }

        // Runs whether or not a clerk matched, so a wrong code is simply erased.
        et.setText("");             // clear text input
    }

    // ============================================================ Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.system_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;

        // Handled items return true; any other item falls through to the superclass result.
        switch (item.getItemId()) {
        case R.id.preferences:
            // go to preference menu
            {
                Intent intent = new Intent(this, PrefActivity.class);
                startActivity(intent);
            }
            break;

        case R.id.download_program:
            // download latest program from server
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // Unset preferences become empty strings, and the order is server, user, password,
                // the same as for the update task below.
                String[] params = new String[]{
                        pref.getString("server", ""),
                        pref.getString("user", ""),
                        pref.getString("password", "")
                };
                new ProgramDownloadTask(this, params);
            }
            break;

        case R.id.registration:
            // device registration to server
            {
                TrackRequest ts = new TrackRequest(this, TrackRequest.Request.REGIST);
                // The registration request is executed with a null track header.
                ts.execute((TrackHeader)null);
            }
            break;

        case R.id.update_application:
            // update application from server
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                String[] params = new String[]{
                        pref.getString("server", ""),
                        pref.getString("user", ""),
                        pref.getString("password", "")
                };
                new ApplicationUpdateTask(this, params);
            }
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    // ============================================================ Utilities

    public static String getImageFile(String pluCode)
    {
        // For example, PLU code "123" gives "PLU123.jpg".
        return "PLU" + pluCode + ".jpg";
    }

    public static String getImageDir(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean loadImage = pref.getBoolean("plu_image", false);

        // Returns null when the plu_image preference is off (its default is false); otherwise it
        // returns createImageDir, which can itself return null.
        return loadImage ? createImageDir() : null;
    }

    public static String createImageDir()
    {
        String dir = null;
        // The result is null if external storage is not mounted or the folder cannot be created; a
        // folder that already exists is reused.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().getPath() + File.separator + "com.quarera.phoenix";
            File file = new File(dir);
            if (!file.exists() && !file.mkdirs()) {
                dir = null;
            }
        }
        return dir;
    }
}
