/*
 * Tests the main screen against a fresh back-end that is started before each test, with
 * preferences pointing at it; each test signs its own clerk on. stroke rebuilds a gesture as
 * points along straight segments for the names it knows, or as a circle for any other name.
 * gestureLibraryRecognisesEachStroke checks that the raw gesture library ranks each name first.
 * The other tests call the screen's handlers directly and read the results from Track and the
 * back-end.
 */
package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

/** The main screen: tabs, options menu, gestures and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
	}

	/** The strokes of res/raw/gestures, drawn again. */
	static Gesture stroke(String name) {
		float[][] corners;
		switch (name) {
		// Corners lie in a 200 by 200 box with y growing downward; store, for example, is a
		// horizontal line drawn left to right.
		case "store": corners = new float[][] {{0, 100}, {200, 100}}; break;
		case "close": corners = new float[][] {{100, 0}, {100, 200}}; break;
		case "seat": corners = new float[][] {{0, 0}, {100, 200}, {200, 0}}; break;
		case "fold": corners = new float[][] {{0, 0}, {200, 70}, {0, 140}, {200, 200}}; break;
		case "kprecall": corners = new float[][] {{200, 100}, {0, 100}}; break;
		case "destination": corners = new float[][] {{0, 0}, {200, 200}}; break;
		case "subtotalbill": corners = new float[][] {{0, 0}, {0, 200}, {200, 200}}; break;
		// Any other name, here only search, gets the circle below.
		default: corners = null;
		}
		ArrayList<GesturePoint> points = new ArrayList<>();
		long t = 0;
		if (corners == null) {
			// 33 points at 10 ms steps around a circle of radius 80 centred at (100,100); a from 0
			// to 32 sweeps 0 to 2π, so the stroke ends where it began.
			for (int a = 0; a <= 32; a++)
				points.add(new GesturePoint(100 + 80 * (float) Math.cos(a * Math.PI / 16),
						100 + 80 * (float) Math.sin(a * Math.PI / 16), t += 10));
		} else {
			// Each segment gets 16 evenly spaced points from its start, excluding its end. For
			// store, x runs 0, 12.5, … 187.5 at y 100, and the final corner then adds (200,100).
			for (int i = 0; i + 1 < corners.length; i++)
				for (int k = 0; k < 16; k++)
					points.add(new GesturePoint(corners[i][0] + (corners[i + 1][0] - corners[i][0]) * k / 16f,
							corners[i][1] + (corners[i + 1][1] - corners[i][1]) * k / 16f, t += 10));
			float[] last = corners[corners.length - 1];
			// Uses t + 10 without assigning, since this is the last point; timestamps still
			// increase.
			points.add(new GesturePoint(last[0], last[1], t + 10));
		}
		Gesture g = new Gesture();
		g.addStroke(new GestureStroke(points));
		return g;
	}

	@Test
	public void gestureLibraryRecognisesEachStroke() {
		GestureLibrary library = GestureLibraries.fromRawResource(
				org.robolectric.RuntimeEnvironment.getApplication(), R.raw.gestures);
		assertTrue(library.load());
		for (String name : new String[] {"store", "close", "search", "seat", "fold", "kprecall",
				"destination", "subtotalbill"}) {
			List<Prediction> p = library.recognize(stroke(name));
			assertEquals(name, p.get(0).name);
			assertTrue(name, p.get(0).score > 5.0);
		}
	}

	@Test
	public void backReturnsToTheOrderTab() throws Exception {
		MainActivity main = App.signOn("1");
		App.openTable(3);
		// Tab 1 is the second of the two tabs; back from it returns to tab 0 instead of finishing
		// the screen.
		main.getTabHost().setCurrentTab(1);
		assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertFalse(main.isFinishing());
	}

	@Test
	public void optionsMenuFollowsTicketAndClerkSecurity() throws Exception {
		MainActivity main = App.signOn("2");
		App.openTable(3);
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// Clerk 2 sees nine items. With an empty ticket subtotalbill is disabled; adding an entry
		// enables it, while close, split and kprecall stay disabled here.
		assertEquals(9, menu.size());
		assertFalse(menu.findItem(R.id.subtotalbill).isEnabled());
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("101"), 1000));
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.subtotalbill).isEnabled());
		assertFalse(menu.findItem(R.id.close).isEnabled());
		assertFalse(menu.findItem(R.id.split).isEnabled());
		assertFalse(menu.findItem(R.id.kprecall).isEnabled());
	}

	@Test
	public void seatGestureAddsASeat() throws Exception {
		MainActivity main = App.signOn("1");
		App.openTable(3);
		// The gesture view is passed as null, so the handler must work without it.
		main.onGesturePerformed(null, stroke("seat"));
		App.answer("2", DialogInterface.BUTTON_POSITIVE);
		List<Ejf> list = Track.getInstance().getEjfList();
		// The new seat entry is appended at the list's end.
		assertEquals(2, ((EjfSeat) list.get(list.size() - 1)).getNumber());
	}

	@Test
	public void destinationDialogSetsTheDestination() throws Exception {
		MainActivity main = App.signOn("1");
		App.openTable(3);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.destination));
		ListView lv = App.list();
		// Two destinations are listed, and clicking row 1 with id 1 sets destination 2.
		assertEquals(2, lv.getCount());
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(2, Track.getInstance().getDestination());
	}

	@Test
	public void kpRecallMarksTheCategorySent() throws Exception {
		// The ticket is stored before sign-on, so pickupTable loads its item from the back-end,
		// where it can be recalled.
		App.storeAtBackEnd(backEnd, 3, "101", "1000");
		MainActivity main = App.signOn("1");
		App.pickupTable(3);
		EjfPlu soup = (EjfPlu) Track.getInstance().getEjfList().get(0);
		assertTrue(soup.canKpRecall());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.kprecall));
		App.answer(null, DialogInterface.BUTTON_POSITIVE);
		App.waitFor(soup::isSentKpRecall);
		// Reads the ticket back by its id, so the check covers what the back-end stored and not
		// only the app's entry.
		String ticket = backEnd.request("<request method=\"pickup\" clerk=\"1\" id=\"x\" force=\"true\"><track id=\""
				+ Track.getInstance().getHeader().getId() + "\" table=\"3\" bill=\"0\"/></request>");
		assertTrue(ticket, ticket.contains("kprecall=\"sent\""));
	}
}
