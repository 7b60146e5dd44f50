/*
 * Checks a logged ticketing trace by replaying it against a fresh TicketingDS and reporting the
 * first line whose logged result the replay does not reproduce. main reads the "trace" file into
 * the static trace list, sorts it by posttime, echoes it to "trace2" and calls forwardprint.
 * forwardcheck applies buy and refund lines to the shared tds and compares each inquiry line with
 * the replayed count. At the first mismatch, identifybound finds the lines whose time intervals
 * overlap it, checkFinishedTicket gathers tickets still held before that window into boughtTl, and
 * findNeighbor picks the nearest overlapping lines on the same route segment. Because tds and
 * boughtTl are static and only grow or change, each replay continues from the state earlier calls
 * left.
 */
package ralranex;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class VeriTmp {
	/**
	 * Sizes of the replayed system, passed to TicketingDS in the order route, coach, seat,
	 * station, thread count; here 1 route, 1 coach, 2 seats and 3 stations.
	 */
	final static int threadnum = 4;
	final static int routenum = 1;
	final static int coachnum = 1;
	final static int seatnum = 2;
	final static int stationnum = 3;
	
	/**
	 * When true, checkline prints the fields of each line whose replay fails.
	 */
	static boolean debug = false;
	
	/**
	 * One parsed trace line: the call's start (pretime) and end (posttime) times, the logging
	 * thread, the action name and its arguments. For RemainTicket lines the seat field holds the
	 * logged remaining count, not a seat.
	 */
	public static class TraceLine implements Comparable<TraceLine> {
		long pretime;
		long posttime;
		int threadid;
		String action;
		long tid;
		String passenger;
		int route;
		int coach;
		int seat;
		int departure;
		int arrival;
		
		@Override
		public int compareTo(TraceLine tl2) {
			// Orders lines by posttime ascending, with equal posttimes comparing equal;
			// Collections.sort is stable, so such ties keep their file order.
			if (this.posttime - tl2.posttime > 0)
				return 1;
			else if (this.posttime - tl2.posttime == 0)
				return 0;
			else
				return -1;
		}
	}
	
	/**
	 * Shared replay state: every checkline call mutates or queries this one instance, so lines
	 * must be checked in sorted order and only once.
	 */
	final static TicketingDS tds = new TicketingDS(routenum, coachnum, seatnum, stationnum, threadnum);
	static ArrayList<TraceLine> trace = new ArrayList<TraceLine>();
	/**
	 * Lines whose ticket id was seen an odd number of times by checkFinishedTicket, that is,
	 * tickets bought and not yet refunded before the error window.
	 */
	static ArrayList<TraceLine> boughtTl = new ArrayList<TraceLine>();
	
	private static boolean readtrace(String readfile) {
		File f = null;
		Scanner in = null;
		
		try {
			f = new File(readfile);
			in = new Scanner(f);
			// Stops at the first line parseline rejects, which is only an ErrOfRefund line; lines
			// already parsed stay in trace. A missing file is printed and the method returns true
			// with trace unchanged.
			while(in.hasNextLine()) {
				if(!parseline(in.nextLine())) {
					in.close();
					return false;
				}
			}
			in.close();
		} catch(FileNotFoundException e) {
			System.out.println(e);
		}
		return true;
	}
	
	private static boolean parseline(String line) {
		Scanner ss = new Scanner(line);
		TraceLine tl;

		// An empty line is skipped without creating a TraceLine.
		if(line.equals("")) {
			ss.close();
			return true;
		}
		tl = new TraceLine();
		tl.pretime = ss.nextLong();
		tl.posttime = ss.nextLong();
		tl.threadid = ss.nextInt();
		tl.action = ss.next();
		// Field order depends on the action. Buy and refund lines read tid, passenger, route,
		// coach, departure, arrival, seat; the seat comes last, after the station pair.
		if( tl.action.equals("TicketRefund")|| tl.action.equals("TicketBought")) {
			tl.tid = ss.nextLong();
			tl.passenger = ss.next();
			tl.route = ss.nextInt();
			tl.coach = ss.nextInt();
			tl.departure = ss.nextInt();
			tl.arrival = ss.nextInt();
			tl.seat = ss.nextInt();
			
			trace.add(tl);
		} else if( tl.action.equals("TicketSoldOut")) {
			tl.route = ss.nextInt();
			tl.departure = ss.nextInt();
			tl.arrival = ss.nextInt();
			
			trace.add(tl);
		} else if( tl.action.equals("RemainTicket")) {
			// The first number after RemainTicket is the count the logged inquiry returned, stored
			// in seat.
			tl.seat = ss.nextInt();
			tl.route = ss.nextInt();
			tl.departure = ss.nextInt();
			tl.arrival = ss.nextInt();
			
			trace.add(tl);
		} else if( tl.action.equals("ErrOfRefund")) {
			System.out.println("Error: Ticket is refunded in System " + tl.pretime + " " + tl.posttime + " " + tl.threadid);
			System.out.flush();
			ss.close();
			return false;
		} else if( tl.action.equals("Debug")) {
		}
		// Debug lines and any other unrecognised action are dropped without being added to trace.
		ss.close();
		return true;
	}
	
	private static void writeline(TraceLine tl) {
		// Prints each action with the same field order parseline reads, so the output can be
		// parsed again. Actions other than these four print nothing.
		if( tl.action.equals("TicketRefund")|| tl.action.equals("TicketBought")) {
			System.out.println(tl.pretime + " " + tl.posttime + " " + tl.threadid + " " + tl.action + " "
					+ tl.tid + " " + tl.passenger + " " + tl.route + " " + tl.coach + " "
					+ tl.departure + " " + tl.arrival + " " + tl.seat);
		} else if( tl.action.equals("TicketSoldOut")) {
			System.out.println(tl.pretime + " " + tl.posttime + " " + tl.threadid + " " + tl.action + " "
					+ tl.route + " " + tl.departure + " " + tl.arrival);
		} else if( tl.action.equals("RemainTicket")) {
			System.out.println(tl.pretime + " " + tl.posttime + " " + tl.threadid + " " + tl.action + " "
					+ tl.seat + " " + tl.route + " " + tl.departure + " " + tl.arrival);
		}
	}
	
	private static void writetrace(String writefile) {
		PrintStream write = null;
						
		try {
			write = new PrintStream(new FileOutputStream(writefile));
			// Output goes through System.out so writeline can be reused; stdout is rebuilt from
			// FileDescriptor.out afterwards. If the file cannot be opened, the exception is
			// printed to the current System.out.
			System.setOut(write);
			for(int i = 0; i < trace.size(); i++) {
				writeline(trace.get(i));
			}
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			write.close();
		} catch(FileNotFoundException e) {
			System.out.println(e);
		}
	}
	
	private static boolean checkline(TraceLine tl) {
		// Builds a Ticket from the logged fields so the replay sees the same tid, passenger and
		// seat the logged call reported.
		Ticket ticket = new Ticket();
		int remain;
		
		ticket.route = tl.route;
		ticket.departure = tl.departure;
		ticket.arrival = tl.arrival;
		if( tl.action.equals("TicketRefund")|| tl.action.equals("TicketBought")) {
			ticket.tid = tl.tid;
			ticket.passenger = tl.passenger;
			ticket.coach = tl.coach;
			ticket.seat = tl.seat;
			
			if(tl.action.equals("TicketRefund")) {
				// A refund that the replayed state will not accept means the logged refund was
				// impossible at this point in posttime order.
				if(!tds.refundTicketReplay(ticket)) {
					if(debug) {
						System.out.println("Error: Ticket is refunded " + tl.pretime + " "
								+ tl.posttime + " " + tl.threadid + " " + ticket.tid + " " + ticket.passenger + " "
								+ ticket.route + " " + ticket.coach + " "
								+ ticket.departure + " " + ticket.arrival + " " + ticket.seat);
					}
					return false;
				}
			}
			if(tl.action.equals("TicketBought")) {
				if(!tds.buyTicketReplay(ticket)) {
					if(debug) {
						System.out.println("Error: Ticket is bought " + tl.pretime + " "
								+ tl.posttime + " " + tl.threadid + " " + ticket.tid + " " + ticket.passenger + " "
								+ ticket.route + " " + ticket.coach + " "
								+ ticket.departure + " " + ticket.arrival + " " + ticket.seat);
					}
					return false;
				}
			}
		} else if( tl.action.equals("TicketSoldOut")) {
			remain = tds.inquiry(ticket.route, ticket.departure, ticket.arrival);
			// A logged sold-out only passes if the replay also has zero remaining tickets for the
			// segment.
			if(remain > 0) {
				if(debug) {
					System.out.println("Error: TicketSoldOut " + tl.pretime + " " + tl.posttime 
						+ " " + tl.threadid + " " + ticket.route + " " + ticket.departure + " " + ticket.arrival);
					System.out.println("RemainTicket " + remain + " " + ticket.route + " " + ticket.departure + " " + ticket.arrival);
				}
				return false;
			}
		} else if( tl.action.equals("RemainTicket")) {
			remain = tds.inquiry(ticket.route, ticket.departure, ticket.arrival);
			// Compares the logged count with the count the replay reports after all earlier-ending
			// lines were applied.
			if(tl.seat != remain) {
				if(debug) {
					System.out.println("Error: RemainTicket " + tl.pretime + " " + tl.posttime + " " 
							+ tl.threadid + " " + tl.seat + " " + ticket.route + " " + ticket.departure + " " + ticket.arrival);
					System.out.println("Real RemainTicket is " + tl.seat 
							+ " , Expect RemainTicket is " + remain + ", " + ticket.route
							+ " " + ticket.departure + " " + ticket.arrival);
				}
				return false;
			}
		}		
		return true;
	}
	
	private static int forwardcheck(int position) {
		// Returns the index of the first line that fails, or -1 when every line from position
		// onward passes. All lines before the returned index have already been applied to tds.
		for(int i = position; i < trace.size(); i++) {
			TraceLine tl = trace.get(i);
			if(!checkline(tl)) {
				return i;
			}
		}
		return -1;
	}
	
	private static boolean identifybound(int position, int[] bound) {
		TraceLine tl = trace.get(position);
		
		bound[0] = position;
		bound[1] = position;
		
		// The backward scan stops at the first line ending at or before tl starts. Since trace is
		// sorted by posttime, every earlier line also ends by then, so bound[0] is the first line
		// that overlaps tl in time.
		for(int i = position - 1; i >= 0; i--) {
			TraceLine ttl = trace.get(i);
			if(tl.pretime >= ttl.posttime) 
				break;
			bound[0] = i;
		}
		for(int i = position + 1; i < trace.size(); i++) {
			TraceLine ttl = trace.get(i);
			if(tl.posttime <= ttl.pretime)
				break;
			bound[1] = i;
		}
		// Since bound[0] ≤ position ≤ bound[1], false means no other line overlaps the one at
		// position.
		if(bound[0] >= bound[1])
			return false;
		return true;
	}
	
	private static boolean relativeAction(int position, int bound) {
		TraceLine tl1 = trace.get(position);
		TraceLine tl2 = trace.get(bound);
		boolean result = false;
						
		// Two lines are related only on the same route with overlapping station ranges. Departure
		// 1 to 3 and departure 2 to 4 overlap because 1 < 4 and 2 < 3; departure 1 to 2 and
		// departure 2 to 3 do not, because 2 < 2 fails.
		if((tl1.departure < tl2.arrival && tl2.departure < tl1.arrival) && tl1.route == tl2.route) {
			// An inquiry is affected by any buy or refund. A buy relates only to a refund in the
			// same coach, and a refund only to a buy in the same coach.
			if(tl1.action.equals("RemainTicket") || tl1.action.equals("TicketSoldOut")) {
				if(tl2.action.equals("TicketRefund") || tl2.action.equals("TicketBought"))
					result = true;
			} else if(tl1.action.equals("TicketBought")) {
				if(tl2.action.equals("TicketRefund") && tl1.coach == tl2.coach)
					result = true;
			} else if(tl1.action.equals("TicketRefund")) {
				if(tl2.action.equals("TicketBought") && tl1.coach == tl2.coach)
					result = true;
			}
		}
		
		return result;
	}
	
	private static void findNeighbor(int position, int[] bound, int[] neighbor) {
		// An entry left equal to position means no related line was found on that side within
		// bound.
		neighbor[0] = position;
		neighbor[1] = position;
		
		for(int i = position - 1; i >= bound[0]; i--) {
			if(relativeAction(position, i)) {
				neighbor[0] = i;
				break;
			}
		}
		for(int i = position + 1; i <= bound[1]; i++) {
			if(relativeAction(position, i)) {
				neighbor[1] = i;
				break;
			}
		}
	}
	
	/**
	 * Writes a header of bug, bugpre and bugpost, then each line in that inclusive range prefixed
	 * with its index.
	 */
	private static void writetrace1(String writefile, int bug, int bugpre, int bugpost) {
		PrintStream write = null;
		try {
			write = new PrintStream(new FileOutputStream(writefile));
			System.setOut(write);
			
			System.out.println(bug + " " + bugpre + " " + bugpost);
			for(int i = bugpre; i <= bugpost; i++) {
				TraceLine tl = trace.get(i);
				System.out.print(i + " ");
				writeline(tl);
			}
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			write.close();
		} catch(FileNotFoundException e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Truncates the file, then writes the report only when the error lies strictly inside its
	 * bound and has related lines on both sides; otherwise the file is left empty. findNeighbor
	 * fills the neighbor array the caller passes.
	 */
	private static void writetrace2(String writefile, int bug, int[] bound, int[] neighbor) {
		PrintStream write = null;
		try {
			write = new PrintStream(new FileOutputStream(writefile));
			System.setOut(write);
			TraceLine tl = trace.get(bug);			
			if(bound[0] != bug && bound[1] != bug) {
				findNeighbor(bug, bound, neighbor);
				if(bug != neighbor[0] && bug != neighbor[1]) {
					System.out.println("Error happens at mid: " + tl.action);
					System.out.println("Bought Tickets:");
					for(int i = 0; i < boughtTl.size(); i++) {
						TraceLine ttl = boughtTl.get(i);
						writeline(ttl);
					}
					
					System.out.println("Neighbors of error line:");
					TraceLine tln = trace.get(neighbor[0]);
					System.out.print(neighbor[0] + " ");
					writeline(tln);
					System.out.print(bug + " ");
					writeline(tl);
					tln = trace.get(neighbor[1]);
					System.out.print(neighbor[1] + " ");
					writeline(tln);
					
					System.out.println("Trace line bounds:");
					System.out.println(bug + " " + bound[0] + " " + bound[1]);
					for(int i = bound[0]; i <= bound[1]; i++) {
						TraceLine ttl = trace.get(i);
						System.out.print(i + " ");
						writeline(ttl);
					}
					System.out.println(" ");
				}
			}
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			write.close();
		} catch(FileNotFoundException e) {
			System.out.println(e);
		}
	}
		
	/**
	 * Replays from position and prints context for the first mismatch. Returns false when there is
	 * no mismatch. A mismatch that overlaps no other line is printed too, with bound at errpoint.
	 */
	private static boolean forwardprint(int position) {
		int errpoint;
		TraceLine tl;
		int[] bound = {0, 0};
		int[] neighbor = {0, 0};
		
		errpoint = forwardcheck(position);
		if(errpoint == -1) {
			return false;
		}
		identifybound(errpoint, bound);
		// Collects tickets held at the start of the error window: lines from position up to, but
		// not including, bound[0].
		checkFinishedTicket(position, bound[0]);
		tl = trace.get(errpoint);
		if(bound[0] != errpoint && bound[1] != errpoint) {
			// mid error happens
			System.out.println("Error happens at mid: " + tl.action);
		}
		// When nothing related is found, both neighbor entries equal errpoint, and the error line
		// is printed three times.
		findNeighbor(errpoint, bound, neighbor);
		System.out.println("Bought Tickets:");
		for(int i = 0; i < boughtTl.size(); i++) {
			TraceLine ttl = boughtTl.get(i);
			writeline(ttl);
		}
		
		System.out.println("Neighbors of error line:");
		TraceLine tln = trace.get(neighbor[0]);
		System.out.print(neighbor[0] + " ");
		writeline(tln);
		System.out.print(errpoint + " ");
		writeline(tl);
		tln = trace.get(neighbor[1]);
		System.out.print(neighbor[1] + " ");
		writeline(tln);
		
		System.out.println("Trace line bounds:");
		System.out.println(errpoint + " " + bound[0] + " " + bound[1]);
		for(int i = bound[0]; i <= bound[1]; i++) {
			TraceLine ttl = trace.get(i);
			System.out.print(i + " ");
			writeline(ttl);
		}
		System.out.println(" ");
		
		return true;
	}
	
	private static boolean forwardprint2(int from) {
		int to;
		TraceLine tl;
		int[] bound = {0, 0};
		int[] neighbor = {0, 0};
		
		to = forwardcheck(from);
		if(to == -1) {
			return false;
		}
		// Unlike forwardprint, an error with no overlapping line reports nothing and returns
		// false.
		if(!identifybound(to, bound)) {
			return false;
		}
		checkFinishedTicket(from, bound[0]);
		tl = trace.get(to);
		if(bound[0] != to && bound[1] != to) {
			// mid error happens
			findNeighbor(to, bound, neighbor);
			// Prints only when related lines exist on both sides of the error inside its window.
			if(to != neighbor[0] && to != neighbor[1]) {
				System.out.println("Error happens at mid: " + tl.action);
				System.out.println("Bought Tickets:");
				for(int i = 0; i < boughtTl.size(); i++) {
					TraceLine ttl = boughtTl.get(i);
					writeline(ttl);
				}
				
				System.out.println("Neighbors of error line:");
				TraceLine tln = trace.get(neighbor[0]);
				System.out.print(neighbor[0] + " ");
				writeline(tln);
				System.out.print(to + " ");
				writeline(tl);
				tln = trace.get(neighbor[1]);
				System.out.print(neighbor[1] + " ");
				writeline(tln);
				
				System.out.println("Trace line bounds:");
				System.out.println(to + " " + bound[0] + " " + bound[1]);
				for(int i = bound[0]; i <= bound[1]; i++) {
					TraceLine ttl = trace.get(i);
					System.out.print(i + " ");
					writeline(ttl);
				}
				System.out.println(" ");
			}
		}
		
		return true;
	}
	
	private static int checkFinishedTicket(int pos1, int pos2) {
		ArrayList<Long> list = new ArrayList<Long>();
				
		// Each ticket id toggles: its first buy or refund line adds it to boughtTl, the next one
		// with the same id removes it. For example, a buy of tid 7, a buy of tid 9 and then a
		// refund of tid 7 leave only the tid 9 line in boughtTl.
		for(int i = pos1; i < pos2; i++) {
			TraceLine tl = trace.get(i);
			if(tl.action.equals("TicketRefund") || tl.action.equals("TicketBought")) {
				int tlpos = list.indexOf(tl.tid);
				if(tlpos != -1) {// remove tl from bought list 
					if(tlpos != list.lastIndexOf(tl.tid)) {
						System.out.println("Fatal error: repeated tid");
						writeline(tl);
						return -1;
					}
					// The removal matches on tid within boughtTl, which may still hold entries
					// from earlier calls.
					for(int j = 0; j < boughtTl.size(); j++) { 
						TraceLine tll = boughtTl.get(j);
						if(tl.tid == tll.tid) {
							boughtTl.remove(j);
							list.remove(tlpos);
							break;
						}
					}
				} else { // add tl to bought list
					boughtTl.add(tl);
					list.add(tl.tid);
				}
			}
		}
		
		return 1;
	}
	
	private static boolean forwardprint1(int from) {
		int to;
		TraceLine tl;
		int[] bound = {0, 0};
		int[] neighbor = {0, 0};
		
		// Same steps as forwardprint2, except the report goes to the file "trace1" through
		// writetrace2, and only the action name is printed to stdout.
		to = forwardcheck(from);
		if(to == -1) {
			return false;
		}
		if(!identifybound(to, bound)) {
			return false;
		}
		checkFinishedTicket(from, bound[0]);
		tl = trace.get(to);
		if(bound[0] != to && bound[1] != to) {
			// mid error happens
			System.out.println(tl.action);
		}
		writetrace2("trace1", to, bound, neighbor);
		
		return true;
	}
	
	public static void main(String[] args) throws InterruptedException {
    	readtrace("trace"); // read from 'trace' in file system
    	// Sorting must come before replay, since checkline expects lines in the order their calls
    	// finished.
    	Collections.sort(trace);
    	writetrace("trace2"); // write to 'trace2' in file system

    	// Replays the whole trace from the first line; the returned flag is not used.
    	forwardprint(0);
	}
	
}
