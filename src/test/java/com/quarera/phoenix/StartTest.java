/*
 * Checks that the application object is ApplicationProxy and that the package's one launcher
 * activity shows the clerk code field and a four-item options menu that includes download_program.
 */
package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsSignonFieldAndSystemMenu() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationProxy);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.quarera.phoenix");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		// The class comes from the resolved launcher entry, so the test follows whichever activity
		// the manifest marks as launcher.
		Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, main).setup().get();
		assertNotNull((EditText) a.findViewById(R.id.clerk_code));
		// RoboMenu gives onCreateOptionsMenu a menu to fill without the activity's menu being
		// shown.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());
		assertNotNull(menu.findItem(R.id.download_program));
	}
}
