/*
 * Runs the sign-on screen's menu jobs under Robolectric against BackEnd, which serves a data
 * folder by FTP and answers the app's HTTP requests. Each server test starts BackEnd through
 * App.backEnd, with a temporary folder where it needs other files, and calls App.pointAtBackEnd
 * before building the activity. The value "phoenix" matches BackEnd.main's default user and
 * password. Results are awaited with App.waitFor or App.waitForAlert, because the jobs finish
 * after the menu call returns.
 */
package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

import backend.BackEnd;

/** The set-up jobs from the sign-on screen, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * Gives each test its own folders for served files, which JUnit removes after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SignonActivity signon() {
		// setup() takes the activity through create, start and resume, so each call gives a new
		// sign-on screen that is showing.
		return Robolectric.buildActivity(SignonActivity.class).setup().get();
	}

	@Test
	public void settingsKeepValuesAndEmptyServerRestoresDefault() throws Exception {
		SignonActivity a = signon();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		PrefActivity pref = App.next(a, PrefActivity.class);
		EditTextPreference server = (EditTextPreference) pref.findPreference("server");
		// The listener is called directly, so only the listener itself can have saved the value;
		// the stored "localhost:21" shows that it writes the trimmed text.
		server.getOnPreferenceChangeListener().onPreferenceChange(server, " localhost:21 ");
		assertEquals("localhost:21", PreferenceManager.getDefaultSharedPreferences(a).getString("server", ""));
		server.getOnPreferenceChangeListener().onPreferenceChange(server, "  ");
		// A blank value puts back the server_default string instead of leaving the server empty.
		assertEquals(a.getString(R.string.server_default), server.getText());
		assertEquals("Button layout", pref.findPreference("menu_sort").getSummary().toString());
		assertEquals("Version 1.0", pref.findPreference("about").getTitle().toString());
	}

	@Test
	public void downloadProgramThenSignOn() throws Exception {
		App.backEnd();
		App.pointAtBackEnd("phoenix");
		SignonActivity a = signon();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.download_program));
		// The program file appears in the app's private files once the download is written. Its
		// content is then checked in memory and, after clear and load, read back from that file,
		// which gives the same 11 PLUs.
		App.waitFor(() -> a.getFileStreamPath(Program.DATA_FILE_NAME).exists());
		Program prog = Program.getInstance();
		assertEquals(11, prog.getPluList().size());
		assertEquals(2, prog.getPrinterList().size());
		prog.clear();
		Program.load(a);
		assertEquals(11, Program.getInstance().getPluList().size());

		((EditText) a.findViewById(R.id.clerk_code)).setText("2");
		a.onClickSignon(null);
		MainActivity main = App.next(a, MainActivity.class);
		assertEquals("Ben", main.getTitle().toString());
	}

	@Test
	public void wrongClerkCodeOnlyClearsTheField() throws Exception {
		App.signOn("1");
		SignonActivity a = signon();
		EditText code = (EditText) a.findViewById(R.id.clerk_code);
		code.setText("99");
		a.onClickSignon(null);
		assertEquals("", code.getText().toString());
		// An unknown code empties the field and starts no activity, so the clerk stays on the
		// sign-on screen.
		assertEquals(null, Shadows.shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordOrMissingConfigShowsNetworkErrorAndKeepsProgram() throws Exception {
		App.signOn("1");
		App.backEnd();
		App.pointAtBackEnd("wrong");
		SignonActivity a = signon();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.download_program));
		AlertDialog d = App.waitForAlert();
		assertTrue(Shadows.shadowOf(d).getMessage().toString().contains("network error"));
		// The failed download leaves the program that was already in place, with its two clerks.
		assertEquals(2, Program.getInstance().getClerkList().size());

		File data = folder.newFolder();
		// Only AX.prg is copied, so this folder has no AX.cfg; BackEnd's constructor reads AX.prg,
		// so every served folder needs it.
		Files.copy(new File("stubs/backend/data/AX.prg").toPath(), new File(data, "AX.prg").toPath());
		App.backEnd(data);
		App.pointAtBackEnd("phoenix");
		d.dismiss();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.download_program));
		d = App.waitForAlert();
		assertTrue(Shadows.shadowOf(d).getMessage().toString().contains("network error"));
		assertEquals(2, Program.getInstance().getClerkList().size());
	}

	@Test
	public void registrationReachesTheBackEnd() throws Exception {
		BackEnd backEnd = App.backEnd();
		App.pointAtBackEnd("phoenix");
		SignonActivity a = signon();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.registration));
		App.waitFor(() -> !backEnd.terminals().isEmpty());
		// BackEnd records the id attribute of each regist request, so the terminal id the app
		// sends is its MAC address in lower case.
		assertTrue(backEnd.terminals().contains(ApplicationProxy.getMacAddress().toLowerCase()));
	}

	/**
	 * Serves an application package of the size, signed with the key given (the running
	 * application's is 0a0b), and runs the update from the sign-on menu.
	 */
	private SignonActivity update(int size, String key) throws Exception {
		File data = folder.newFolder();
		Files.copy(new File("stubs/backend/data/AX.prg").toPath(), new File(data, "AX.prg").toPath());
		// The package is size zero bytes; its size and the signature registered below are what the
		// two update tests vary.
		Files.write(new File(data, "phoenix.apk").toPath(), new byte[size]);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Shadows.shadowOf(pm).getInternalMutablePackageInfo("com.quarera.phoenix").signatures =
				new Signature[] { new Signature("0a0b") };
		PackageInfo apk = new PackageInfo();
		apk.packageName = "com.quarera.phoenix";
		apk.signatures = new Signature[] { new Signature(key) };
		// Package information is registered for the external-storage path the download writes to,
		// so the signature read from the downloaded file is key.
		Shadows.shadowOf(pm).setPackageArchiveInfo(
				new File(Environment.getExternalStorageDirectory(), "phoenix.apk").getPath(), apk);
		App.backEnd(data);
		App.pointAtBackEnd("phoenix");
		SignonActivity a = signon();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.update_application));
		return a;
	}

	@Test
	public void updateApplicationDownloadsAndInstalls() throws Exception {
		SignonActivity a = update(150000, "0a0b");
		App.waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Intent install = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(150000, new File(Environment.getExternalStorageDirectory(), "phoenix.apk").length());
	}

	@Test
	public void updateApplicationRefusesASmallFileOrAnotherKey() throws Exception {
		// A 1000-byte package is refused with an alert and no install activity, as is a full-size
		// package signed with 0c0d.
		SignonActivity a = update(1000, "0a0b");
		assertNotNull(App.waitForAlert());
		assertFalse(Shadows.shadowOf(a).peekNextStartedActivity() != null);

		App.latest().dismiss();
		SignonActivity b = update(150000, "0c0d");
		assertNotNull(App.waitForAlert());
		assertFalse(Shadows.shadowOf(b).peekNextStartedActivity() != null);
	}
}
