/*
 * Opens a 320 by 200 window, loads the background, font, board texture and piece renderer, draws
 * one frame and reads pixels back to check its colours and that GL recorded no error. The display
 * is destroyed in the finally block even when an assertion fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/** Needs a display: the README's test command runs under xvfb-run. */
class ViewTest {

    @Test
    void loadsTheArtAndDrawsAFrame() throws Exception {
        Display.setDisplayMode(new DisplayMode(320, 200));
        Display.create();
        try {
            final Board board = new Board(7);
            final Texture background = new Texture("bg.jpg");
            final BitmapFont font = new BitmapFont("font");
            final BoardTexture boardTexture = new BoardTexture(board);
            final PieceRenderer pieces = new PieceRenderer(board, 1);
            // A stun on player 1's bot 0 makes the frame draw a stunned piece as well.
            board.stunned[1][0] = 6;
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            // Set once here, it takes effect wherever GL_BLEND is enabled, which is only around
            // the pieces.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            // the background fills the window in its own colour, which an incomplete texture would not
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
            // Window pixel 10,10 counts from the bottom-left; a tolerance of 4 per channel allows
            // for filtering of the image.
            final int[] backgroundPixel = pixel(10, 10);
            assertEquals(0x1c, backgroundPixel[0], 4);
            assertEquals(0x30, backgroundPixel[2], 4);

            GL11.glPushMatrix();
            // Halving x and y draws the board into the middle quarter of the window, away from the
            // checked corners.
            GL11.glScalef(.5f, .5f, 1);
            boardTexture.draw();
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            for (int i = 0; i < 3; i++)
                pieces.drawPieces(i, 1, 0, 0);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glPopMatrix();

            // a white glyph in the bottom-left corner passes the font's alpha test
            GL11.glColor3f(1, 1, 1);
            font.drawString(-1, -1, 0, .5f, "W");
            font.drawCentered(0, .5f, 0, .2f, "DRAW!");
            // Pure white at 5,5 means the glyph drawn from -1,-1 covered that pixel, passed the
            // alpha test and was tinted by the white colour.
            assertArrayEquals(new int[] {255, 255, 255}, pixel(5, 5));
            // glGetError reports the first error flag set, so GL_NO_ERROR means no call in this
            // frame raised one.
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
            Display.update();
        } finally {
            Display.destroy();
        }
    }

    private static int[] pixel(final int x, final int y) {
        final ByteBuffer rgb = BufferUtils.createByteBuffer(3);
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
        // The masks turn the signed bytes into channel values from 0 to 255.
        return new int[] {rgb.get(0) & 0xFF, rgb.get(1) & 0xFF, rgb.get(2) & 0xFF};
    }
}
