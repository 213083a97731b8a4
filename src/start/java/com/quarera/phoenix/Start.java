/*
 * Runs the single Launch test through JUnitCore and turns its outcome into the exit status,
 * printing each failure's trace. Launch writes the connection preferences before launching, so the
 * activity finds them at startup. It then calls the sign-on screen's handlers directly and follows
 * the activity they start. settle idles the main looper repeatedly for a fixed time. print walks
 * the view tree depth first, and the decor view is measured and laid out at 480 by 800 before
 * drawing, so the bitmap has content.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start on this machine: Robolectric hosts it as Android would. The manifest's
 * MAIN/LAUNCHER activity is resolved and launched (ApplicationProxy comes from the manifest), with
 * the server, user and password preferences taken from the properties phoenix.server (host:ftp-port),
 * phoenix.user and phoenix.password. phoenix.menu names a sign-on menu item to run first (such as
 * download_program) and phoenix.clerk a clerk code to sign on with. What the screen shows is printed
 * and saved as target/screen.png.
 */
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Test
		public void run() throws Exception {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("server", System.getProperty("phoenix.server", "127.0.0.1:2121"))
					.putString("user", System.getProperty("phoenix.user", "phoenix"))
					.putString("password", System.getProperty("phoenix.password", "phoenix"))
					.commit();

			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, 0);
			// Takes the first resolved activity; if nothing resolves, get(0) throws
			// IndexOutOfBoundsException.
			Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name)
					.asSubclass(Activity.class);
			// setup runs create, start, postCreate, resume and visible, so the activity is showing
			// when this returns.
			Activity activity = Robolectric.buildActivity(cls, main).setup().get();

			String menu = System.getProperty("phoenix.menu", "none");
			if (!menu.equals("none")) {
				// getIdentifier returns 0 for an unknown name, and a menu item with id 0 is still
				// passed to the activity.
				int id = activity.getResources().getIdentifier(menu, "id", activity.getPackageName());
				activity.onOptionsItemSelected(new RoboMenuItem(id));
				// Gives the chosen command's background work 8 seconds to finish.
				settle(8000);
			}
			String clerk = System.getProperty("phoenix.clerk", "");
			// When a clerk is given, the launched activity must be SignonActivity, or the casts
			// below throw ClassCastException.
			if (!clerk.isEmpty()) {
				((EditText) activity.findViewById(R.id.clerk_code)).setText(clerk);
				((SignonActivity) activity).onClickSignon(null);
				// Robolectric records a started intent without starting it, so the next screen is
				// built here; with none, the sign-on screen itself is printed.
				Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
				if (next != null)
					activity = Robolectric.buildActivity(
							Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
							.setup().get();
				settle(3000);
			}

			System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
			View root = activity.getWindow().getDecorView();
			print(root, "");
			// Exact measure specs make the layout match the bitmap's 480 by 800 size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory; without a target folder,
			// FileOutputStream throws.
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot: " + png.getAbsolutePath());
			// A dialog has its own window outside the activity's decor view, so the latest one is
			// printed separately.
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), "");
			}
		}

		/** Lets background tasks finish and their results reach the main thread. */
		private static void settle(long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				// Each pass runs what is due on the main looper; the 100 ms sleep lets background
				// threads post more work.
				ShadowLooper.idleMainLooper();
				Thread.sleep(100);
			}
		}

		private static void print(View v, String indent) {
			// Skips views that are invisible or gone, together with their whole subtrees.
			if (v.getVisibility() != View.VISIBLE)
				return;
			StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
			// Only ids above zero are looked up, since View.NO_ID is -1.
			if (v.getId() > 0) {
				try {
					sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
				} catch (RuntimeException e) {
					// an id with no name
				}
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				sb.append(" \"").append(((TextView) v).getText()).append('"');
			System.out.println(sb);
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++)
					print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
