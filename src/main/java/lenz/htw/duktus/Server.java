package lenz.htw.duktus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import unnamed.Board;
import unnamed.BoardTexture;
import unnamed.BitmapFont;
import unnamed.PieceRenderer;
import unnamed.Texture;

/**
 * Owns the window and render loop; the match itself runs on a daemon thread started by the space
 * key, so closing the window ends the program even mid-match.
 */
public class Server {
	
	/**
	 * The <code>Match</code> currently being played. The render loop reads its remaining time,
	 * player names and winner from here.
	 */
	private static Match currentMatch;
	
	/**
	 * RGB triples per player index 0-2; index i uses entries 3*i to 3*i+2.
	 */
	private static final float[] colors = {
		1, 0, 0,
		0, 1, 0,
		.35f, .4f, 1,
	};

	public static void main(String[] args) {
		int width = 1800, height = 1000, playTime = 60;
		long seed = new Random().nextLong();
		
		// Extract parameters from args, print usage and keep the defaults if too few or too many
		final ArrayList<String> argList = new ArrayList<>();
		argList.addAll(Arrays.asList(args));
		// One argument, or more than four, falls back to all defaults; a non-numeric argument
		// throws NumberFormatException out of main.
		if (argList.size() < 2 || argList.size() > 4) {
			System.out.println("Start with 2-4 integer parameters:\n"
					+ "\t<window width> <window height> <play time in seconds> <random seed>\n"
					+ "\tdefaults: 1800 1000 60 random");
		} else {
			width = Integer.valueOf(argList.get(0));
			height = Integer.valueOf(argList.get(1));
			if (argList.size() >= 3) {
				playTime = Integer.valueOf(argList.get(2));
				if (argList.size() == 4)
					seed = Long.valueOf(argList.get(3));
			}
		}
		System.out.println("Seed for this level: " + seed);

		// Initialize an environment in which the game can be played
		final Board board = new Board(seed);
		// The Match constructor blocks until all three clients have connected, so the window only
		// opens after that.
		currentMatch = new Match(playTime, seed, board);
		final Thread thread = new Thread(currentMatch);
		// Daemon so the JVM can exit when the render loop ends while the match thread is still
		// running.
		thread.setDaemon(true);

		// Inits Window and makes OpenGL context
		try {
			Display.setDisplayMode(new DisplayMode(width, height));
			Display.create();
		} catch (LWJGLException e) {
			throw new RuntimeException("Unable to intialize display", e);
		}
		Display.setTitle("Die Unglaubliche Kombination aus Tron Und Snake");
		
		// Load all graphical resources and prepare the graphics engine
		final Texture background = new Texture("bg.jpg");
		final BitmapFont font = new BitmapFont("font");
		final BoardTexture boardTexture = new BoardTexture(board);
		// Example: 1800 x 1000 gives an aspect of 1.8, used for the frustum width and the piece
		// scaling.
		final float aspect = (float)width / height;
		// The factor 1.8 / 2.8 undoes the non-uniform board scale below, so pieces stay round.
		final PieceRenderer pieces = new PieceRenderer(board, aspect * 1.8f / 2.8f);
		GL11.glEnable(GL11.GL_CULL_FACE);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		boolean waiting = true;
		System.out.println("Press <space> to start the game...");

		// Render loop
		while (!Display.isCloseRequested()) {
			
			// Start the match once <space> is pressed
			if (waiting && Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
				// Cleared before start() so the thread is started only once; a second start()
				// would throw.
				waiting = false;
				thread.start();
			}

			// Clear the screen and draw the background
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			GL11.glColor3f(1, 1, 1);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, background.getId());
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glTexCoord2f(0, 1);
			GL11.glVertex2i(-1, -1);
			GL11.glTexCoord2f(1, 1);
			GL11.glVertex2i(1, -1);
			GL11.glTexCoord2f(1, 0);
			GL11.glVertex2f(1, 1);
			GL11.glTexCoord2f(0, 0);
			GL11.glVertex2f(-1, 1);
			GL11.glEnd();
			// glFrustum multiplies onto the current matrix; it stays correct only because both
			// matrices are reset to identity further down each frame.
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glFrustum(-aspect, aspect, -1, 1, 1, 150);

			// Render game board with all pieces and points
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glTranslatef(.165f, .35f, -2);
			GL11.glRotatef(-10, 1, 0, 0);
			GL11.glScalef(2.8f, 1.8f, 1);
			boardTexture.draw();
			GL11.glEnable(GL11.GL_ALPHA_TEST);
			GL11.glEnable(GL11.GL_BLEND);
			for (int i = 0; i < 3; i++)
				pieces.drawPieces(i, colors[i*3], colors[i*3 + 1], colors[i*3 + 2]);
			GL11.glDisable(GL11.GL_BLEND);

			// Render the textual HUD elements
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			// A tie for the lead shows the timer in white; the colour is only for a strict leader.
			if (board.cellCounts[0] > board.cellCounts[1] && board.cellCounts[0] > board.cellCounts[2])
				GL11.glColor3f(colors[0], colors[1], colors[2]);
			else if (board.cellCounts[1] > board.cellCounts[0] && board.cellCounts[1] > board.cellCounts[2])
				GL11.glColor3f(colors[3], colors[4], colors[5]);
			else if (board.cellCounts[2] > board.cellCounts[0] && board.cellCounts[2] > board.cellCounts[1])
				GL11.glColor3f(colors[6], colors[7], colors[8]);
			else
				GL11.glColor3f(1, 1, 1);
			// Milliseconds to whole seconds, truncated, so the last partial second shows as 0.
			font.drawString(-.98f, .69f, 0, .24f, String.valueOf(currentMatch.getRemainingTime() / 1000));
			for (int i = 0; i < 3; i++) {
				GL11.glColor3f(colors[3 * i], colors[3 * i + 1], colors[3 * i + 2]);
				font.drawString(-.98f + i*.653f, -.97f, 0, .08f,
						 currentMatch.getPlayerName(i) + ": " + board.cellCounts[i]);
			}

			// Match over? Then display the winner or a draw
			if (currentMatch.winner != 0) {
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glColor4f(0, 0, 0, 0.5f);
				GL11.glBegin(GL11.GL_QUADS);
				GL11.glVertex3f(-1, 0.5f, -1);
				GL11.glVertex3f(-1, -0.5f, -1);
				GL11.glVertex3f(1, -0.5f, -1);
				GL11.glVertex3f(1, 0.5f, -1);
				GL11.glEnd();
				GL11.glDisable(GL11.GL_BLEND);
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				if (currentMatch.winner > 0) {
					// winner counts from 1, while the colour and name arrays start at 0.
					final int index = currentMatch.winner - 1;
					GL11.glColor3f(colors[3 * index], colors[3 * index + 1], colors[3 * index + 2]);
					font.drawCentered(-.1f, .15f, -1, 0.22f, currentMatch.getPlayerName(index));
					font.drawString(-.1f, -.3f, -1, 0.4f, "WINS!");
					font.drawCentered(0, -.44f, 0, 0.1f, currentMatch.getWinMessage(index));
				} else {
					GL11.glColor3f(1, 1, 1);
					font.drawCentered(0, -.27f, -1, 0.6f, "DRAW!");
				}
			}

			// Render the scene
			GL11.glDisable(GL11.GL_ALPHA_TEST);
			Display.update();
			Display.sync(30);
		}
	}

	/**
	 * Play a single match in the given time and return the winner.
	 * 
	 * @param timeForCompleteMatch duration of one match in seconds
	 * @return winner of the match (-1 for a draw, 1/2/3 for the winning player)
	 */
	public static int runOnceAndReturnTheWinner(final int timeForCompleteMatch) {
		return runOnceAndReturnTheWinner(timeForCompleteMatch, new Random().nextLong());
	}
	
	/**
	 * Play a single match in the given time and return the winner.
	 * 
	 * @param timeForCompleteMatch duration of one match in seconds
	 * @param rndSeed seed for level generation
	 * @return winner of the match (-1 for a draw, 1/2/3 for the winning player)
	 */
	public static int runOnceAndReturnTheWinner(final int timeForCompleteMatch, final long rndSeed) {
		final Board board = new Board(rndSeed);
		currentMatch = new Match(timeForCompleteMatch, rndSeed, board);
		// Runs on the calling thread and blocks until the match ends; no window is opened.
		currentMatch.run();
		return currentMatch.winner;
	}
}
