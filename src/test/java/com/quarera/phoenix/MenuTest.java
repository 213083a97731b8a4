/*
 * Robolectric tests that sign a clerk on, open table 3, switch the main screen to its second tab
 * and drive the menu tab and the screens it starts: instruction, condiment group, set menu,
 * condiment and handwriting. The helpers share state. signOn fills main and menu. screen records
 * the started intent in started, and back later hands that intent, with the finished screen's
 * result code and data, to the activity that started it, so screen must run before back. Tests
 * assert on the order list held by the Track singleton. Several end by storing the order and
 * searching the XML that backEnd returns for table 3.
 */
package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.BackEnd;

/** The menu tab and the item screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	/**
	 * Kept from App.backEnd() so that storedTicket can send raw XML requests to it.
	 */
	private BackEnd backEnd;
	private MainActivity main;
	private PluTabActivity menu;
	/**
	 * Intent of the last screen seen by screen(); back() passes it to receiveResult as the
	 * request. It stays null until screen() has run in a test.
	 */
	private Intent started;

	/**
	 * Runs before every test, so each test starts with the back-end handle and the app pointed at
	 * "phoenix".
	 */
	@Before
	public void setUp() throws Exception {
		backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
	}

	/**
	 * Preferences come in name/value pairs. A value of exactly "true" is stored as a boolean and
	 * any other value as a string, so signOn("1", "menu_sort", "sort_plu") stores the string
	 * "sort_plu". An odd count of prefs throws at prefs[i + 1].
	 */
	private void signOn(String clerk, String... prefs) throws Exception {
		android.content.SharedPreferences.Editor e =
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < prefs.length; i += 2) {
			if (prefs[i + 1].equals("true"))
				e.putBoolean(prefs[i], true);
			else
				e.putString(prefs[i], prefs[i + 1]);
		}
		// The preferences are committed before App.signOn so that the screens it creates already
		// read them.
		e.commit();
		main = App.signOn(clerk);
		App.openTable(3);
		main.getTabHost().setCurrentTab(1);
		// Idling lets the menu tab's activity be created before it is fetched by the "plu" id.
		ShadowLooper.idleMainLooper();
		menu = (PluTabActivity) main.getLocalActivityManager().getActivity("plu");
	}

	private ExpandableListView list() {
		// Looked up again on every call, so it follows whichever menu instance signOn last set.
		return (ExpandableListView) menu.findViewById(R.id.plu_list);
	}

	/** Stores the order and returns the ticket that the back-end then holds for table 3. */
	private String storedTicket() throws Exception {
		// The store is done when the header's table drops back to 0. The pickup that follows asks
		// for table 3, bill 1, and its response text is returned.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.store));
		App.waitFor(() -> Track.getInstance().getHeader().getTable() == 0);
		return backEnd.request("<request method=\"pickup\" clerk=\"1\" id=\"x\"><track id=\"1\" table=\"3\" bill=\"1\"/></request>");
	}

	/** Taps a row of the menu list; a dialog that opens is answered with the quantity. */
	private View tap(int group, int child, String quantity) throws Exception {
		// The row is built from the adapter rather than from laid-out children, so it works
		// without a layout pass. It is also returned so callers can read the quantity text that
		// the tap leaves on it.
		View row = list().getExpandableListAdapter().getChildView(group, child, false, null, list());
		menu.onChildClick(list(), row, group, child, 0);
		// A null quantity means the caller expects no quantity dialog after this tap.
		if (quantity != null)
			App.answer(quantity, DialogInterface.BUTTON_POSITIVE);
		return row;
	}

	/** The screen started last, built; its intent is kept for the result. */
	private <T extends Activity> T screen(Class<T> type) throws Exception {
		// The intent is only peeked, so it stays queued for App.next while a copy is kept in
		// started for back().
		App.waitFor(() -> Shadows.shadowOf((Activity) main).peekNextStartedActivity() != null);
		started = Shadows.shadowOf((Activity) main).peekNextStartedActivity();
		return App.next(main, type);
	}

	/** Hands the finished screen's result to the activity that started it. */
	private void back(Activity from, Activity to) {
		// Asserting first makes a screen that did not close fail here instead of delivering a
		// stale result.
		assertTrue(from.isFinishing());
		Shadows.shadowOf(to).receiveResult(started, Shadows.shadowOf(from).getResultCode(),
				Shadows.shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private void price(String price) throws Exception {
		AlertDialog d = App.waitForAlert();
		((EditText) d.findViewById(R.id.price)).setText(price);
		// The positive button is clicked directly, and the looper is idled so the entered price
		// reaches the order before the caller checks it.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private EjfPlu last() {
		List<Ejf> l = Track.getInstance().getEjfList();
		// The list must not be empty and must end with a PLU entry; otherwise the index or the
		// cast throws.
		return (EjfPlu) l.get(l.size() - 1);
	}

	@Test
	public void buttonLayoutListsPagesWithCaptionsAndQuantities() throws Exception {
		// Two pages are listed, and page 0's caption is "Starters". Tapping child 1 with quantity
		// 2 writes "2 x" on that same row.
		signOn("1");
		assertEquals(2, list().getExpandableListAdapter().getGroupCount());
		assertEquals("Starters", list().getExpandableListAdapter().getGroup(0));
		View row = tap(0, 1, "2");
		assertEquals("Green salad", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals("2 x", ((TextView) row.findViewById(R.id.quantity)).getText().toString());
		((Spinner) menu.findViewById(R.id.major_group)).setSelection(2);
		ShadowLooper.idleMainLooper();
		// Position 2 of the major-group spinner leaves this layout with no groups at all.
		assertEquals(0, list().getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void majorGroupAndSortGroupViewsLeaveCondimentsOut() throws Exception {
		// The string "sort_plu" under "menu_sort" gives two groups, with four entries in the
		// first.
		signOn("1", "menu_sort", "sort_plu");
		assertEquals(2, list().getExpandableListAdapter().getGroupCount());
		assertEquals(4, list().getExpandableListAdapter().getChildrenCount(0));
		menu.finish();
		PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("menu_sort", "major_group").commit();
		// mCollapse is a static flag, and onResume is called directly, so the list reloads under
		// the new sort in the same activity.
		PluTabActivity.mCollapse = true;
		menu.onResume();
		ShadowLooper.idleMainLooper();
		// Under the major-group sort a third group, "Extras", holds one entry.
		assertEquals("Extras", list().getExpandableListAdapter().getGroup(2));
		assertEquals(1, list().getExpandableListAdapter().getChildrenCount(2));

		// Back from the button layout, the sort-group view shows PLU names, not button captions.
		for (String sort : new String[] { "button_layout", "sort_plu" }) {
			PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("menu_sort", sort).commit();
			PluTabActivity.mCollapse = true;
			menu.onResume();
			ShadowLooper.idleMainLooper();
		}
		// After the round trip the row's text must equal the PLU's own name from the adapter, not
		// a button caption.
		View row = list().getExpandableListAdapter().getChildView(0, 0, false, null, list());
		assertEquals(((Plu) list().getExpandableListAdapter().getChild(0, 0)).getName(),
				((TextView) row.findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void layoutWithoutGroupButtonsListsPageZeroButtons() throws Exception {
		signOn("1");
		// The program has one button page 0 with two buttons and an empty plup page 0. PLU 401 is
		// marked as a condiment through ind_cond.
		String program = "<program system=\"AX-3000\"><clerk name=\"A\" code=\"1\" security=\"1\" location=\"1\""
				+ " destination=\"0\"/><plu code=\"101\" name=\"Tomato soup\"><price num=\"1\">450</price></plu>"
				+ "<plu code=\"401\" name=\"Fries\"><price num=\"1\">300</price><ind_cond en=\"1\"/></plu>"
				+ "<area type=\"plub\" size=\"2 2\"/><plub page=\"0\"><button num=\"0\" subject=\"101\"><caption>Soup"
				+ "</caption></button><button num=\"1\" subject=\"401\"><caption>Fries</caption></button></plub>"
				+ "<plup page=\"0\"></plup></program>";
		// parseProgram returns true when the program is accepted; the activities built afterwards
		// read this program.
		assertTrue(Program.getInstance().parseProgram(new java.io.ByteArrayInputStream(program.getBytes("UTF-8"))));
		PluTabActivity tab = org.robolectric.Robolectric.buildActivity(PluTabActivity.class).setup().get();
		ExpandableListView lv = (ExpandableListView) tab.findViewById(R.id.plu_list);
		// Only page 0's buttons are listed, as one group, and its first child resolves to PLU
		// 101's name.
		assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("Tomato soup", ((Plu) lv.getExpandableListAdapter().getChild(0, 0)).getName());

		// Quantities are kept in thousandths, so 1000 is one item. The argument must be set before
		// the condiment screen is built, and that screen lists just the Fries button.
		Track.getInstance().setArgument(new EjfPlu(Program.getInstance().getPlu("101"), 1000));
		CondimentActivity cond = org.robolectric.Robolectric.buildActivity(CondimentActivity.class).setup().get();
		lv = (ExpandableListView) cond.findViewById(R.id.plu_list);
		assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("Fries", ((Plu) lv.getExpandableListAdapter().getChild(0, 0)).getName());
	}

	@Test
	public void instantQuantityCombinesTaps() throws Exception {
		// The value "true" is stored as a boolean, so no quantity dialog appears.
		signOn("1", "instant_quantity", "true");
		tap(0, 0, null);
		tap(0, 0, null);
		// Two taps on the same row make one entry of 2000, that is 2 × 1000, instead of two
		// entries.
		assertEquals(1, Track.getInstance().getEjfList().size());
		assertEquals(2000, last().getQuantity());
	}

	@Test
	public void steakRunsInstructionCondimentGroupAndLinkPlus() throws Exception {
		// The steak opens the instruction screen first and the condiment group screen second; each
		// result is returned with back() before the next screen is taken.
		signOn("1");
		tap(1, 0, "1");
		EjfPlu steak = last();
		InstructionActivity inst = screen(InstructionActivity.class);
		ListView choices = (ListView) inst.findViewById(R.id.inst_list);
		assertEquals(3, choices.getCount());
		// A null view is enough here because only the position is used for the choice.
		choices.performItemClick(null, 0, 0);
		inst.onClickOk(null);
		back(inst, menu);

		CondimentGroupActivity group = screen(CondimentGroupActivity.class);
		ListView sauces = (ListView) group.findViewById(R.id.plu_list);
		// The sauce row is clicked with its real view and then answered with quantity 1.
		sauces.performItemClick(sauces.getAdapter().getView(0, null, sauces), 0, 0);
		App.answer("1", DialogInterface.BUTTON_POSITIVE);
		group.onClickOk(group.findViewById(R.id.ok_button));
		back(group, menu);

		// The children follow a fixed order: the instruction, the condiment from group 1, then the
		// linked PLU "Bread".
		List<Ejf> children = steak.getChildList();
		assertEquals("Rare", ((EjfInstruction) children.get(0)).getText());
		assertEquals(1, ((EjfPlu) children.get(1)).getCondimentGroup());
		assertEquals("Bread", ((EjfPlu) children.get(2)).getPlu().getName());

		String ticket = storedTicket();
		// The stored ticket carries all three: the instruction text, the condimentGroup attribute
		// and the linkPlu flag.
		assertTrue(ticket, ticket.contains(">Rare</instruction>") && ticket.contains("condimentGroup=\"1\"")
				&& ticket.contains("linkPlu=\"true\""));
	}

	@Test
	public void condimentGroupBelowItsMinimumAsksFirst() throws Exception {
		signOn("1");
		// Quantity 2 is ordered, and the instruction screen is closed with no choice before the
		// condiment group screen opens.
		tap(1, 0, "2");
		InstructionActivity inst = screen(InstructionActivity.class);
		inst.onClickOk(null);
		back(inst, menu);
		CondimentGroupActivity group = screen(CondimentGroupActivity.class);
		// The info line shows the count chosen so far as 0.
		assertEquals("0 / 2 : 4", ((TextView) group.findViewById(R.id.course_info)).getText().toString());
		group.onClickOk(group.findViewById(R.id.ok_button));
		// OK with nothing chosen raises a dialog and keeps the screen open. It closes only after
		// that dialog is confirmed.
		assertFalse(group.isFinishing());
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(group.isFinishing());
	}

	@Test
	public void setMenuTakesAnItemOfEachCourse() throws Exception {
		signOn("1");
		// The set menu is group 1, child 2. One item is taken on the first course tab and one on
		// the second, each with quantity 1.
		tap(1, 2, "1");
		EjfPlu lunch = last();
		SetMenuActivity set = screen(SetMenuActivity.class);
		ListView courses = (ListView) set.findViewById(R.id.plu_list);
		courses.performItemClick(courses.getAdapter().getView(0, null, courses), 0, 0);
		App.answer("1", DialogInterface.BUTTON_POSITIVE);
		set.getTabHost().setCurrentTab(1);
		courses.performItemClick(courses.getAdapter().getView(1, null, courses), 1, 1);
		App.answer("1", DialogInterface.BUTTON_POSITIVE);
		set.onClickOk(set.findViewById(R.id.ok_button));
		// OK closes the screen without back(), so the children are checked straight on the parent
		// entry.
		assertTrue(set.isFinishing());
		assertEquals(1, ((EjfPlu) lunch.getChildList().get(0)).getCourse());
		assertEquals("Fish of the day", ((EjfPlu) lunch.getChildList().get(1)).getPlu().getName());

		String ticket = storedTicket();
		// The (?s) flag lets .* span line breaks, so the regex finds a course="2" element whose
		// text is 202 anywhere in the ticket.
		assertTrue(ticket, ticket.contains("subtotal=\"2200\"") && ticket.contains("course=\"1\"")
				&& ticket.matches("(?s).*course=\"2\"[^>]*>202<.*"));

		// A first course with no items has no tab, so the screen opens on the course that has one.
		Program.getInstance().getSetMenuList().get(0).getCourse(0).getPluCodeList().clear();
		// A ready lunch entry is built with the fish already in course 2 and set as the argument
		// for a fresh screen.
		EjfPlu fish = new EjfPlu(Program.getInstance().getPlu("202"), 1000);
		fish.setCourse(2);
		lunch = new EjfPlu(Program.getInstance().getPlu("501"), 1000);
		lunch.addChild(fish);
		Track.getInstance().setArgument(lunch);
		set = org.robolectric.Robolectric.buildActivity(SetMenuActivity.class).setup().get();
		// Two rows show that the list belongs to the second course.
		assertEquals(2, ((ListView) set.findViewById(R.id.plu_list)).getAdapter().getCount());
	}

	@Test
	public void priceAndModifierDialogs() throws Exception {
		// For clerk "2", the first price of 3500 adds nothing. A second price dialog then takes
		// 2500, and that price is kept on the new entry.
		signOn("2");
		tap(1, 1, null);
		price("3500");
		assertTrue(Track.getInstance().getEjfList().isEmpty());
		price("2500");
		assertEquals(2500, last().getPrice());

		((Spinner) menu.findViewById(R.id.major_group)).setSelection(1);
		ShadowLooper.idleMainLooper();
		// On major group 1 the first item asks for a quantity and then a modifier. Pick 1 sets
		// modifier 1, and the title becomes "Large Cola".
		tap(0, 0, "1");
		App.pick(1);
		assertEquals(1, last().getModifier());
		assertEquals("Large Cola", last().getTitle(menu));
	}

	@Test
	public void decimalQuantityAndSearch() throws Exception {
		signOn("1", "menu_search", "name");
		// With "menu_search" set to "name", the search box matches "WI" to exactly one PLU, "House
		// wine".
		main.onOptionsItemSelected(new RoboMenuItem(R.id.plu_search));
		ShadowLooper.idleMainLooper();
		EditText search = (EditText) menu.findViewById(R.id.search_edit);
		search.setText("WI");
		ListView found = (ListView) menu.findViewById(R.id.search_list);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		// A lone decimal point adds nothing. "2.03" then becomes 2030 thousandths.
		App.answer(".", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Track.getInstance().getEjfList().isEmpty());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		App.answer("2.03", DialogInterface.BUTTON_POSITIVE);
		assertEquals("House wine", last().getPlu().getName());
		assertEquals(2030, last().getQuantity());

		// A keyboard that hands the point over as styled text still gets the point after four
		// digits.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		AlertDialog d = App.waitForAlert();
		EditText et = App.find(d.getWindow().getDecorView(), EditText.class);
		// The point arrives as a SpannableString between plain digits, so 1234.5 becomes 1234500
		// thousandths.
		for (CharSequence c : new CharSequence[] { "1", "2", "3", "4", new android.text.SpannableString("."), "5" })
			et.append(c);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1234500, last().getQuantity());
	}

	@Test
	public void condimentScreenAddsFreeCondiments() throws Exception {
		signOn("1");
		tap(0, 0, "1");
		// The condiment screen is reached from the item menu on the order tab (tab 0), with the
		// soup as the entry.
		main.getTabHost().setCurrentTab(0);
		App.itemMenu(App.orderTab(), last(), R.string.condiment);
		EjfPlu soup = last();
		CondimentActivity cond = screen(CondimentActivity.class);
		((Spinner) cond.findViewById(R.id.major_group)).setSelection(2);
		ShadowLooper.idleMainLooper();
		ExpandableListView lv = (ExpandableListView) cond.findViewById(R.id.plu_list);
		View row = lv.getExpandableListAdapter().getChildView(0, 0, false, null, lv);
		// Decimal quantity is allowed on PLU 401 before the click. Even so, a lone "." adds
		// nothing, and "2" then gives 2000.
		Program.getInstance().getPlu("401").setDecimalQuantityPermitted();
		cond.onChildClick(lv, row, 0, 0, 0);
		App.answer(".", DialogInterface.BUTTON_POSITIVE);
		cond.onChildClick(lv, row, 0, 0, 0);
		App.answer("2", DialogInterface.BUTTON_POSITIVE);
		cond.onClickOk(null);
		// OK attaches the Fries entry to the soup as a condiment child.
		EjfPlu fries = (EjfPlu) soup.getChildList().get(0);
		assertEquals("Fries", fries.getPlu().getName());
		assertTrue(fries.isCondiment());
		assertEquals(2000, fries.getQuantity());
	}

	@Test
	public void instructionEditsAndIgnoresBlankText() throws Exception {
		signOn("1");
		tap(0, 0, "1");
		EjfPlu soup = last();
		// The instruction child is set as the argument, so the screen opens in edit mode with its
		// text filled in.
		soup.addChild(new EjfInstruction("No salt"));
		Track.getInstance().setArgument(soup.getChildList().get(0));
		InstructionActivity inst = org.robolectric.Robolectric.buildActivity(InstructionActivity.class).setup().get();
		EditText et = (EditText) inst.findViewById(R.id.inst_edit);
		assertEquals("No salt", et.getText().toString());
		et.setText("Very hot, please, no salt at all");
		inst.onClickOk(null);
		// Longer text is cut to its first 20 characters, leaving "Very hot, please, no".
		assertEquals("Very hot, please, no", ((EjfInstruction) soup.getChildList().get(0)).getText());

		// This time the argument is the soup itself. Blank text cancels the screen, and no second
		// child is added.
		Track.getInstance().setArgument(soup);
		inst = org.robolectric.Robolectric.buildActivity(InstructionActivity.class).setup().get();
		((EditText) inst.findViewById(R.id.inst_edit)).setText("   ");
		inst.onClickOk(null);
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(inst).getResultCode());
		assertEquals(1, soup.getChildList().size());
	}

	@Test
	public void handwrittenNoteIsAddedAndStored() throws Exception {
		signOn("1");
		tap(0, 0, "1");
		EjfPlu soup = last();
		main.getTabHost().setCurrentTab(0);
		App.itemMenu(App.orderTab(), soup, R.string.handwrite_instruction);
		HandwriteActivity hw = screen(HandwriteActivity.class);
		ImageView pad = (ImageView) hw.findViewById(R.id.image);
		// All three events share one timestamp. A stroke from (10,10) to (200,60) draws the note.
		long t = SystemClock.uptimeMillis();
		hw.onTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		hw.onTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 60, 0));
		hw.onTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 60, 0));
		hw.onClickOk(null);
		Bitmap note = ((EjfHandwrite) soup.getChildList().get(0)).getBitmap();
		// The note is saved at 192 × 64 pixels whatever the pad's own size.
		assertEquals(192, note.getWidth());
		assertEquals(64, note.getHeight());

		String ticket = storedTicket();
		// The ticket from the back-end is parsed back. The pixel loop covers the full 192 × 64
		// note and expects more than 20 white pixels to survive the round trip.
		List<Ejf> back = TrackRequest.parsePickupResponse(ticket, new TrackHeader());
		Bitmap stored = ((EjfHandwrite) back.get(0).getChildList().get(0)).getBitmap();
		int set = 0;
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 192; x++)
				if (stored.getPixel(x, y) == Color.WHITE)
					set++;
		assertTrue(set > 20);
	}

	@Test
	public void pluImagesShowAndCanBeDeleted() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("plu_image", true).commit();
		// A 40 × 30 red JPEG is written as PLU 101's image before sign-on, with external storage
		// mounted and "plu_image" on.
		File dir = new File(SignonActivity.createImageDir());
		File image = new File(dir, SignonActivity.getImageFile("101"));
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		signOn("1");
		View row = list().getExpandableListAdapter().getChildView(0, 0, false, null, list());
		ImageView iv = (ImageView) row.findViewById(R.id.image);
		// The image loads asynchronously, so the test waits until the row's drawable has a bitmap.
		// It is shown 120 pixels wide.
		App.waitFor(() -> ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap() != null);
		assertEquals(120, ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());

		// A gallery pick whose provider has no row changes nothing; one with the file's path copies it.
		Track.getInstance().setArgument(new EjfPlu(Program.getInstance().getPlu("201"), 1000));
		CondimentGroupActivity group = org.robolectric.Robolectric.buildActivity(CondimentGroupActivity.class).setup().get();
		ListView sauces = (ListView) group.findViewById(R.id.plu_list);
		File sauce = new File(dir, SignonActivity.getImageFile("402"));
		File picked = new File(dir, "picked.jpg");
		java.nio.file.Files.copy(image.toPath(), picked.toPath());
		// The first pass gives a cursor with no rows and the second gives one row with the copied
		// file's path. Each pass gets its own URI, ending in 0 or 1, from the row count.
		for (Object[][] rows : new Object[][][] { {}, { { picked.getPath() } } }) {
			sauces.getAdapter().getView(0, null, sauces).findViewById(R.id.image).performLongClick();
			App.pick(1);
			// The started intent is taken off the queue, so each pass reads only its own request
			// code.
			int pick = Shadows.shadowOf((Activity) group).getNextStartedActivityForResult().requestCode;
			org.robolectric.fakes.RoboCursor cursor = new org.robolectric.fakes.RoboCursor();
			cursor.setColumnNames(java.util.Arrays.asList(android.provider.MediaStore.Images.Media.DATA));
			cursor.setResults(rows);
			android.net.Uri uri = android.net.Uri.parse("content://gallery/images/" + rows.length);
			Shadows.shadowOf(group.getContentResolver()).setCursor(uri, cursor);
			group.onActivityResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
			// PLU 402's image file exists only after the pass whose row carries a path.
			assertEquals(rows.length > 0, sauce.exists());
		}

		iv.performLongClick();
		// The third choice on the row image's long-press menu deletes PLU 101's file.
		App.pick(2);
		assertFalse(image.exists());
	}
}
