package ralranex;

/**
 * A ticket as VeriTmp hands it to TicketingDS: who holds which seat from departure to arrival.
 */
public class Ticket {
	long tid;
	String passenger;
	int route;
	int coach;
	int seat;
	int departure;
	int arrival;
}
