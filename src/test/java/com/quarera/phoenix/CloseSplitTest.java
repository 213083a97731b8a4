/*
 * Each test starts from a fresh back-end, with clerk 1 signed on, a new ticket for table 3 and two
 * of PLU 101 (quantity 2000) put straight into the current ticket. open picks a main-screen menu
 * command, waits until the main screen has started an activity, and builds that screen. tickets
 * lists table 3's tickets at the back-end, so a test can check what was stored or closed.
 */
package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import backend.BackEnd;

/** The payment screen and the split screen, opened from the order tab. */
@RunWith(RobolectricTestRunner.class)
public class CloseSplitTest {
	private BackEnd backEnd;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
		main = App.signOn("1");
		App.openTable(3);
		// Added to the ticket's list directly, bypassing the order screen, so the payment and
		// split screens find it when opened.
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("101"), 2000));
	}

	private String tickets() throws Exception {
		return backEnd.request("<request method=\"list\" id=\"x\"><track table=\"3\" bill=\"0\"/></request>");
	}

	private <T extends android.app.Activity> T open(int command, Class<T> screen) throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(command));
		// peekNextStartedActivity leaves the intent recorded, so App.next can still consume it.
		App.waitFor(() -> org.robolectric.Shadows.shadowOf((android.app.Activity) main).peekNextStartedActivity() != null);
		return App.next(main, screen);
	}

	@Test
	public void closeWithCashPrintsReceiptAndClosesTheTicket() throws Exception {
		MediaCloseActivity close = open(R.id.close, MediaCloseActivity.class);
		// $9.00 for quantity 2000 means PLU 101 costs $4.50 each, which matches the two subtotals
		// of 450 in the split test.
		assertEquals("$9.00", ((EditText) close.findViewById(R.id.subtotal)).getText().toString());
		assertEquals("$9.00", ((EditText) close.findViewById(R.id.amount1)).getText().toString());
		Button ok = (Button) close.findViewById(R.id.media_ok);
		assertTrue(ok.isEnabled());
		close.onClickOk(ok);
		App.waitFor(close::isFinishing);
		assertFalse(tickets().contains("<track"));
		assertTrue(Track.getInstance().getEjfList().isEmpty());
	}

	@Test
	public void shortPaymentBlocksOkUntilForeignCurrencyCoversIt() throws Exception {
		MediaCloseActivity close = open(R.id.close, MediaCloseActivity.class);
		close.onClickAmount(close.findViewById(R.id.amount1));
		// Paying 500 (five dollars) against $9.00 leaves $4.00 short, shown negative in red, and
		// OK stays disabled.
		App.answer("500", DialogInterface.BUTTON_POSITIVE);
		EditText change = (EditText) close.findViewById(R.id.change);
		assertEquals("- $4.00", change.getText().toString());
		assertEquals(Color.RED, change.getCurrentTextColor());
		assertFalse(close.findViewById(R.id.media_ok).isEnabled());

		((Spinner) close.findViewById(R.id.media2)).setSelection(1);
		ShadowLooper.idleMainLooper();
		close.onClickAmount(close.findViewById(R.id.amount2));
		// Answering with no text accepts the amount the dialog offers in the second currency,
		// which covers the remaining $4.00 and enables OK.
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("E3,20", ((EditText) close.findViewById(R.id.amount2)).getText().toString());
		assertTrue(close.findViewById(R.id.media_ok).isEnabled());
	}

	@Test
	public void destinationAsksTheSubtotalForIt() throws Exception {
		// Set before the screen opens, so the screen reads it.
		Program.getInstance().getSystemOption().put("only_one_destination", "1");
		MediaCloseActivity close = open(R.id.close, MediaCloseActivity.class);
		Spinner destination = (Spinner) close.findViewById(R.id.destination);
		destination.setSelection(2);
		// The subtotal for the chosen destination is asked of the back-end, so the test waits
		// until it shows $10.00.
		App.waitFor(() -> "$10.00".equals(((EditText) close.findViewById(R.id.subtotal)).getText().toString()));
	}

	@Test
	public void splitMovesAQuantityToANewBill() throws Exception {
		SplitActivity split = open(R.id.split, SplitActivity.class);
		ListView first = (ListView) split.findViewById(R.id.first_list);
		// Clicking the first row asks for a quantity; moving 1 of the 2 leaves 1000 on the
		// original entry.
		first.performItemClick(first.getAdapter().getView(0, null, first), 0, 0);
		App.answer("1", DialogInterface.BUTTON_POSITIVE);
		split.onClickOk(null);
		App.waitFor(split::isFinishing);
		String list = tickets();
		assertTrue(list, list.contains("bill=\"2\""));
		// Both bills then hold one unit at 450, so the subtotal marker occurs twice.
		assertEquals(2, list.split("subtotal=\"450\"").length - 1);
		assertEquals(1000, ((EjfPlu) Track.getInstance().getEjfList().get(0)).getQuantity());
	}

	@Test
	public void splitRowsKeepNoRecycledTapAndIgnoreALonePoint() throws Exception {
		((EjfPlu) Track.getInstance().getEjfList().get(0)).addChild(new EjfInstruction("No salt"));
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("302"), 1500));
		SplitActivity split = open(R.id.split, SplitActivity.class);
		EjfPlu soup = (EjfPlu) Track.getInstance().getEjfList().get(0);
		EjfPlu wine = (EjfPlu) Track.getInstance().getEjfList().get(1);
		ListView first = (ListView) split.findViewById(R.id.first_list);
		android.view.View soupRow = first.getAdapter().getView(0, null, first);
		// The soup row's view is reused for row 1, its instruction; tapping the quantity there
		// must not split the soup.
		first.getAdapter().getView(1, soupRow, first).findViewById(R.id.quantity).performClick();
		assertEquals(0, soup.getSplit());

		first.performItemClick(first.getAdapter().getView(2, null, first), 2, 0);
		// A lone point is not a quantity, so the wine's split stays 0.
		App.answer(".", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, wine.getSplit());
	}
}
