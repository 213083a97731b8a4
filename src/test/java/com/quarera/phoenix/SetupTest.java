package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import backend.BackEnd;

/** The set-up jobs from the sign-on screen, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	@Test
	public void downloadProgramThenSignOn() throws Exception {
		App.backEnd();
		App.pointAtBackEnd("phoenix");
		SignonActivity a = Robolectric.buildActivity(SignonActivity.class).setup().get();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.download_program));
		App.waitFor(() -> a.getFileStreamPath(Program.DATA_FILE_NAME).exists());
		Program prog = Program.getInstance();
		assertEquals(11, prog.getPluList().size());
		assertEquals(2, prog.getPrinterList().size());

		((EditText) a.findViewById(R.id.clerk_code)).setText("2");
		a.onClickSignon(null);
		MainActivity main = App.next(a, MainActivity.class);
		assertEquals("Ben", main.getTitle().toString());
	}

	@Test
	public void registrationReachesTheBackEnd() throws Exception {
		BackEnd backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
		SignonActivity a = Robolectric.buildActivity(SignonActivity.class).setup().get();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.registration));
		App.waitFor(() -> !backEnd.terminals().isEmpty());
		assertTrue(backEnd.terminals().contains(ApplicationProxy.getMacAddress().toLowerCase()));
	}

	@Test
	public void wrongPasswordShowsNetworkError() throws Exception {
		App.backEnd();
		App.pointAtBackEnd("wrong");
		SignonActivity a = Robolectric.buildActivity(SignonActivity.class).setup().get();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.download_program));
		AlertDialog d = App.waitForAlert();
		assertTrue(org.robolectric.Shadows.shadowOf(d).getMessage().toString().contains("network error"));
		assertEquals(0, Program.getInstance().getClerkList().size());
	}
}
