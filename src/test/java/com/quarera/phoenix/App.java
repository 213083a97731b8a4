/*
 * Shared steps for the Robolectric tests. They start a BackEnd on the sample data at FTP_PORT,
 * point the app's preferences at it, load the sample program, sign a clerk on, and then drive
 * dialogs and lists by finding their views and clicking them. Every wait goes through waitFor,
 * which idles the main looper between checks so posted results are delivered. signOn must run
 * before orderTab, because it stores the MainActivity that orderTab reads.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
	/**
	 * Used both by the BackEnd constructor and by pointAtBackEnd, so the server preference always
	 * names the port being served.
	 */
	static final int FTP_PORT = 2121;

	/** Starts the back-end stand-in on the sample data, with no tickets. */
	static BackEnd backEnd() throws Exception {
		return backEnd(new File("stubs/backend/data"));
	}

	/**
	 * Starts the back-end stand-in serving the folder. One runs at a time in the JVM: test classes
	 * in other Robolectric sandboxes have their own App, so the running one is kept in the system
	 * properties and stopped through reflection.
	 */
	static synchronized BackEnd backEnd(File folder) throws Exception {
		// Read as Object and stopped by reflection, because another sandbox's BackEnd is a
		// different class and a cast to this one would fail.
		Object running = System.getProperties().get("phoenix.test.backend");
		if (running != null)
			running.getClass().getMethod("stop").invoke(running);
		// Its user and password equal what pointAtBackEnd writes when given "phoenix".
		BackEnd backEnd = new BackEnd(folder, FTP_PORT, "phoenix", "phoenix", 80);
		System.getProperties().put("phoenix.test.backend", backEnd);
		return backEnd;
	}

	static void pointAtBackEnd(String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server", "127.0.0.1:" + FTP_PORT).putString("user", "phoenix")
				.putString("password", password).commit();
	}

	/**
	 * Loads the sample program as the download does, with the system options given (name, value),
	 * signs the clerk on and opens the main screen.
	 */
	static MainActivity signOn(String clerkCode, String... options) throws Exception {
		try (java.io.InputStream in = new java.io.FileInputStream("stubs/backend/data/AX.prg")) {
			Program.getInstance().parseProgram(in);
		}
		// Options come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// for the last name.
		for (int i = 0; i < options.length; i += 2)
			Program.getInstance().getSystemOption().put(options[i], options[i + 1]);
		try (java.io.InputStream in = new java.io.FileInputStream("stubs/backend/data/AX.cfg")) {
			Program.getInstance().parseConfig(in);
		}
		Program.save(RuntimeEnvironment.getApplication());
		SignonActivity a = Robolectric.buildActivity(SignonActivity.class).setup().get();
		((android.widget.EditText) a.findViewById(R.id.clerk_code)).setText(clerkCode);
		a.onClickSignon(null);
		// next fails unless sign-on started MainActivity; the result is kept for orderTab.
		main = next(a, MainActivity.class);
		return main;
	}

	private static MainActivity main;

	/** The order tab of the main screen that signOn opened last. */
	static TrackTabActivity orderTab() {
		// "track" is the id the order tab was started under in the main screen's
		// LocalActivityManager.
		return (TrackTabActivity) main.getLocalActivityManager().getActivity("track");
	}

	/** Creates a new ticket for the table from the order tab's table dialog. */
	static void openTable(int table) throws Exception {
		// Clearing the id first makes the wait end only when the new ticket's id arrives, not on
		// the previous ticket's.
		Track.getInstance().getHeader().setId(0);
		answer(Integer.toString(table), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> Track.getInstance().getHeader().getId() > 0);
	}

	/** Picks up the table's first ticket that the back-end lists, from the table dialog. */
	static void pickupTable(int table) throws Exception {
		Track.getInstance().getHeader().setId(0);
		// The neutral button picks a ticket up instead of opening one; the back-end's tickets then
		// show as a dialog list.
		answer(Integer.toString(table), DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> list() != null);
		ListView lv = list();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		waitFor(() -> Track.getInstance().getHeader().getId() > 0);
	}

	/** Clicks row i of the latest dialog's list. */
	static void pick(int i) throws InterruptedException {
		waitFor(() -> list() != null);
		ListView lv = list();
		// Passes the adapter's own item id, so listeners that use the id see the real one.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		// Delivers what the click posted before the caller checks its effect.
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the order-list row of the entry, opening its item menu, and picks the item named. */
	static void itemMenu(TrackTabActivity order, Ejf ejf, int item) throws InterruptedException {
		android.widget.ExpandableListView lv = (android.widget.ExpandableListView) order.findViewById(R.id.ejf_list);
		android.widget.ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Matched by identity, so the entry must be the same object the adapter holds. If
			// nothing matches, no row is clicked and the wait below times out unless another
			// dialog list is showing.
			if (adapter.getGroup(g) == ejf) {
				adapter.getGroupView(g, true, null, lv).findViewById(R.id.trackItem).performClick();
				break;
			}
		}
		String label = order.getString(item);
		waitFor(() -> list() != null);
		ListView items = list();
		for (int i = 0; i < items.getCount(); i++) {
			// Rows are compared with the string resource's text.
			if (label.equals(items.getItemAtPosition(i))) {
				pick(i);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	/** The list of the latest dialog, when it shows one. */
	static ListView list() {
		Dialog d = latest();
		// Progress dialogs are skipped, so a pending request does not count as the list having
		// arrived.
		if (d == null || !d.isShowing() || d instanceof android.app.ProgressDialog)
			return null;
		return find(d.getWindow().getDecorView(), ListView.class);
	}

	/** Stores a ticket for the table with the PLUs (code, quantity in thousandths) at the back-end. */
	static void storeAtBackEnd(BackEnd b, int table, String... plus) throws Exception {
		String pickup = b.request("<request method=\"pickup\" clerk=\"1\" id=\"other\"><track id=\"0\" table=\""
				+ table + "\" bill=\"0\"/></request>");
		// The leading greedy .* makes each pattern capture from the last matching track element.
		// With no match, replaceAll returns the whole reply, which would then go into the store
		// request.
		String id = pickup.replaceAll("(?s).*<track id=\"(\\d+)\".*", "$1");
		String bill = pickup.replaceAll("(?s).*<track [^>]*bill=\"(\\d+)\".*", "$1");
		StringBuilder sb = new StringBuilder("<request method=\"store\" clerk=\"1\" id=\"other\" printer=\"off\"><track id=\""
				+ id + "\" bill=\"" + bill + "\" table=\"" + table + "\" person=\"0\" location=\"1\" name=\"\">");
		// PLU codes and quantities alternate; a quantity of 1000 is one unit, since quantities are
		// thousandths.
		for (int i = 0; i < plus.length; i += 2)
			sb.append("<plu id=\"0\" quantity=\"").append(plus[i + 1]).append("\">").append(plus[i]).append("</plu>");
		b.request(sb.append("</track></request>").toString());
	}

	/** Answers the latest dialog with the text and the button. */
	static void answer(String text, int button) throws InterruptedException {
		// Waits for an alert, so a progress dialog in front is never answered.
		AlertDialog d = waitForAlert();
		if (text != null) {
			EditText et = find(d.getWindow().getDecorView(), EditText.class);
			// Typed one character at a time with append, so listeners on the field see each
			// character added.
			et.getText().clear();
			for (char c : text.toCharArray())
				et.append(String.valueOf(c));
		}
		// For a button the dialog lacks, getButton returns null and this throws
		// NullPointerException.
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The first view of the type in the tree that is not hidden. */
	static <T extends View> T find(View v, Class<T> type) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// Depth first in child order; a matching group is returned before its children are
		// searched.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T f = find(g.getChildAt(i), type);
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
			// The short sleep lets background threads progress between looper passes until the
			// 15-second deadline.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a dialog other than a progress dialog and returns it. */
	static AlertDialog waitForAlert() throws InterruptedException {
		// ProgressDialog is a subclass of AlertDialog, hence the second check.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts the activity that the given one started last. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity consumes the recorded intent, which must name the expected class;
		// none gives "started null".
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
