/*
 * Renders the board's visibleCells as a 256x256 RGB OpenGL texture stretched over the whole
 * viewport. refreshPixels rebuilds the pixel bytes from the grid and binds the texture. The
 * constructor therefore calls it before allocating the texture image, and draw calls it before
 * each sub-image upload.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public final class BoardTexture {
    private final Board board;
    private int textureId;
    /**
     * Six base colours for regions, chosen by the cell's value >> 2 modulo 6.
     */
    private static final int[][] PALETTE = {{215, 242, 229}, {208, 222, 237}, {210, 200, 234}, {255, 228, 236}, {255, 204, 217}, {234, 206, 223}};
    /**
     * Holds 256 x 256 pixels x 3 bytes.
     */
    private final ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(196608);

    public BoardTexture(Board board) {
        this.board = board;
        textureId = GL11.glGenTextures();
        refreshPixels();
        // Keeps the texture to its base level, uploads a 256x256 RGB byte image, and uses linear
        // minification; with no mipmaps, the texture stays complete.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, 256, 256, 0, GL11.GL_RGB,
                GL11.GL_UNSIGNED_BYTE, pixelBuffer);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
    }

    public final void draw() {
        refreshPixels();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 256, 256, GL11.GL_RGB,
                GL11.GL_UNSIGNED_BYTE, pixelBuffer);
        // Texture row 0, which is the board's y = 0, lands at the top of the screen, matching
        // PieceRenderer's flipped y.
        GL11.glBegin(GL11.GL_QUADS);
        {
            GL11.glTexCoord2f(0, 1);
            GL11.glVertex2i(-1, -1);
            GL11.glTexCoord2f(1, 1);
            GL11.glVertex2i(1, -1);
            GL11.glTexCoord2f(1, 0);
            GL11.glVertex2i(1, 1);
            GL11.glTexCoord2f(0, 0);
            GL11.glVertex2i(-1, 1);
        }
        GL11.glEnd();
    }

    private void refreshPixels() {
        for (int y = 0; y < 256; ++y) {
            for (int x = 0; x < 256; ++x) {
                short cell;
                if ((cell = board.visibleCells[x][y]) < 4) {
                    // Obstacles (0) are black; trails 1 to 3 are half-intensity red, green or
                    // blue.
                    pixelBuffer.put((byte) (cell == 1 ? 127 : 0));
                    pixelBuffer.put((byte) (cell == 2 ? 127 : 0));
                    pixelBuffer.put((byte) (cell == 3 ? 127 : 0));
                    continue;
                }
                int colorIdx = (cell >> 2) % PALETTE.length;
                int owner = cell & 3;
                // Higher region values are darker. Since value >> 2 is at most regionCount, the
                // last region bottoms out at 0.8.
                float depth = 1.0f - 0.2f * (cell >> 2) / board.regionCount;
                int r = owner == 1 ? 500 : (int) (PALETTE[colorIdx][0] * depth);
                int g = owner == 2 ? 500 : (int) (PALETTE[colorIdx][1] * depth);
                int b = owner == 3 ? 500 : (int) (PALETTE[colorIdx][2] * depth);
                // The owner's channel becomes 250 and the others drop to half the shaded palette
                // colour. For value >> 2 = 10 of 150 regions owned by player 1, this gives colour
                // 4, depth 0.9867 and (250, 100, 107).
                if (owner > 0) {
                    r /= 2;
                    g /= 2;
                    b /= 2;
                }
                pixelBuffer.put((byte) r);
                pixelBuffer.put((byte) g);
                pixelBuffer.put((byte) b);
            }
        }
        // Readies the filled buffer for upload, and binds the texture so callers can issue texture
        // calls right after.
        pixelBuffer.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
    }
}
