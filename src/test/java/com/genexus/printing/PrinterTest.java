/*
 * Integration tests for Printer that serve reports and INI files from a temp directory over a
 * local HTTP server. Each test then reads the CUPS printers' output files to see where a report
 * landed. Every served report ends with a unique token, and printedOn polls a printer's output for
 * it. The tests cover main in a child JVM, printing on the default printer or on the one an INI
 * rule names, and a forced Windows path expected to fail. One more drives Printer's dialogs with
 * java.awt.Robot and expects the chosen printer stored in an INI under java.io.tmpdir.
 */
package com.genexus.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Needs CUPS with the text printers office (the default) and labels writing to /var/tmp/printed, and an X display (see README). */
public class PrinterTest {

	private static HttpServer server;
	private static Path site;
	private static String baseUrl;

	@BeforeClass
	public static void serve() throws Exception {
		site = Files.createTempDirectory("site");
		// Port 0 lets the system pick a free port; baseUrl uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The path minus its leading slash is resolved inside site. A missing or empty file
			// answers 404 with no body, length -1.
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Serves a file and returns a token that stands in its text */
	private static String serveFile(String name, String text) throws Exception {
		// The name with dots turned to dashes is joined with System.nanoTime, so reprinting the
		// same file name is told apart from earlier output.
		String token = name.replace('.', '-') + "-" + System.nanoTime();
		Files.write(site.resolve(name), (text + " " + token + "\n").getBytes());
		return token;
	}

	/** What the CUPS printer wrote to its file device last */
	private static String printed(String printer) throws Exception {
		Path out = Paths.get("/var/tmp/printed", printer);
		// An absent output file reads as empty, so contains checks fail until the printer writes.
		return Files.exists(out) ? new String(Files.readAllBytes(out)) : "";
	}

	private static boolean printedOn(String printer, String token) throws Exception {
		// Up to 300 tries at 100 ms, about 30 seconds, then one final check gives the result.
		for (int i = 0; i < 300 && !printed(printer).contains(token); i++)
			Thread.sleep(100);
		return printed(printer).contains(token);
	}

	private static String uniqueIni(String text) throws Exception {
		String name = "rules" + System.nanoTime() + ".ini";
		Files.write(site.resolve(name), text.getBytes());
		// The same name under java.io.tmpdir is marked for deletion, as a test reads an INI of
		// that name there after printing.
		new File(System.getProperty("java.io.tmpdir"), name).deleteOnExit();
		return name;
	}

	@Test
	public void mainPrintsServedReportOnDefaultPrinter() throws Exception {
		String token = serveFile("invoice.txt", "Invoice");
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String cp = System.getProperty("java.class.path");
		Process usage = new ProcessBuilder(java, "-cp", cp, Printer.class.getName(), baseUrl).start();
		// With only the base URL, main is expected to exit nonzero; with a report name it must
		// exit 0 and print on office.
		assertTrue(usage.waitFor() != 0);
		Process main = new ProcessBuilder(java, "-cp", cp, Printer.class.getName(), baseUrl, "invoice.txt").inheritIO().start();
		assertEquals(0, main.waitFor());
		assertTrue(printedOn("office", token));
	}

	@Test
	public void printsFullUrlOnDefaultPrinterWithEmptyRule() throws Exception {
		String token = serveFile("statement.txt", "Statement");
		Printer printer = new Printer(baseUrl);
		assertTrue(printer.isReady());
		// A full URL with an empty section and INI name is expected to print on the default
		// printer.
		assertTrue(printer.printReport(baseUrl + "/statement.txt", "", ""));
		assertTrue(printedOn("office", token));
	}

	@Test
	public void printsOnPrinterThatRuleNames() throws Exception {
		String token = serveFile("order.txt", "Order");
		String ini = uniqueIni("[Invoices]\nPrinter=labels\n");
		assertTrue(new Printer(baseUrl).printReport("order.txt", "Invoices", ini));
		assertTrue(printedOn("labels", token));
		// The Invoices rule names labels, so the token must not reach the default printer.
		assertFalse(printed("office").contains(token));
	}

	/** The report builder's libraries cannot load here: the print fails, each time, without the cleanup calling unlinked natives */
	@Test
	public void reportBuilderThatFailsToLoadFailsThePrint() throws Exception {
		// The static field is set by reflection to send Printer down its Windows path. The finally
		// sets it to null, which works only for a reference-typed field.
		Field windows = Printer.class.getDeclaredField("isWindows");
		windows.setAccessible(true);
		windows.set(null, Boolean.TRUE);
		try {
			serveFile("report.pdf", "Report");
			Printer printer = new Printer(baseUrl);
			assertFalse(printer.printReport("report.pdf"));
			assertFalse(printer.printReport("report.pdf"));
		} finally {
			windows.set(null, null);
		}
	}

	private static void click(Component c) throws Exception {
		Point p = c.getLocationOnScreen();
		Robot robot = new Robot();
		// Aims 8 pixels in from the left edge at half the height, inside the component.
		robot.mouseMove(p.x + 8, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	private static Button okButton(Container dialog) {
		// Returns the first Button among the direct children, or null.
		for (Component c : dialog.getComponents())
			if (c instanceof Button)
				return (Button)c;
		return null;
	}

	private static void waitShowing(Component c, boolean showing) throws Exception {
		for (int i = 0; i < 300 && c.isShowing() != showing; i++)
			Thread.sleep(100);
		assertEquals(showing, c.isShowing());
		// An extra 500 ms pause follows once the state matches, before the caller acts.
		Thread.sleep(500);
	}

	@Test
	public void asksForRuleThatIniLacksAndKeepsTheAnswer() throws Exception {
		String ini = uniqueIni("[Invoices]\nPrinter=office\n");
		String token = serveFile("receipt.txt", "Receipt");
		Printer printer = new Printer(baseUrl);
		boolean[] printed = new boolean[2];
		// The call runs on its own thread so this thread can drive the dialogs; its result comes
		// back through the printed array.
		Thread first = new Thread(() -> printed[0] = printer.printReport("receipt.txt", "Receipts", ini));
		first.start();
		for (int i = 0; i < 300 && printer.m_Frame == null; i++)
			Thread.sleep(100);
		waitShowing(printer.m_Frame, true);
		// Chooses another printer, picks labels in the second dialog and confirms it, then
		// confirms the first dialog.
		click(printer.otherPrinter);
		waitShowing(printer.m_Frame2, true);
		printer.ch.select("labels");
		click(okButton(printer.m_Frame2));
		waitShowing(printer.m_Frame2, false);
		click(okButton(printer.m_Frame));
		first.join(30000);
		assertTrue(printed[0]);
		assertTrue(printedOn("labels", token));
		// The choice must be saved beside the existing Invoices rule in the INI of the same name
		// under java.io.tmpdir.
		ParseINI localIni = new ParseINI(System.getProperty("java.io.tmpdir") + File.separator + ini);
		assertEquals("labels", localIni.getProperty("Receipts", "Printer"));
		assertEquals("office", localIni.getProperty("Invoices", "Printer"));

		token = serveFile("receipt.txt", "Receipt");
		// For the same section again, the saved rule must send the print to labels without showing
		// the first dialog.
		Thread second = new Thread(() -> printed[1] = printer.printReport("receipt.txt", "Receipts", ini));
		second.start();
		second.join(30000);
		assertFalse(printer.m_Frame.isShowing());
		assertTrue(printed[1]);
		assertTrue(printedOn("labels", token));
	}
}
