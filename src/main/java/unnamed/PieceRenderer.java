/*
 * Draws each head of one player as a textured square from a 4x4 sprite sheet. Free heads are
 * tinted in the player's colour; stunned heads are drawn in white with a countdown frame.
 */
package unnamed;

import org.lwjgl.opengl.GL11;

public final class PieceRenderer {
    private final Board board;
    private float scale;
    private Texture charTexture;

    public PieceRenderer(Board board, float scale) {
        this.board = board;
        this.scale = scale;
        charTexture = new Texture("char.png");
    }


    public final void drawPieces(int player, float r, float g, float b) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, charTexture.getId());
        for (int i = 0; i < 3; ++i) {
            int stun;
            // A counter of exactly 1, or below 0, hides the head.
            if ((stun = board.stunned[player][i]) != 0 && stun <= 1) {
                continue;
            }
            int col = i;
            int row = 0;
            if (stun > 1) {
                // stunned pieces show a countdown frame from the sprite sheet
                GL11.glColor3f(1, 1, 1);
                // Frame 9 - stun counts along rows of three, from the bottom row up; Board's stun
                // starts the counter at 10. Stun 6 gives frame 3: column 0, row 2.
                col = (10 - stun - 1) % 3;
                row = 3 - (10 - stun - 1) / 3;
            } else GL11.glColor4f(r, g, b, 0.8f);
            // Maps board 0..255 to -1..1 with y flipped like BoardTexture, and offsets by half the
            // quad so it is centred on the head. scale narrows only the width.
            float x = 2f * board.heads[player][i][0] / 255 - 1 - 0.1f / scale;
            float y = -2f * board.heads[player][i][1] / 255 + 1 - 0.1f;
            GL11.glBegin(GL11.GL_QUADS);
            {
                GL11.glTexCoord2f(0.25f * col, 0.25f * row);
                GL11.glVertex2f(x, y);
                GL11.glTexCoord2f(0.25f * (col + 1), 0.25f * row);
                GL11.glVertex2f(x + 0.2f / scale, y);
                GL11.glTexCoord2f(0.25f * (col + 1), 0.25f * (row + 1));
                GL11.glVertex2f(x + 0.2f / scale, y + 0.2f);
                GL11.glTexCoord2f(0.25f * col, 0.25f * (row + 1));
                GL11.glVertex2f(x, y + 0.2f);
            }
            GL11.glEnd();
        }
    }
}
