package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackEnd;

/** Taking orders on the order tab against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	@Test
	public void openTableAddItemAndStore() throws Exception {
		BackEnd backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
		MainActivity main = App.signOn("1");
		TrackTabActivity order = App.orderTab(main);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		System.out.println("FIND " + main.findViewById(android.R.id.tabhost) + " host " + main.getTabHost() + " content " + main.findViewById(android.R.id.tabcontent) + " gest " + main.findViewById(R.id.gestures) + " title " + main.getTitle());
		System.out.println("HOST " + main.getTabHost() + " cur " + main.getTabHost().getCurrentTab() + " content " + main.getTabHost().getTabContentView().getChildCount() + " view " + main.getTabHost().getCurrentView());
		System.out.println("TABS " + main.getTabHost().getTabWidget().getTabCount() + " cur " + main.getLocalActivityManager().getCurrentActivity() + " id " + main.getLocalActivityManager().getCurrentId() + " finishing " + main.isFinishing());
		System.out.println("ORDER " + order + " latest " + App.latest() + " alert " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		android.app.AlertDialog d = App.waitForAlert();
		System.out.println("DIALOG " + org.robolectric.Shadows.shadowOf(d).getTitle() + " btn " + d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		App.answer("3", DialogInterface.BUTTON_POSITIVE);
		Thread.sleep(3000); org.robolectric.shadows.ShadowLooper.idleMainLooper();
		System.out.println("AFTER " + App.latest() + " " + Track.getInstance().getHeader().getTable()+ " id " + Track.getInstance().getHeader().getId());
		if (App.latest() instanceof android.app.AlertDialog) System.out.println("DIALOG2 " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog)App.latest()).getTitle()+ " " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog)App.latest()).getMessage());
		App.waitFor(() -> Track.getInstance().getHeader().getId() > 0);
		assertEquals(3, Track.getInstance().getHeader().getTable());
		assertEquals(1, Track.getInstance().getHeader().getLocation());
		System.out.println(order);
	}
}
