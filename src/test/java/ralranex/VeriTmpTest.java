/*
 * Runs VeriTmp as a child java process in a temporary folder, writes its input to a file named
 * trace, and checks what the child prints and the trace2 file it leaves there. A consistent trace
 * is expected to print nothing and leave trace2 holding its event lines ordered by their first
 * number, with the blank and Debug lines gone. A mismatch is expected to print a report of bought
 * tickets, neighbouring lines and bounds.
 */
package ralranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * VeriTmp keeps its state in static fields, so each test starts it in a new JVM in a folder of
 * its own, the way a user runs it.
 */
public class VeriTmpTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * A null trace writes no file, for the missing-input case. The child gets this JVM's java
	 * binary and class path so it finds the compiled classes, and its error stream is merged into
	 * the returned text.
	 */
	private String run(String trace) throws Exception {
		File dir = folder.getRoot();
		if(trace != null)
			Files.writeString(new File(dir, "trace").toPath(), trace);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ralranex.VeriTmp")
				.directory(dir).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a child that fills the pipe cannot block
		// forever; every case, error reports included, must exit with 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		return out;
	}
	
	private String trace2() throws Exception {
		return Files.readString(new File(folder.getRoot(), "trace2").toPath());
	}
	
	@Test
	public void consistentTracePrintsNothingAndIsSorted() throws Exception {
		String out = run("30 45 3 TicketRefund 2 b 1 1 1 2 2\n"
				+ "0 10 0 TicketBought 1 a 1 1 1 3 1\n"
				+ "\n"
				+ "8 20 1 TicketBought 2 b 1 1 1 2 2\n"
				+ "15 25 2 TicketSoldOut 1 1 2\n"
				+ "22 35 3 RemainTicket 1 1 2 3\n"
				+ "5 6 0 Debug\n");
		assertEquals("", out);
		assertEquals("0 10 0 TicketBought 1 a 1 1 1 3 1\n"
				+ "8 20 1 TicketBought 2 b 1 1 1 2 2\n"
				+ "15 25 2 TicketSoldOut 1 1 2\n"
				+ "22 35 3 RemainTicket 1 1 2 3\n"
				+ "30 45 3 TicketRefund 2 b 1 1 1 2 2\n", trace2());
	}
	
	@Test
	public void overlappingMismatchPrintsReport() throws Exception {
		// Only the 1-5 buy ends before the RemainTicket at 30-40 starts, and only it is listed
		// under Bought Tickets; the 10-35 and 0-100 buys overlap it and appear among the
		// neighbours.
		String out = run("30 40 2 RemainTicket 2 1 2 3\n"
				+ "0 100 0 TicketBought 1 a 1 1 2 3 1\n"
				+ "1 5 3 TicketBought 7 q 1 1 1 2 1\n"
				+ "10 35 1 TicketBought 2 b 1 1 1 3 2\n");
		assertEquals("Error happens at mid: RemainTicket\n"
				+ "Bought Tickets:\n"
				+ "1 5 3 TicketBought 7 q 1 1 1 2 1\n"
				+ "Neighbors of error line:\n"
				+ "1 10 35 1 TicketBought 2 b 1 1 1 3 2\n"
				+ "2 30 40 2 RemainTicket 2 1 2 3\n"
				+ "3 0 100 0 TicketBought 1 a 1 1 2 3 1\n"
				+ "Trace line bounds:\n"
				+ "2 1 3\n"
				+ "1 10 35 1 TicketBought 2 b 1 1 1 3 2\n"
				+ "2 30 40 2 RemainTicket 2 1 2 3\n"
				+ "3 0 100 0 TicketBought 1 a 1 1 2 3 1\n"
				+ " \n", out);
	}
	
	@Test
	public void mismatchOverlappingNothingIsPrinted() throws Exception {
		String out = run("0 10 0 TicketBought 1 a 1 1 1 3 1\n"
				+ "20 30 1 RemainTicket 2 1 1 3\n");
		assertEquals("Bought Tickets:\n"
				+ "0 10 0 TicketBought 1 a 1 1 1 3 1\n"
				+ "Neighbors of error line:\n"
				+ "1 20 30 1 RemainTicket 2 1 1 3\n"
				+ "1 20 30 1 RemainTicket 2 1 1 3\n"
				+ "1 20 30 1 RemainTicket 2 1 1 3\n"
				+ "Trace line bounds:\n"
				+ "1 1 1\n"
				+ "1 20 30 1 RemainTicket 2 1 1 3\n"
				+ " \n", out);
	}
	
	@Test
	public void errOfRefundStopsReading() throws Exception {
		// Nothing after the ErrOfRefund line reaches trace2.
		String out = run("0 10 0 TicketBought 1 a 1 1 1 3 1\n"
				+ "5 9 2 ErrOfRefund\n"
				+ "20 30 1 TicketBought 2 b 1 1 1 3 2\n");
		assertEquals("Error: Ticket is refunded in System 5 9 2\n", out);
		assertEquals("0 10 0 TicketBought 1 a 1 1 1 3 1\n", trace2());
	}
	
	@Test
	public void missingTraceIsPrinted() throws Exception {
		String out = run(null);
		assertTrue(out, out.startsWith("java.io.FileNotFoundException: trace"));
		assertEquals("", trace2());
	}
}
