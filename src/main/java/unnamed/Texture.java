package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * An image uploaded to a GL texture, loaded from the jar's resources or read from an open stream.
 */
public final class Texture {
    private final int id;

    public Texture(String name) {
        try {
            // A missing resource makes getResource return null, which ImageIO.read rejects with
            // IllegalArgumentException, not the IOException wrapped below.
            id = upload(ImageIO.read(Texture.class.getResource("/res/textures/" + name)));
        } catch (IOException ioException) {
            throw new RuntimeException("Unable to load texture: " + name, ioException);
        }
    }

    /**
     * Reads the image that follows in the stream, as BitmapFont does after its glyph table; the
     * stream is left open.
     */
    public Texture(InputStream stream, byte format) throws IOException {
        id = upload(ImageIO.read(stream));
    }

    private static int upload(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Four bytes per pixel, so a 256 by 256 image needs 262144 bytes.
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        // The image's bottom row goes first, so v = 1 is its top row, as BitmapFont and
        // PieceRenderer address it.
        for (int y = height - 1; y >= 0; --y) {
            for (int x = 0; x < width; ++x) {
                int argb = image.getRGB(x, y);
                // getRGB gives ARGB; the bytes are reordered to R, G, B, A to match GL_RGBA, and
                // each byte cast keeps the low eight bits.
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >> 24));
            }
        }
        // Resets the position to zero so glTexImage2D reads from the first byte.
        pixels.flip();
        int textureId = GL11.glGenTextures();
        // The new texture stays bound after upload returns.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // Linear minification needs no mipmaps, so the texture is complete with its one level.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, pixels);
        return textureId;
    }

    public int getId() {
        return id;
    }
}
