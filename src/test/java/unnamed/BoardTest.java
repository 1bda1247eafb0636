/*
 * Runs one Board through successive advance calls for player 0, rearranging heads, cells, stun
 * counters and pending turns between calls and asserting positions, stuns, cell values and cell
 * counts after each. State carries over from stage to stage, so the stages only hold in this
 * order. The GameHost is handed to advance but never accepts clients or starts sending.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import lenz.htw.duktus.net.GameHost;

class BoardTest {

    @Test
    void advanceMovesWrapsJumpsStunsClaimsAndTurns() {
        final Board board = new Board(42);
        final GameHost host = new GameHost();
        // Read before the fill below overwrites the cells, so home keeps the cell value under each
        // of player 0's starting heads.
        final int[] home = new int[3];
        for (int bot = 0; bot < 3; bot++)
            home[bot] = board.cells[board.heads[0][bot][0]][board.heads[0][bot][1]];
        // one plain region, the one bot 0 started in, with no obstacles
        for (short[] column : board.cells)
            Arrays.fill(column, (short) home[0]);
        // Counting starts from zero here, so the later sums read directly: 2 after the first
        // advance, 2 + 9 + 1 after the capture.
        board.cellCounts[0] = 0;

        // bot 0 at the right edge, bot 1 wraps into its own start region, bot 2 faces its own trail
        setHead(board, 0, 255, 10);
        setHead(board, 1, 255, 20);
        board.cells[0][20] = (short) home[1];
        setHead(board, 2, 50, 30);
        // The value 1 is what a cell holds after player 0's bot has passed it, as the assertion on
        // cell 101,100 shows.
        board.cells[51][30] = 1;
        board.cells[52][30] = (short) home[2];
        board.advance(0, host);
        assertEquals(10, board.stunned[0][0], "bot 0 is stunned by the wall");
        assertArrayEquals(new int[] {255, 10}, board.heads[0][0]);
        assertArrayEquals(new int[] {0, 20}, board.heads[0][1], "bot 1 wraps");
        assertArrayEquals(new int[] {52, 30}, board.heads[0][2], "bot 2 jumps its own trail");
        assertEquals(1, board.cells[52][30]);
        assertEquals(2, board.cellCounts[0]);

        // bot 0 enters a region of nine cells owned by player 2
        final short region = (short) ((300 << 2) + 4);
        for (int x = 101; x <= 103; x++) {
            for (int y = 99; y <= 101; y++) {
                board.cells[x][y] = (short) (region | 2);
                // Setting visibleCells too lets the test see that the claim reaches visibleCells
                // only after flushUpdates.
                board.visibleCells[x][y] = (short) (region | 2);
            }
        }
        board.cellCounts[1] = 9;
        board.stunned[0][0] = 0;
        // Stunning bots 1 and 2 leaves bot 0 as the only mover in the next advances.
        board.stunned[0][1] = board.stunned[0][2] = 5;
        setHead(board, 0, 100, 100);
        board.advance(0, host);
        assertEquals(0, board.cellCounts[1]);
        assertEquals(2 + 9 + 1, board.cellCounts[0]);
        assertEquals(1, board.cells[101][100]);
        assertEquals(region | 1, board.cells[103][101]);
        assertEquals(region | 2, board.visibleCells[103][101], "claims show only once flushed");
        board.flushUpdates();
        assertEquals(region | 1, board.visibleCells[103][101]);

        // a turn towards smaller y, taken at x = 102
        board.pendingTurns[0][0] = -(102 + 1);
        board.advance(0, host);
        assertArrayEquals(new int[] {102, 100}, board.heads[0][0]);
        assertEquals(2 + 9 + 2, board.cellCounts[0], "a step in an own region counts its cell");
        board.advance(0, host);
        assertArrayEquals(new int[] {102, 99}, board.heads[0][0]);
        assertEquals(0, board.pendingTurns[0][0]);

        // bot 2 is stunned by an obstacle behind its own trail, and claims a region it lands in
        board.stunned[0][0] = 5;
        board.stunned[0][2] = 0;
        setHead(board, 2, 50, 60);
        board.cells[51][60] = 1;
        // A zero cell acts as an obstacle here: the bot is stunned and the cell keeps its value.
        board.cells[52][60] = 0;
        board.advance(0, host);
        assertEquals(10, board.stunned[0][2]);
        assertEquals(0, board.cells[52][60], "the obstacle stays");
        board.stunned[0][2] = 0;
        board.cells[52][60] = board.cells[53][60] = (short) (region | 2);
        board.advance(0, host);
        assertArrayEquals(new int[] {52, 60}, board.heads[0][2]);
        assertEquals(region | 1, board.cells[53][60], "the region it lands in is claimed");
    }

    /**
     * Moves only player 0's heads, the player every advance in this test is called for.
     */
    private static void setHead(final Board board, final int bot, final int x, final int y) {
        board.heads[0][bot][0] = x;
        board.heads[0][bot][1] = y;
    }
}
