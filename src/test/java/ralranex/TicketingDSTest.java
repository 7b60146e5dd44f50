/*
 * Exercises TicketingDS on a store of one route, one coach, two seats and three stations: buys
 * clash only on overlapping legs, a rejected buy changes nothing, and a refund works only for the
 * exact ticket still holding its seat. JUnit builds a new test object, and so a new store, for
 * each test.
 */
package ralranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TicketingDSTest {
	// VeriTmp's sizes: 1 route, 1 coach, 2 seats, 3 stations.
	TicketingDS tds = new TicketingDS(1, 1, 2, 3, 4);
	
	/**
	 * Route and coach are fixed at 1, the only ones the store has.
	 */
	private static Ticket ticket(long tid, String passenger, int seat, int departure, int arrival) {
		Ticket t = new Ticket();
		t.tid = tid;
		t.passenger = passenger;
		t.route = 1;
		t.coach = 1;
		t.seat = seat;
		t.departure = departure;
		t.arrival = arrival;
		return t;
	}
	
	@Test
	public void overlappingBuysClashAndInquiryCountsFreeSeats() {
		assertEquals(2, tds.inquiry(1, 1, 3));
		assertTrue(tds.buyTicketReplay(ticket(1, "a", 1, 1, 2)));
		assertTrue(tds.buyTicketReplay(ticket(2, "b", 1, 2, 3)));
		// Ticket 3 wants legs 1-2 and 2-3 of seat 1, which tickets 1 and 2 already hold.
		assertFalse(tds.buyTicketReplay(ticket(3, "c", 1, 1, 3)));
		assertTrue(tds.buyTicketReplay(ticket(4, "d", 2, 2, 3)));
		// The failed buy left leg 1-2 of seat 2 free.
		assertEquals(1, tds.inquiry(1, 1, 2));
		assertEquals(0, tds.inquiry(1, 2, 3));
		assertEquals(0, tds.inquiry(1, 1, 3));
	}
	
	@Test
	public void refundNeedsTheTicketStillHeld() {
		assertFalse(tds.refundTicketReplay(ticket(1, "a", 1, 1, 3)));
		assertTrue(tds.buyTicketReplay(ticket(1, "a", 1, 1, 3)));
		assertFalse(tds.refundTicketReplay(ticket(1, "a", 2, 1, 3)));
		assertFalse(tds.refundTicketReplay(ticket(1, "x", 1, 1, 3)));
		assertFalse(tds.refundTicketReplay(ticket(2, "a", 1, 1, 3)));
		// The first leg of seat 1 does hold ticket 1, but this arrival of 2 differs from the sold
		// arrival of 3.
		assertFalse(tds.refundTicketReplay(ticket(1, "a", 1, 1, 2)));
		assertEquals(1, tds.inquiry(1, 1, 3));
		assertTrue(tds.refundTicketReplay(ticket(1, "a", 1, 1, 3)));
		assertEquals(2, tds.inquiry(1, 1, 3));
		assertFalse(tds.refundTicketReplay(ticket(1, "a", 1, 1, 3)));
	}
}
