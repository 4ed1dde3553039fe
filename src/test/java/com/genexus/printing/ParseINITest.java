/*
 * Unit tests of ParseINI. One parses a temp file holding an orphan key, padded keys and values, a
 * value containing '=', a blank line and a spaced header. The other checks that an instance
 * without a file takes properties but cannot be saved.
 */
package com.genexus.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class ParseINITest {

	@Test
	public void readsKeysUnderTheirSections() throws Exception {
		File file = File.createTempFile("rules", ".ini");
		file.deleteOnExit();
		// Orphan=x comes before any header, so it is dropped rather than becoming a section.
		Files.write(file.toPath(), "Orphan=x\n[Invoices]\n Printer = labels \nUrl=a=b\n\n[ Receipts ]\nPrinter=office\n".getBytes());
		ParseINI ini = new ParseINI(file.getPath());
		assertFalse(ini.sectionExists("Orphan"));
		assertEquals("labels", ini.getProperty("Invoices", "Printer"));
		assertEquals("a=b", ini.getProperty("Invoices", "Url"));
		assertEquals("office", ini.getProperty("Receipts", "Printer"));
		// Url exists only under Invoices, and Orders is never declared, so both lookups give null.
		assertNull(ini.getProperty("Receipts", "Url"));
		assertNull(ini.getProperty("Orders", "Printer"));
	}

	@Test(expected = IOException.class)
	public void savingAnIniWithNoFileFails() throws Exception {
		ParseINI ini = new ParseINI();
		ini.setProperty("Receipts", "Printer", "labels");
		assertTrue(ini.sectionExists("Receipts"));
		// The no-argument constructor leaves filePath null, so save throws before opening any
		// file.
		ini.save();
	}
}
