package lenz.htw.duktus.net;

import java.io.IOException;
import java.util.TimerTask;

import unnamed.Board;

/**
 * Runs every 20ms for one client: sends all position updates queued since the last run,
 * then reads the client's direction changes for its three bots.
 */
final class ClientSyncTask extends TimerTask {

	private GameHost hub;
	private final int clientIndex;
	private final Board world;
	
	ClientSyncTask(final GameHost hub, final int i, final Board world) {
		this.hub = hub;
		this.clientIndex = i;
		this.world = world;
	}

	@Override public final void run() {

		// cancel() only stops future runs; this run still goes on to send and read.
		if (!hub.clients[clientIndex].connected)
			this.cancel();
		
		// Update clients with latest board information
		try {
			int readCursor = hub.clients[clientIndex].sendCursor;
			while (readCursor != hub.ringHead) {
				hub.clients[clientIndex].output.writeInt(hub.updateRing[readCursor]);
				readCursor = (readCursor + 1) % hub.updateRing.length;
			}
			// -1 ends the batch; the client then replies with three direction shorts.
			hub.clients[clientIndex].output.writeInt(-1);
			hub.clients[clientIndex].output.flush();
			hub.clients[clientIndex].sendCursor = readCursor;
			
		} catch (IOException e) {
			hub.disconnect(clientIndex);
			System.err.println(hub.clients[clientIndex].teamName + " failed to receive position data");
		}

		// Store moving directions submitted by this player
		try {
			short direction;
			for (int j=0; j < 3; j++) {
				// readShort blocks until the client answers, so a silent client holds up its own
				// timer.
				if ((direction=hub.clients[clientIndex].input.readShort()) != 0)
					world.pendingTurns[clientIndex][j] = direction;
			}
		} catch (IOException e) {
			hub.disconnect(clientIndex);
			System.err.println(hub.clients[clientIndex].teamName + " failed to send movement data");
		}
	}
}
