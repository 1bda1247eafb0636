/*
 * Loads a bitmap font from a classpath resource and draws text as textured quads in immediate-mode
 * OpenGL. The resource holds a header with the glyph grid size and each glyph's right edge,
 * followed by the texture. The constructor turns the edges into texture u coordinates that both
 * drawing methods share. drawCentered measures the text with the same width formula and then hands
 * off to drawString.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lwjgl.opengl.GL11;

public final class BitmapFont {
    private final Texture texture;
    private final int columns;
    private final int rows;
    /**
     * Each glyph row has columns + 1 cumulative edges: entry 0 is 0 and entry c is the right edge
     * of glyph c - 1, so glyph c spans [c] to [c + 1]. After the constructor these are fractions
     * of the widest row.
     */
    private final float[][] glyphCoords;

    public BitmapFont(String name) {
        float maxWidth = 0.0f;
        try {
            InputStream stream = getClass().getResourceAsStream("/res/fonts/" + name + ".font");
            try {
                DataInputStream data = new DataInputStream(stream);
                columns = data.readByte();
                rows = data.readByte();
                glyphCoords = new float[rows][columns + 1];
                for (int row = 0; row < rows; ++row) {
                    glyphCoords[row][0] = 0.0f;
                    for (int col = 1; col <= columns; ++col) {
                        glyphCoords[row][col] = data.readShort();
                    }
                    maxWidth = Math.max(maxWidth, glyphCoords[row][columns]);
                }
                // The texture is read from the same stream right after the edge table, so the
                // header must be consumed first.
                texture = new Texture(stream, (byte) 0);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException ioException) {
            throw new RuntimeException("Unable to load font: " + name, ioException);
        }
        // Divides by the largest final edge so the widest row ends at u = 1; with maxWidth 512, an
        // edge read as 128 becomes 0.25.
        for (int row = 0; row < rows; ++row) {
            for (int col = 1; col <= columns; ++col) {
                glyphCoords[row][col] /= maxWidth;
            }
        }
        // Only sets the alpha test to pass alpha of at least 0.5; this is global GL state and does
        // not enable the test.
        GL11.glAlphaFunc(GL11.GL_GEQUAL, 0.5f);
    }


    public final void drawCentered(float x, float y, float z, float scale, String text) {
        float width = 0.0f;
        for (int i = 0; i < text.length(); ++i) {
            int index = text.charAt(i) - 32;
            float left = glyphCoords[index / columns][index % columns];
            // Uses the same width formula as drawString, so the centring matches what is drawn.
            width += (glyphCoords[index / columns][index % columns + 1] - left) * columns * scale / 2;
        }
        drawString(x - width / 2, y, z, scale, text);
    }

    public final void drawString(float x, float y, float z, float scale, String str) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getId());
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < str.length(); ++i) {
            // Glyphs start at the space character, so with 16 columns 'A' (65) is index 33, which
            // is row 2, column 1.
            int index = str.charAt(i) - 32;
            float left = glyphCoords[index / columns][index % columns];
            float right = glyphCoords[index / columns][index % columns + 1];
            float vTop = 1.0f - (float) (index / columns) / rows;
            // A glyph exactly 1/columns of the texture wide comes out scale / 2 wide, and every
            // quad is scale high; rows count down from v = 1, each 1/rows tall.
            float nextX = x + (right - left) * columns * scale / 2;
            GL11.glTexCoord2f(left, vTop);
            GL11.glVertex3f(x, y + scale, z);
            GL11.glTexCoord2f(left, vTop - 1.0f / rows);
            GL11.glVertex3f(x, y, z);
            GL11.glTexCoord2f(right, vTop - 1.0f / rows);
            GL11.glVertex3f(nextX, y, z);
            GL11.glTexCoord2f(right, vTop);
            GL11.glVertex3f(nextX, y + scale, z);
            x = nextX;
        }
        GL11.glEnd();
    }
}
