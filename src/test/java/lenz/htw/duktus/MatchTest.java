package lenz.htw.duktus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lenz.htw.duktus.net.GameHost;
import lenz.htw.duktus.net.NetworkClient;
import lenz.htw.duktus.net.Update;
import unnamed.Board;

/** The lobby and the match over the network; port 22135 is fixed, so these run one after another. */
class MatchTest {

	private static final ExecutorService pool = Executors.newCachedThreadPool();

	/** Joins as a player program does, once the server listens; blocks until all three have joined. */
	private static Future<NetworkClient> join(final String name) {
		return pool.submit(() -> {
			for (int tries = 0; ; tries++) {
				try {
					return new NetworkClient("localhost", name, "well played");
				} catch (ConnectException e) {
					if (tries > 200)
						throw e;
					Thread.sleep(50);
				}
			}
		});
	}

	private static Match lobby(final Board board) throws Exception {
		final Future<Match> match = pool.submit(() -> new Match(10, 0, board));
		for (Future<NetworkClient> client : List.of(join("a"), join("b"), join("c")))
			client.get(10, TimeUnit.SECONDS);
		return match.get(10, TimeUnit.SECONDS);
	}

	@Test
	void matchOverTheNetwork() throws Exception {
		final long seed = 4711;
		final Future<Integer> winner = pool.submit(() -> Server.runOnceAndReturnTheWinner(2, seed));
		final List<Future<NetworkClient>> joining = List.of(join("one"), join("two"), join("three"));
		final Board board = new Board(seed);
		final Set<Integer> numbers = new HashSet<>();
		for (Future<NetworkClient> future : joining) {
			final NetworkClient client = future.get(10, TimeUnit.SECONDS);
			final int me = client.getMyPlayerNumber();
			numbers.add(me);
			for (int bot = 0; bot < 3; bot++) {
				assertEquals(board.heads[me][bot][0], client.getStartX(me, bot));
				assertEquals(board.heads[me][bot][1], client.getStartY(me, bot));
			}
			// bot 0 starts moving right: turn towards smaller y once it is past its start
			client.changeDirection(0, -(client.getStartX(me, 0) + 2));
		}
		assertEquals(Set.of(0, 1, 2), numbers);
		assertTrue(Set.of(-1, 1, 2, 3).contains(winner.get(10, TimeUnit.SECONDS)));

		for (Future<NetworkClient> future : joining) {
			final NetworkClient client = future.get();
			final int me = client.getMyPlayerNumber();
			boolean moved = false, turned = false;
			Update update;
			while ((update = client.pullNextUpdate()) != null) {
				if (update.player == me) {
					moved = true;
					turned |= update.bot == 0 && update.y == client.getStartY(me, 0) - 1;
				}
			}
			assertTrue(moved, "updates show the player's own bots moving");
			assertTrue(turned, "bot 0 turned where it was asked to");
		}
	}

	@Test
	@Timeout(20)
	void clientsFollowMoreUpdatesThanTheirBufferHolds() throws Exception {
		final GameHost host = new GameHost();
		final Future<?> lobby = pool.submit(() -> host.acceptClients(5));
		final List<Future<NetworkClient>> joining = List.of(join("a"), join("b"), join("c"));
		lobby.get(10, TimeUnit.SECONDS);
		host.startSending(new Board(5));
		for (int round = 0; round < 40; round++) {
			for (int i = 0; i < 500; i++)
				host.pushUpdate(1, 2, round, i % 256);
			for (Future<NetworkClient> future : joining) {
				final NetworkClient client = future.get();
				for (int i = 0; i < 500; i++) {
					Update update;
					while ((update = client.pullNextUpdate()) == null)
						Thread.sleep(1);
					assertEquals(round, update.x);
					assertEquals(i % 256, update.y);
				}
			}
		}
		for (int c = 0; c < 3; c++)
			host.disconnect(c);
	}

	@Test
	void lobbySkipsOutdatedClientsAndCleansNames() throws Exception {
		final Future<Match> match = pool.submit(() -> new Match(10, 1, new Board(1)));
		Socket outdated = null;
		while (outdated == null) {
			try {
				outdated = new Socket("localhost", 22135);
			} catch (ConnectException e) {
				Thread.sleep(50);
			}
		}
		final DataOutputStream output = new DataOutputStream(outdated.getOutputStream());
		output.write(1);
		output.writeUTF("old");
		output.flush();
		final Future<NetworkClient> first = join("ab\u0007cdefghijklmnopqrs");
		final Future<NetworkClient> second = join("second");
		Thread.sleep(500);
		assertFalse(match.isDone(), "an outdated client is not counted");
		join("third").get(10, TimeUnit.SECONDS);
		first.get(10, TimeUnit.SECONDS);
		second.get(10, TimeUnit.SECONDS);

		final Match lobby = match.get(10, TimeUnit.SECONDS);
		final Set<String> names = new HashSet<>();
		for (int i = 0; i < 3; i++)
			names.add(lobby.getPlayerName(i));
		assertEquals(Set.of("ABCDEFGHIJKLMN", "SECOND", "THIRD"), names);
		outdated.close();
	}

	@Test
	void highestCountWinsAndATieForTheTopIsADraw() throws Exception {
		final int[][] counts = {{5, 9, 7}, {9, 5, 9}};
		final int[] winners = {2, -1};
		for (int round = 0; round < counts.length; round++) {
			final Board board = new Board(round);
			final Match match = lobby(board);
			// no bot can move, so the match ends at its first tick
			for (int[] stunned : board.stunned)
				Arrays.fill(stunned, 1);
			System.arraycopy(counts[round], 0, board.cellCounts, 0, 3);
			match.run();
			assertEquals(winners[round], match.winner);
		}
	}
}
