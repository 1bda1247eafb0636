/*
 * A plain holder for one decoded update: which player's bot moved to which cell.
 */
package lenz.htw.duktus.net;

public class Update {
	public int player;
	public int bot;
	public int x;
	public int y;

	public Update() {
	}

	public Update(final int player, final int bot, final int x, final int y) {
		this.player = player;
		this.bot = bot;
		this.x = x;
		this.y = y;
	}

}
