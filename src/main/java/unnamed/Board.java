/*
 * Holds the 256x256 game grid for three players with three heads each, and moves the heads one
 * step at a time. The constructor splits the grid into 100 to 199 Voronoi regions around
 * spread-out seeds, carves random obstacle lines, and places each head where it can run right for
 * 30 cells. advance handles queued turns, wrapping, jumping and stuns, and claims a whole region
 * when a head enters one it does not own. cells changes at once, while visibleCells receives
 * claimed cells only as flushUpdates drains the queue.
 */
package unnamed;

import java.awt.Point;
import java.util.LinkedList;
import java.util.Random;

import lenz.htw.duktus.net.GameHost;
import lenz.htw.duktus.net.Update;

public final class Board {
    // values below 4: 0 = obstacle, 1..3 = trail of a player;
    // otherwise (region index << 2) + 4, with the owning player in the low two bits
    public short[][] cells;
    public int regionCount;
    /**
     * Direction d moves by (DIRECTIONS[d], DIRECTIONS[d + 1]): 0 = +x, 1 = -y, 2 = -x, 3 = +y. The
     * trailing 1 lets d = 3 read its dy.
     */
    private static final int[] DIRECTIONS = {1, 0, -1, 0, 1};
    private final Random random;
    private LinkedList<Update> updates;
    public final int[][][] heads;
    /**
     * Every head starts facing 0 (+x), which is why start spots need 30 free cells to the right.
     * Each player's row is also the lock that advance holds.
     */
    private int[][] dirs;
    /**
     * 0 means no turn; otherwise the magnitude is one past the coordinate to turn at, and the sign
     * picks the new direction, as decoded in advance.
     */
    public final int[][] pendingTurns;
    private final int[][] headRegions;
    /**
     * Stun counter per head: stun sets it to 10, and a head moves only while it is 0.
     */
    public final int[][] stunned;
    public final int[] cellCounts;
    /**
     * What is drawn: trails and obstacles appear here at once, region ownership only through
     * flushUpdates.
     */
    public short[][] visibleCells;

    public Board(long seed) {
        cells = new short[256][256];
        visibleCells = new short[256][256];
        updates = new LinkedList<>();
        heads = new int[3][3][2];
        dirs = new int[3][3];
        pendingTurns = new int[3][3];
        headRegions = new int[3][3];
        stunned = new int[3][3];
        cellCounts = new int[3];
        random = new Random(seed);
        regionCount = 100 + random.nextInt(100);
        // Allows one seed per bucket of a grid floor(sqrt(regionCount)) + 2 wide. Its square
        // always exceeds regionCount, so the rejection loop below can finish; 199 regions get 16 x
        // 16 = 256 buckets.
        boolean[][] occupied = new boolean[(int) (Math.sqrt(regionCount) + 2.0)][(int) (Math.sqrt(regionCount) + 2.0)];
        Point[] points = new Point[regionCount];
        int index = 0;
        while (index < points.length) {
            int x = random.nextInt(256);
            int y = random.nextInt(256);
            if (!occupied[x * occupied.length / 256][y * occupied.length / 256]) {
                occupied[x * occupied.length / 256][y * occupied.length / 256] = true;
                points[index] = new Point(x, y);
                ++index;
            }
        }
        for (int y = 0; y < 256; ++y) {
            for (int x = 0; x < 256; ++x) {
                int bestDist = Integer.MAX_VALUE;
                int nearestIndex = 0;
                // Finds the nearest seed by squared distance, by brute force; on a tie the lower
                // index wins because of the strict <.
                for (int j = 0; j < points.length; ++j) {
                    int px = points[j].x;
                    int py = points[j].y;
                    int dist;
                    if ((dist = (x - px) * (x - px) + (y - py) * (y - py)) < bestDist) {
                        bestDist = dist;
                        nearestIndex = j;
                    }
                }
                // Region j is stored as (j << 2) + 4 with owner bits 0, so seed 9 gives 40.
                cells[x][y] = (short) ((nearestIndex << 2) + 4);
                visibleCells[x][y] = cells[x][y];
            }
        }
        carveObstacles();
        for (int player = 0; player < 3; ++player) {
            cellCounts[player] = 0;
            int k = 0;
            while (k < 3) {
                Point point = randomFreeSpot();
                // the 30 cells to the right must be inside the board and free of obstacles
                boolean ok = true;
                for (int dx = 0; dx < 30; ++dx) {
                    if (point.x + dx >= 256 || cells[point.x + dx][point.y] == 0) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    --k;
                } else {
                    heads[player][k][0] = point.x;
                    heads[player][k][1] = point.y;
                    headRegions[player][k] = cells[point.x][point.y];
                }
                ++k;
            }
        }
    }

    /**
     * Keeps drawing interior points (1..254, so the 3x3 check stays on the board) until the 3x3
     * neighbourhood holds no obstacle. Trail cells do not count as blocked.
     */
    private Point randomFreeSpot() {
        int x;
        int y;
        loop:
        while (true) {
            x = 1 + random.nextInt(254);
            y = 1 + random.nextInt(254);
            for (int dy = -1; dy <= 1; ++dy) {
                for (int dx = -1; dx <= 1; ++dx) {
                    if (cells[x + dx][y + dy] == 0) continue loop;
                }
            }
            break loop;
        }
        return new Point(x, y);
    }
    public final void advance(int playerId, GameHost game) {
        synchronized (dirs[playerId]) {
            for (int i = 0; i < 3; ++i) {
                if (!canMove(playerId, i)) continue;
                int x = heads[playerId][i][0];
                int y = heads[playerId][i][1];
                int dir = dirs[playerId][i];
                int turnAt;
                // A head moving +x with turnAt = -51 keeps going while x + 1 < 51. Once it stands
                // on x = 50 it turns to -y and moves on the new axis in this same step. On a
                // vertical axis, a negative value turns to -x and a positive one to +x.
                if ((turnAt = pendingTurns[playerId][i]) != 0) {
                    if (dir == 0 || dir == 2) {
                        if ((dir == 0 && x + 1 >= Math.abs(turnAt)) || (dir == 2 && x + 1 <= Math.abs(turnAt))) {
                            dir = turnAt < 0 ? 1 : 3;
                            dirs[playerId][i] = dir;
                            pendingTurns[playerId][i] = 0;
                        }
                    } else if ((dir == 1 && y + 1 <= Math.abs(turnAt)) || (dir == 3 && y + 1 >= Math.abs(turnAt))) {
                        dir = turnAt < 0 ? 2 : 0;
                        dirs[playerId][i] = dir;
                        pendingTurns[playerId][i] = 0;
                    }
                }
                int nx = x + DIRECTIONS[dir];
                int ny = y + DIRECTIONS[dir + 1];
                if (nx < 0 || nx >= 256 || ny < 0 || ny >= 256) {
                    // head 1 wraps around the board edges
                    if (i == 1) {
                        nx = (nx + 256) % 256;
                        ny = (ny + 256) % 256;
                    } else {
                        stun(playerId, i);
                        continue;
                    }
                }
                short target;
                if ((target = cells[nx][ny]) < 4) {
                    // head 2 may jump over its own player's trail
                    if (i == 2 && target == playerId + 1) {
                        // Skips exactly one own-trail cell and leaves it unchanged. The landing
                        // cell does not wrap, so an edge or a second blocking cell stuns the head
                        // instead.
                        nx += DIRECTIONS[dir];
                        ny += DIRECTIONS[dir + 1];
                        if (nx < 0 || nx >= 256 || ny < 0 || ny >= 256 || (target = cells[nx][ny]) < 4) {
                            stun(playerId, i);
                            continue;
                        }
                    } else {
                        stun(playerId, i);
                        continue;
                    }
                }
                // Claims only when the target's region index differs from the one this head last
                // claimed and the target is not already this player's, so moving within a region
                // triggers nothing.
                if (headRegions[playerId][i] >> 2 != target >> 2 && (target & 3) != playerId + 1) {
                    // entering a new region claims the whole region for this player
                    short oldCell = target;
                    // Clears the owner bits and sets this player. newCell never equals oldCell, so
                    // repainted cells stop matching and the fill ends.
                    short newCell = (short) (oldCell & 0xFFFC | playerId + 1);
                    headRegions[playerId][i] = newCell;
                    LinkedList<Point> list = new LinkedList<>();
                    list.add(new Point(nx, ny));
                    // Breadth-first fill over 4-neighbours holding exactly oldCell, so only the
                    // connected part is taken. Parts cut off by trails or obstacles keep their
                    // owner.
                    while (!list.isEmpty()) {
                        Point point = list.removeFirst();
                        for (int d = 0; d < 4; ++d) {
                            int tx = point.x + DIRECTIONS[d];
                            int ty = point.y + DIRECTIONS[d + 1];
                            if (tx < 0 || tx >= 256 || ty < 0 || ty >= 256 || cells[tx][ty] != oldCell) continue;
                            int oldOwner;
                            if ((oldOwner = cells[tx][ty] & 3) > 0) {
                                --cellCounts[oldOwner - 1];
                            }
                            ++cellCounts[playerId];
                            cells[tx][ty] = newCell;
                            updates.addLast(new Update(playerId, newCell, tx, ty));
                            list.addLast(new Point(tx, ty));
                        }
                    }
                }
                cells[nx][ny] = (short) (playerId + 1);
                visibleCells[nx][ny] = (short) (playerId + 1);
                heads[playerId][i][0] = nx;
                heads[playerId][i][1] = ny;
                ++cellCounts[playerId];
                game.pushUpdate(playerId, i, nx, ny);
            }
        }
    }


    private void carveObstacles() {
        int obstacles = 11 + random.nextInt(9);
        while (obstacles > 0) {
            // The pre-decrement means the walk writes at most trailLength - 1 cells, so 40 gives
            // 39. It stops early once it leaves the board.
            int trailLength = 40 + random.nextInt(40);
            Point start = randomFreeSpot();
            int x = start.x;
            int y = start.y;
            int base;
            // random.nextInt(1) always returns 0, so alternative is a quarter turn from base: base
            // 0 (+x) gives 3 (+y). Choosing either at random each step makes the line wander
            // diagonally.
            int alternative = ((base = random.nextInt(4)) + (random.nextInt(1) << 1) - 1 + 4) % 4;
            while (--trailLength > 0 && x >= 0 && y >= 0 && x < 256 && y < 256) {
                cells[x][y] = 0;
                visibleCells[x][y] = 0;
                int dir;
                if (random.nextBoolean()) {
                    dir = base;
                } else {
                    dir = alternative;
                }
                x += DIRECTIONS[dir];
                y += DIRECTIONS[dir + 1];
            }
            --obstacles;
        }
    }


    private void stun(int playerId, int headIdx) {
        stunned[playerId][headIdx] = 10;
    }


    public final boolean canMove(int playerId, int headIdx) {
        return stunned[playerId][headIdx] == 0;
    }

    public final void flushUpdates() {
        int listSize = updates.size();
        // Applies a quarter of the queue but at least 30 entries: 1000 queued gives 250, 40 gives
        // 30, and 10 gives all 10.
        int pollSize = Math.min(listSize, Math.max(30, listSize / 4));
        for (int i = 0; i < pollSize; ++i) {
            Update update = updates.removeFirst();
            // Repaints only cells still showing a region (value 4 or more), so a trail or obstacle
            // drawn since the claim stays visible.
            if (visibleCells[update.x][update.y] >> 2 > 0) {
                visibleCells[update.x][update.y] = (short) update.bot;
            }
        }
    }
}
