/*
 * Connects to the game server, completes the handshake, and builds a local Board from the seed the
 * server returns. A daemon thread then loops: it reads packed position updates into a ring until a
 * -1 marker, then replies with one direction short per bot. changeDirection fills those shorts,
 * and the thread resets them after sending. The caller's thread drains the ring through
 * pullNextUpdate.
 */
package lenz.htw.duktus.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import unnamed.Board;

public class NetworkClient {

    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private volatile boolean alive = true;
    
    private final int myPlayerNumber;
    private final Board board;
    private final int[] pendingDirections = new int[3];
    private volatile int updateCount;

    private int updateIndex;
    /**
     * Updates are appended in a ring, so a long game wraps around to the array's start.
     */
    private final int[] updates = new int[16535];
    private final Update currentUpdate = new Update();

    public NetworkClient(final String hostname, final String teamName, final String winMessage) throws IOException {
        socket = new Socket(hostname, 22135);
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())); 
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    	
    	// Exchange basic player infos
		output.write(2); // protocol version
		output.writeUTF(teamName);
		output.writeUTF(winMessage);
        output.flush();
        // The server replies with a one-byte player number and then the seed as a long.
        myPlayerNumber = input.read();
        board = new Board(input.readLong());

        // Start a thread that exchanges updates and turns
        final Thread thread = new Thread(() -> {
        	int packedUpdate;
        	try {
        		while (alive) {
        			// Each -1-terminated batch is answered with exactly three shorts, which keeps
        			// reads and writes in step with the server's per-client task.
        			while ((packedUpdate=input.readInt()) != -1) {
        				updates[updateCount % updates.length] = packedUpdate;
        				updateCount++;
        			}
        			synchronized (pendingDirections) {
        				for (int c=0; c < 3; c++) {
        					output.writeShort(pendingDirections[c]);
        					// Zero means no turn, so each requested direction is sent only once.
        					pendingDirections[c] = 0;
        				}
    				}
    	            output.flush();
        		}
        	} catch (IOException e) {
        		System.err.println("Server communication failed");
        		alive = false;
        	}
        });
        thread.setDaemon(true);
        thread.start();
    }

	public void changeDirection(int botNr, int coordinate) {
		synchronized (pendingDirections) {
			pendingDirections[botNr] = coordinate;
		}
	}
	
	// +++++++++++ ACCESSORS AND TRIVIAL DELEGATIONS TO THE BOARD +++++++++++++

	public int getMyPlayerNumber() {
		return myPlayerNumber;
	}

	public boolean isAlive() {
		return alive;
	}

	public int getAreaId(final int x, final int y) {
		// Drops the cell's lower two bits.
		return board.cells[x][y] >> 2;
	}

	public int getStartX(final int player, final int bot) {
		return board.heads[player][bot][0];
	}

	public int getStartY(final int player, final int bot) {
		return board.heads[player][bot][1];
	}

	/**
	 * Reuses one Update object, so the next pull overwrites it. Returns null when nothing unread
	 * is queued. Example: 0x050507 gives index 5, which decodes to player 1, bot 2, x 5, y 7.
	 */
	public Update pullNextUpdate() {
		if (updateIndex < updateCount) {
			final int val = updates[updateIndex % updates.length];
			currentUpdate.x = val >> 8 & 0xFF;
			currentUpdate.y = val & 0xFF;
			currentUpdate.player = (val >> 16) / 3;
			currentUpdate.bot = (val >> 16) % 3;
			updateIndex++;
			return currentUpdate;
		} else
			return null;
	}
}
