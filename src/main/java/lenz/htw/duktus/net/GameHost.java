package lenz.htw.duktus.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;

import unnamed.Board;

public final class GameHost {

	public final ClientConnection[] clients = new ClientConnection[3];
	volatile int ringHead = 0;
	final int[] updateRing = new int[1024];

	/**
	 * Waits for the clients and shuffles them afterwards. Distributes initial level state after
	 * all clients have connected.
	 * 
	 * @param seed level seed sent to all clients
	 */
	public final void acceptClients(final long seed) {
		try (final ServerSocket serverSocket = new ServerSocket(22135)) {
			System.out.println("Server listening on " + localAddress());

			// Wait until everyone chooses a name
			for (int c = 0; c < 3;) {
				System.out.println("Server waiting for " + (3 - c) + " connections...");
				clients[c] = new ClientConnection(serverSocket.accept());
				System.out.println("Incoming connection from "
						+ clients[c].socket.getInetAddress().getHostAddress());

				// Read protocol version and player nick name from client
				final int protocolVersion = clients[c].input.read();
				String name = clients[c].input.readUTF();
				// Names are cut to 15 characters before the control characters are removed.
				if (name.length() > 15)
					name = name.substring(0, 15);
				clients[c].teamName = sanitizeName(name);
				switch (protocolVersion) {

					// Only protocol version 2 is accepted; the version byte is read before the
					// name.
					case 2: {
						clients[c].winMessage = sanitizeName(clients[c].input.readUTF());
						System.out.println(clients[c].teamName + " successfully connected");
						c++;
						break;
					}

					default: // Unexpected byte, maybe a different client version
						System.err.println(clients[c].teamName + " uses outdated software version!");
						clients[c].socket.close();
				}
			}

			// Shuffle the player order
			final Random random = new Random();
			// Each slot swaps with a random slot, giving a random but not uniformly distributed
			// player order.
			for (int i = 0; i < 3; i++) {
				int j = random.nextInt(3);
				ClientConnection copy = clients[i];
				clients[i] = clients[j];
				clients[j] = copy;
			}

			// Send startup information to all clients
			for (int c = 0; c < 3; c++) {
				// The player number must be written before the seed, the order the client reads
				// them in.
				clients[c].output.write(c); // player number
				clients[c].output.writeLong(seed);
				clients[c].output.flush();
			}
		} catch (IOException e) {
			throw new RuntimeException("A client failed to connect", e);
		}
	}

	private static String sanitizeName(final String name) {
		// Removes Unicode control and format characters, then uppercases.
		return name.replaceAll("\\p{C}", "").toUpperCase();
	}

	/**
	 * Returns the first non-loopback IPv4 address, or else the first other non-loopback address,
	 * or else loopback.
	 */
	private static String localAddress() throws SocketException {
		InetAddress fallback = null;
		Enumeration<NetworkInterface> enumInt = NetworkInterface.getNetworkInterfaces();
		while (enumInt.hasMoreElements()) {
			final Enumeration<InetAddress> enumAddr = enumInt.nextElement().getInetAddresses();
			while (enumAddr.hasMoreElements()) {
				final InetAddress address = enumAddr.nextElement();
				if (!address.isLoopbackAddress()) {
					
					// Prefer IPv4
					if (address instanceof Inet4Address)
						return address.getHostAddress();
					
					else if (fallback == null)
						fallback = address;
				}
			}
		}
		if (fallback == null)
			return InetAddress.getLoopbackAddress().getHostAddress();
		return fallback.getHostAddress();
	}

	public final void disconnect(final int clientNr) {
		clients[clientNr].connected = false;
	}

	/**
	 * Appends a position update to the ring buffer that is sent to all clients. Player and bot,
	 * x and y are packed into a single int.
	 * 
	 * @param player
	 * @param bot
	 * @param x
	 * @param y
	 */
	public final void pushUpdate(final int player, final int bot, final int x, final int y) {
		// Example: player 1, bot 2, x 10, y 20 packs to (5<<16)|(10<<8)|20; x and y must fit in
		// 0-255.
		final int index = player * 3 + bot; // combine into single byte
		updateRing[ringHead] = (index << 8 | x) << 8 | y;
		// Nothing stops the head from overtaking a slow reader's cursor.
		ringHead = (ringHead + 1) % updateRing.length;
	}

	public final void startSending(final Board world) {
		for (int i=0; i < 3; i++)
			new Timer(true).scheduleAtFixedRate(new ClientSyncTask(this, i, world), 0, 20);
	}
}
