package lenz.htw.duktus;

import lenz.htw.duktus.net.GameHost;
import unnamed.Board;

/**
 * Runs the fixed tick loop for one match and decides the winner from the board's cell counts.
 */
public final class Match implements Runnable {

	private final GameHost host;
	private final int timeLimit; // in seconds
	private long endTime;
	private Board world;

	/** The number of the winning player (1-3), -1 for a draw, 0 while the match is running. */
	public volatile int winner;
	
	/**
	 * Includes all Players, waits for their connection and distributes initial state.
	 * 
	 * @param timeLimit in seconds
	 * @param seed level seed
	 * @param world the board the match is played on
	 */
	public Match(final int timeLimit, final long seed, final Board world) {
		this.timeLimit = timeLimit;
		this.world = world;
		host = new GameHost();
		// Blocks in the constructor until three clients with protocol version 2 have connected.
		host.acceptClients(seed);
	}

	@Override public final void run() {
		host.startSending(world);

		// Setting endTime switches getRemainingTime from the full limit to a live countdown.
		endTime = System.currentTimeMillis() + (timeLimit * 1000); 
		long tickTime = System.currentTimeMillis();
		while (true) {
			int connectedClients = 3;
			world.flushUpdates();
			for (int c=0; c < 3; c++) {

				// Count down the stun timers of the bots
				for (int b=0; b < 3; b++) {
					// Counts down only to 1, never to 0; values of 1 or less are left unchanged.
					if (world.stunned[c][b] > 1)
						world.stunned[c][b]--;
				}
				
				// Disconnect players none of whose bots can move
				if (host.clients[c].connected) {
					if (!world.canMove(c, 0) && !world.canMove(c, 1) && !world.canMove(c, 2))
						host.disconnect(c);
				}
				
				// Update world state
				if (!host.clients[c].connected)
					connectedClients--;
				else
					world.advance(c, host); 	
			}

			// Fixed update rate every 30ms (about 33 Hz)
			final long diffTime; 
			// Sleeps only the rest of the 30 ms slot; tickTime advances by a fixed 30 ms so a late
			// tick is made up by skipping the sleep.
			if ((diffTime=System.currentTimeMillis() - tickTime) < 30) {
				try {
					Thread.sleep(30-diffTime);
				} catch (InterruptedException e) {
					// just wake up
				}
			}
			tickTime += 30;

			// Quit the game once no client is connected or the time is up
			if (connectedClients <= 0 || System.currentTimeMillis() >= endTime)
				break;
		}
		System.out.println("\nFinal result:");
		// A later equal count sets a draw (-1), and a later higher count replaces it; counts 5,5,7
		// give player 3.
		int highscore = Integer.MIN_VALUE;
		for (int i=0; i < 3; i++) {
			if (world.cellCounts[i] > highscore) {
				winner = i+1;
				highscore = world.cellCounts[i];
			} else if (world.cellCounts[i] == highscore)
				winner = -1;
		}
		for (int i=0; i < 3; i++) {
			System.out.println(getPlayerName(i) + ": " + world.cellCounts[i]
					+ (world.cellCounts[i] == highscore ? "  WINNER!" : ""));
			host.disconnect(i);
		}
	}

	public final String getPlayerName(final int i) {
		return host.clients[i].teamName;
	}
	
	public final String getWinMessage(final int i) {
		return host.clients[i].winMessage;
	}

	/**
	 * @return time until the match will end in milliseconds
	 */
	public final int getRemainingTime() {
		// endTime is 0 until run() starts, so the full limit shows before the game begins.
		if (endTime == 0)
			return timeLimit * 1000;
		
		final int difference;
		if ((difference=(int)(endTime - System.currentTimeMillis())) <= 0)
			return 0;
		else
			return difference;
	}
}
