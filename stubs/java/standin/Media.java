/*
 * Part of the stand-in for the chat back end, which can't be had here (tests and the example run
 * against it on 127.0.0.1). This file makes the plain media it serves: solid PNG avatars, small
 * 2-frame animated GIFs and a short silent WAV, all generated in code at startup.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Builds its GIFs and WAV once for each instance and keeps them in memory: the constructor renders
 * three named two-colour GIFs and a field initializer makes the silent WAV, while png renders a
 * square avatar of the requested size on each call. Both png and gif draw through solid, which
 * sets every pixel to one colour. gif writes two frames with ImageIO's GIF writer and edits each
 * frame's native metadata tree through child, which returns a matching node or appends a new one.
 * wav writes a 44-byte little-endian header followed by zero 16-bit mono samples, so two seconds
 * at 8000 Hz give 32000 data bytes.
 */
final class Media {

    static final Color WEBSITE_COLOR = new Color(0x1972F5);
    static final Color OPERATOR_COLOR = new Color(0xF5A623);

    static final String GIF_TYPE = "image/gif";
    static final String AUDIO_TYPE = "audio/wav";
    static final String AUDIO_NAME = "silence";
    static final int AUDIO_SECONDS = 2;

    private static final int GIF_WIDTH = 120;
    private static final int GIF_HEIGHT = 90;
    // Frame delay in hundredths of a second
    private static final String GIF_DELAY = "50";
    private static final int AUDIO_RATE = 8000;

    /** Animated GIFs by name, in listing order. */
    final Map<String, byte[]> gifs = new LinkedHashMap<>();
    final byte[] audio = wav(AUDIO_SECONDS);

    Media() {
        gifs.put("cat", gif(new Color(0xE08A3C), new Color(0x6B4226)));
        gifs.put("dog", gif(new Color(0xC8A165), new Color(0x3E2A14)));
        gifs.put("party", gif(new Color(0xE03C9E), new Color(0xF5E03C)));
    }

    static byte[] png(Color color, int size) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(solid(color, size, size), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static BufferedImage solid(Color color, int width, int height) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return image;
    }

    /** A looping GIF of two solid frames. */
    private static byte[] gif(Color first, Color second) {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            boolean firstFrame = true;
            for (Color color : new Color[]{first, second}) {
                final BufferedImage frame = solid(color, GIF_WIDTH, GIF_HEIGHT);
                final IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                final String format = metadata.getNativeMetadataFormatName();
                final IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                final IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", GIF_DELAY);
                control.setAttribute("transparentColorIndex", "0");
                if (firstFrame) {
                    // Loop forever
                    final IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(loop);
                    firstFrame = false;
                }
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        final IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /** Silent 16-bit mono PCM WAV. */
    private static byte[] wav(int seconds) {
        final int dataLength = AUDIO_RATE * 2 * seconds;
        final ByteBuffer buffer = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1) // PCM
                .putShort((short) 1) // mono
                .putInt(AUDIO_RATE).putInt(AUDIO_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        // The samples stay zero
        return buffer.array();
    }
}
