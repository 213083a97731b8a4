/*
 * Robolectric tests of taking orders: opening tables, adding and changing items, storing, refused
 * and busy tickets, table status, closing, splitting and signing off. Each test signs a clerk on
 * through App and answers dialogs with App.answer and App.pick. It then checks the Track
 * singleton's header and order list, or the XML the back-end returns for a table through ticket().
 */
package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import backend.BackEnd;

/** Taking orders on the order tab against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Kept so tests can send raw requests and read tables back without going through the app.
	 */
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
	}

	private String ticket(int table) throws Exception {
		// Lists bill 0 of the table and returns the response XML. Tests search it for "<track" to
		// tell whether the table holds a ticket.
		return backEnd.request("<request method=\"list\" id=\"x\"><track table=\"" + table + "\" bill=\"0\"/></request>");
	}

	@Test
	public void openTableAddItemAndStore() throws Exception {
		MainActivity main = App.signOn("1");
		App.openTable(3);
		assertEquals(3, Track.getInstance().getHeader().getTable());
		// Opening table 3 as clerk 1 sets location 1 in the header.
		assertEquals(1, Track.getInstance().getHeader().getLocation());

		main.getTabHost().setCurrentTab(1);
		ShadowLooper.idleMainLooper();
		PluTabActivity menu = (PluTabActivity) main.getLocalActivityManager().getActivity("plu");
		ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.plu_list);
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		menu.onChildClick(list, row, 0, 0, 0);
		android.app.AlertDialog d = App.waitForAlert();
		((ItemPicker) d.findViewById(R.id.item_picker)).setCurrent(2);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2000, ((EjfPlu) Track.getInstance().getEjfList().get(0)).getQuantity());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.store));
		App.waitFor(() -> Track.getInstance().getHeader().getTable() == 0);
		// After storing, table 3's subtotal is 900, for two items at 450.
		assertTrue(ticket(3).contains("subtotal=\"900\""));
	}

	@Test
	public void refusedStoreShowsTheMessageAndThePlu() throws Exception {
		MainActivity main = App.signOn("1");
		App.openTable(3);
		// PLU 202 has no price of its own, so the store is refused.
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("202"), 1000));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.store));
		android.app.AlertDialog d = App.waitForAlert();
		// The message gives the code and text, a blank line, the PLU name, then its code in
		// brackets. After it is answered, the item is still on the order.
		assertEquals("807  Price needed\n\n   Fish of the day\n   [202]", Shadows.shadowOf(d).getMessage().toString());
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Track.getInstance().getEjfList().size());

		// A code that the back-end knows and this program does not is shown as it is.
		Program.getInstance().getPluList().remove(Program.getInstance().getPlu("202"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.store));
		d = App.waitForAlert();
		assertEquals("807  Price needed\n\n   [202]", Shadows.shadowOf(d).getMessage().toString());
	}

	@Test
	public void busyTicketIsRecoveredWithForce() throws Exception {
		App.storeAtBackEnd(backEnd, 3, "101", "1000");
		// A pickup under another request id leaves table 3's ticket held elsewhere before this
		// clerk signs on.
		backEnd.request("<request method=\"pickup\" clerk=\"1\" id=\"other\"><track id=\"1\" table=\"3\" bill=\"0\"/></request>");
		App.signOn("1");
		Track.getInstance().getHeader().setId(0);
		// Table 3 is entered with the neutral button. The first option and a confirmation then
		// take the ticket over, and the header id becomes 1.
		App.answer("3", DialogInterface.BUTTON_NEUTRAL);
		App.pick(0);
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> Track.getInstance().getHeader().getId() == 1);
		assertEquals(1, Track.getInstance().getEjfList().size());
	}

	@Test
	public void billSystemCreatesTheNextBill() throws Exception {
		App.storeAtBackEnd(backEnd, 0, "101", "1000");
		// The string "0" for "track_system" makes sign-on ask for a bill instead of a table.
		App.signOn("1", "track_system", "0");
		assertEquals("Bill", Shadows.shadowOf(App.waitForAlert()).getTitle().toString());
		App.answer("", DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> Track.getInstance().getHeader().getId() > 0);
		// Bill 1 is already stored, so an empty answer opens bill 2.
		assertEquals(2, Track.getInstance().getHeader().getBill());
	}

	@Test
	public void demoModeOpensATableWithoutTheBackEnd() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("demo_mode", true).commit();
		MainActivity main = App.signOn("1");
		assertTrue(main.getTitle().toString().contains("Demo mode"));
		// In demo mode table 5 opens locally, and the back-end never sees a ticket for it.
		App.answer("5", DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, Track.getInstance().getHeader().getTable());
		assertFalse(ticket(5).contains("<track"));
	}

	@Test
	public void statusButtonChangesTableAndAFailedChangePutsItBack() throws Exception {
		App.signOn("1");
		App.openTable(3);
		TrackTabActivity order = App.orderTab();
		order.statusOnClick(null);
		App.pick(0);
		// The first status option moves the order to table 10, and the back-end ticket then shows
		// location 2.
		App.answer("10", DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> Track.getInstance().getHeader().getLocation() == 2);
		assertTrue(ticket(10).contains("location=\"2\""));

		order.statusOnClick(null);
		App.pick(0);
		// Moving to table 99 fails. The second answer dismisses the error, and the header keeps
		// table 10.
		App.answer("99", DialogInterface.BUTTON_POSITIVE);
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(10, Track.getInstance().getHeader().getTable());

		order.statusOnClick(null);
		App.pick(2);
		// The third and fourth options set the person count to 4 and the name to "Smith".
		App.answer("4", DialogInterface.BUTTON_POSITIVE);
		order.statusOnClick(null);
		App.pick(3);
		App.answer("Smith", DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, Track.getInstance().getHeader().getPerson());
		assertEquals("Smith", Track.getInstance().getHeader().getName());
	}

	@Test
	public void itemMenuRepeatsChangesAndDeletes() throws Exception {
		App.signOn("1");
		App.openTable(3);
		TrackTabActivity order = App.orderTab();
		List<Ejf> list = Track.getInstance().getEjfList();
		EjfPlu fish = new EjfPlu(Program.getInstance().getPlu("202"), 1000);
		list.add(fish);
		// onResume is called so the order tab shows the item added straight to the list.
		order.onResume();

		App.itemMenu(order, fish, R.string.unit_price);
		// For clerk "1" a unit price of 3500 is accepted.
		App.answer("3500", DialogInterface.BUTTON_POSITIVE);
		assertEquals(3500, fish.getPrice());
		App.itemMenu(order, fish, R.string.repeat);
		// Repeat appends a second entry. The complimentary and delete actions below act on that
		// copy.
		assertEquals(2, list.size());
		App.itemMenu(order, list.get(1), R.string.complimentary);
		assertTrue(((EjfPlu) list.get(1)).isComplimentary());
		App.itemMenu(order, list.get(1), R.string.delete);
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		// After the delete is confirmed, the entry stays in the list but is marked deleted.
		assertTrue(list.get(1).isDeleted());
		App.itemMenu(order, fish, R.string.cooking_instruction);
		assertEquals(InstructionActivity.class.getName(),
				Shadows.shadowOf(order).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unitPriceAboveTheMaximumIsRefusedWithoutOverride() throws Exception {
		App.signOn("2");
		App.openTable(3);
		TrackTabActivity order = App.orderTab();
		EjfPlu fish = new EjfPlu(Program.getInstance().getPlu("202"), 1000);
		Track.getInstance().getEjfList().add(fish);
		order.onResume();
		App.itemMenu(order, fish, R.string.unit_price);
		App.answer("3500", DialogInterface.BUTTON_POSITIVE);
		// For clerk "2" the same 3500 is refused, and the price stays at -1.
		assertEquals(-1, fish.getPrice());
	}

	@Test
	public void quantityChangeOnTheRow() throws Exception {
		App.signOn("1");
		App.openTable(3);
		TrackTabActivity order = App.orderTab();
		EjfPlu wine = new EjfPlu(Program.getInstance().getPlu("302"), 500);
		// Wine starts at 500 thousandths, and link group 1 is set on PLU 302 before the quantity
		// is changed.
		Program.getInstance().getPlu("302").setLinkPluGroup(1);
		EjfPlu soup = new EjfPlu(Program.getInstance().getPlu("101"), 1000);
		Track.getInstance().getEjfList().add(wine);
		Track.getInstance().getEjfList().add(soup);
		order.onResume();
		ExpandableListView lv = (ExpandableListView) order.findViewById(R.id.ejf_list);
		// Group view 1 is the soup. Its quantity button opens the picker, and 3 gives 3000.
		lv.getExpandableListAdapter().getGroupView(1, true, null, lv).findViewById(R.id.quantity).performClick();
		android.app.AlertDialog d = App.waitForAlert();
		((ItemPicker) d.findViewById(R.id.item_picker)).setCurrent(3);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3000, soup.getQuantity());
		lv.getExpandableListAdapter().getGroupView(0, true, null, lv).findViewById(R.id.quantity).performClick();
		// A lone point is answered first, and then "1.001" gives 1001 thousandths. Changing the
		// quantity adds the linked "Bread" child.
		App.answer(".", DialogInterface.BUTTON_POSITIVE);
		App.answer("1.001", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1001, wine.getQuantity());
		assertEquals("Bread", ((EjfPlu) wine.getChildList().get(0)).getPlu().getName());
	}

	@Test
	public void subtotalBillPrintsAndDiscardUndoes() throws Exception {
		MainActivity main = App.signOn("1");
		App.openTable(3);
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("101"), 1000));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.subtotalbill));
		App.waitFor(() -> Track.getInstance().getHeader().getTable() == 0);
		// A subtotal bill stores the order, so table 3 then holds a subtotal of 450.
		assertTrue(ticket(3).contains("subtotal=\"450\""));

		App.openTable(2);
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("101"), 1000));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.discard));
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> Track.getInstance().getHeader().getTable() == 0);
		// Discarding after confirmation leaves no ticket for table 2 at the back-end.
		assertFalse(ticket(2).contains("<track"));
	}

	@Test
	public void closeAndSplitStoreThenOpenTheirScreens() throws Exception {
		MainActivity main = App.signOn("1");
		App.openTable(3);
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("101"), 2000));
		// The item menu of a seat leaves the seat as the argument when the close screen returns.
		EjfSeat seat = new EjfSeat();
		Track.getInstance().getEjfList().add(seat);
		App.orderTab().onResume();
		App.itemMenu(App.orderTab(), seat, R.string.delete);
		// The negative answer keeps the seat in the order before the close action runs.
		App.answer(null, DialogInterface.BUTTON_NEGATIVE);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.close));
		App.waitFor(() -> Shadows.shadowOf((android.app.Activity) main).peekNextStartedActivity() != null);
		Intent close = Shadows.shadowOf((android.app.Activity) main).getNextStartedActivity();
		assertEquals(MediaCloseActivity.class.getName(), close.getComponent().getClassName());
		// Closing stores first, giving a subtotal of 900 for two soups and marking the first item
		// as stored, before the close screen is started.
		assertEquals(900, Track.getInstance().getHeader().getSubtotal());
		assertTrue(Track.getInstance().getEjfList().get(0).isStored());
		// A cancelled result is returned to the order tab before the split action is tried.
		Shadows.shadowOf(App.orderTab()).receiveResult(close, android.app.Activity.RESULT_CANCELED, null);

		main.onOptionsItemSelected(new RoboMenuItem(R.id.split));
		App.waitFor(() -> Shadows.shadowOf((android.app.Activity) main).peekNextStartedActivity() != null);
		assertEquals(SplitActivity.class.getName(),
				Shadows.shadowOf((android.app.Activity) main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signOffAndForcedSignOffFinishTheMainScreen() throws Exception {
		MainActivity main = App.signOn("1");
		// Answering the first prompt after sign-on with the negative button finishes the main
		// screen.
		App.answer(null, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());

		main = App.signOn("1");
		App.openTable(3);
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			long down = SystemClock.uptimeMillis();
			// The key event's time is 3500 ms after its down time, so the back key counts as held.
			// Only the positive answer then finishes the main screen.
			App.orderTab().onKeyDown(KeyEvent.KEYCODE_BACK,
					new KeyEvent(down, down + 3500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
			App.answer(null, button);
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, main.isFinishing());
		}
		// After the forced sign-off, no table is open in the header.
		assertEquals(0, Track.getInstance().getHeader().getTable());
	}
}
