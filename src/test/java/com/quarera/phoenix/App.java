package com.quarera.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.BackEnd;

/**
 * Test helper: the back-end stand-in on this machine, the app's preferences pointing at it, and
 * waits for the app's background requests.
 */
final class App {
	static final int FTP_PORT = 2121;
	private static BackEnd backEnd;

	/** Starts the back-end stand-in once for the test run, with a fresh ticket store each time. */
	static synchronized BackEnd backEnd() throws Exception {
		if (backEnd != null)
			backEnd.stop();
		backEnd = new BackEnd(new File("stubs/backend/data"), FTP_PORT, "phoenix", "phoenix", 80);
		return backEnd;
	}

	static void pointAtBackEnd(String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server", "127.0.0.1:" + FTP_PORT).putString("user", "phoenix")
				.putString("password", password).commit();
	}

	/** Loads the sample program as the download does, signs clerk 1 on and opens the main screen. */
	static MainActivity signOn(String clerkCode) throws Exception {
		try (java.io.InputStream in = new java.io.FileInputStream("stubs/backend/data/AX.prg")) {
			Program.getInstance().parseProgram(in);
		}
		try (java.io.InputStream in = new java.io.FileInputStream("stubs/backend/data/AX.cfg")) {
			Program.getInstance().parseConfig(in);
		}
		Program.save(RuntimeEnvironment.getApplication());
		SignonActivity a = Robolectric.buildActivity(SignonActivity.class).setup().get();
		((android.widget.EditText) a.findViewById(R.id.clerk_code)).setText(clerkCode);
		a.onClickSignon(null);
		return next(a, MainActivity.class);
	}

	static TrackTabActivity orderTab(MainActivity main) {
		return (TrackTabActivity) main.getLocalActivityManager().getActivity("track");
	}

	/** Answers the latest dialog with the text and the button. */
	static void answer(String text, int button) throws InterruptedException {
		AlertDialog d = waitForAlert();
		if (text != null)
			((android.widget.EditText) findEditText(d.getWindow().getDecorView())).setText(text);
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static android.view.View findEditText(android.view.View v) {
		if (v instanceof android.widget.EditText)
			return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				android.view.View f = findEditText(g.getChildAt(i));
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a dialog other than a progress dialog and returns it. */
	static AlertDialog waitForAlert() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts the activity that the given one started last. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + intent);
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private App() {
	}
}
