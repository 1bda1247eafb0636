import java.util.Random;

import lenz.htw.duktus.net.NetworkClient;
import lenz.htw.duktus.net.Update;

/**
 * An example player program for the NetworkClient library: joins a match, follows its own bots in
 * the updates and now and then turns one of them. Run it against the built classes:
 * java -cp target/classes examples/ExampleClient.java <host> <team name> <win message>
 */
public class ExampleClient {

	public static void main(String[] args) throws Exception {
		// The three arguments are the host, the team name and the win message; fewer than three
		// throws ArrayIndexOutOfBoundsException.
		final NetworkClient client = new NetworkClient(args[0], args[1], args[2]);
		final int me = client.getMyPlayerNumber();
		System.out.println("I am player " + me);
		final int[][] position = new int[3][2];
		final boolean[] horizontal = {true, true, true}; // every bot starts moving right
		for (int bot = 0; bot < 3; bot++) {
			position[bot][0] = client.getStartX(me, bot);
			position[bot][1] = client.getStartY(me, bot);
			System.out.println("Bot " + bot + " starts at " + position[bot][0] + "," + position[bot][1]);
		}

		final Random random = new Random();
		while (client.isAlive()) {
			Update update;
			// Drain every queued update before deciding on a turn, so positions and axes are the
			// latest known.
			while ((update = client.pullNextUpdate()) != null) {
				if (update.player == me) {
					// A bot whose row stays the same is moving along the x axis.
					horizontal[update.bot] = update.y == position[update.bot][1];
					position[update.bot][0] = update.x;
					position[update.bot][1] = update.y;
				}
			}
			// One loop in five on average, so about one turn request every half second.
			if (random.nextInt(5) == 0) {
				// Turn right where the bot is: the coordinate on its current axis plus one; the sign
				// picks the side (negative: towards smaller y or x, positive: towards larger).
				final int bot = random.nextInt(3);
				// Example: a horizontal bot at x = 37 sends 38 or -38.
				final int coordinate = position[bot][horizontal[bot] ? 0 : 1];
				client.changeDirection(bot, (random.nextBoolean() ? 1 : -1) * (coordinate + 1));
			}
			Thread.sleep(100);
		}
		System.out.println("The server is gone");
	}
}
