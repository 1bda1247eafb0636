package lenz.htw.duktus.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Per-client socket streams and state, shared between the match thread and that client's sync
 * task.
 */
public final class ClientConnection {
	public String teamName;

	/**
	 * Message shown when this client wins. Sent by the client during connection.
	 */
	public String winMessage;
	public final Socket socket;
	public final DataInputStream input;
	public final DataOutputStream output;
	/**
	 * Volatile since the sync timer thread and the match thread both read and write it.
	 */
	public volatile boolean connected = true;
	
	/** Index of the next update in the ring buffer to send to this client. */
	public int sendCursor = 0;
	
	public ClientConnection(final Socket socket) throws IOException {
		this.socket = socket;
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}
}
