/*
 * Checks how Program reads the menu program and its configuration. setUp parses the AX.prg and
 * AX.cfg data files into the instance that Program.getInstance() returns. One test reads back what
 * the lists and flags hold, and the other feeds in a cut-off document and expects the lists
 * emptied.
 */
package com.quarera.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/** The rules of the menu program that every screen reads. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
	/**
	 * setUp fills this again before each test, so the broken-parse test also starts from a loaded
	 * program.
	 */
	private Program prog;

	@Before
	public void setUp() throws Exception {
		prog = Program.getInstance();
		try (InputStream in = new FileInputStream("stubs/backend/data/AX.prg")) {
			// Parsing reports success as a boolean, and asserting it makes a bad data file fail in
			// setUp rather than in the tests.
			assertTrue(prog.parseProgram(in));
		}
		try (InputStream in = new FileInputStream("stubs/backend/data/AX.cfg")) {
			assertTrue(prog.parseConfig(in));
		}
	}

	@Test
	public void parsedProgramFollowsDocumentOrderAndFlags() {
		assertEquals("Bread", prog.getPluList().get(0).getName());
		Plu steak = prog.getPlu("201");
		assertEquals(1, steak.getCondimentList().get(0).getGroup());
		assertEquals(2, steak.getCondimentList().get(0).getMax());
		assertEquals(1, steak.getInstructionGroup());
		Plu cola = prog.getPlu("301");
		assertEquals("Large", cola.getModifierMessage(0, prog.getModifierList()));
		assertEquals("Iced", cola.getModifierMessage(1, prog.getModifierList()));
		// A modifier index past the PLU's last one gives null rather than an exception: 301 has
		// two modifiers, at 0 and 1.
		assertNull(cola.getModifierMessage(2, prog.getModifierList()));
		assertTrue(prog.getPlu("402").isOnlySoldAsCondiment());
		assertTrue(prog.getPlu("202").isPriceEmpty());
		assertFalse(prog.getPlu("404").isPriceEmpty());
		assertEquals("Main course", prog.getSetMenuList().get(0).getCourse(1).getName());
		assertEquals(3, prog.getMediaList().size());
		assertEquals("Terrace", prog.getLocationList().get(1).getName());
		assertEquals(2, prog.getLocationList().get(1).getTableList().size());
		assertEquals("1", prog.getSystemOption().get("track_system"));
		assertFalse(prog.getClerkList().get(1).getSecurity().canSplitBill());
		assertEquals(2, prog.getPrinterList().size());
		assertEquals(3, prog.getLayout().getGroupButton().getButtonList().size());
	}

	@Test
	public void brokenProgramLeavesNothingBehind() throws Exception {
		assertFalse(prog.parseProgram(new ByteArrayInputStream("<program system=\"AX\"><clerk".getBytes("UTF-8"))));
		// The lists that setUp filled are empty after the failure, so a failed parse keeps neither
		// the earlier program nor a partly read one.
		assertEquals(0, prog.getClerkList().size());
		assertEquals(0, prog.getPluList().size());
	}
}
