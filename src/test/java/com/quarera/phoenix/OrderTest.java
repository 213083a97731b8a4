package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import backend.BackEnd;

/** Taking orders on the order tab against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	@Test
	public void openTableAddItemAndStore() throws Exception {
		BackEnd backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
		MainActivity main = App.signOn("1");
		App.answer("3", DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> Track.getInstance().getHeader().getId() > 0);
		assertEquals(3, Track.getInstance().getHeader().getTable());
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
		String list3 = backEnd.request("<request method=\"list\" id=\"x\"><track table=\"3\" bill=\"0\"/></request>");
		assertTrue(list3, list3.contains("subtotal=\"900\""));
	}
}
