package ralranex;

/**
 * Sequential ticket store that VeriTmp replays a trace against. Routes, coaches, seats and
 * stations are numbered from 1. A ticket holds its seat on every leg between two neighbouring
 * stations from departure up to arrival, so two tickets on one seat clash only when their
 * station intervals overlap. Calls come one after another, so nothing is locked and threadnum
 * is not needed.
 */
public class TicketingDS {
	// legs[route - 1][coach - 1][seat - 1][station - 1] is the ticket holding the leg from
	// station to station + 1, or null while that leg is free.
	Ticket[][][][] legs;
	
	public TicketingDS(int routenum, int coachnum, int seatnum, int stationnum, int threadnum) {
		legs = new Ticket[routenum][coachnum][seatnum][stationnum - 1];
	}
	
	private static boolean isfree(Ticket[] seat, int departure, int arrival) {
		for(int i = departure - 1; i < arrival - 1; i++) {
			if(seat[i] != null)
				return false;
		}
		return true;
	}
	
	/**
	 * Counts the seats of route, over all coaches, that are free on every leg from departure to
	 * arrival.
	 */
	public int inquiry(int route, int departure, int arrival) {
		int remain = 0;
		
		for(int i = 0; i < legs[route - 1].length; i++) {
			for(int j = 0; j < legs[route - 1][i].length; j++) {
				if(isfree(legs[route - 1][i][j], departure, arrival))
					remain++;
			}
		}
		return remain;
	}
	
	/**
	 * Sells the seat the ticket names if it is free on every leg of the ticket's interval.
	 * Otherwise returns false and changes nothing.
	 */
	public boolean buyTicketReplay(Ticket ticket) {
		Ticket[] seat = legs[ticket.route - 1][ticket.coach - 1][ticket.seat - 1];
		
		if(!isfree(seat, ticket.departure, ticket.arrival))
			return false;
		for(int i = ticket.departure - 1; i < ticket.arrival - 1; i++) {
			seat[i] = ticket;
		}
		return true;
	}
	
	/**
	 * Frees the ticket's legs only when its seat is still held by a ticket bought with the same
	 * tid, passenger, departure and arrival. Otherwise returns false and changes nothing.
	 */
	public boolean refundTicketReplay(Ticket ticket) {
		Ticket[] seat = legs[ticket.route - 1][ticket.coach - 1][ticket.seat - 1];
		Ticket sold = seat[ticket.departure - 1];
		
		// A bought ticket holds all legs of its interval, so its first leg tells which ticket it is.
		if(sold == null || sold.tid != ticket.tid || !sold.passenger.equals(ticket.passenger)
				|| sold.departure != ticket.departure || sold.arrival != ticket.arrival)
			return false;
		for(int i = ticket.departure - 1; i < ticket.arrival - 1; i++) {
			seat[i] = null;
		}
		return true;
	}
}
