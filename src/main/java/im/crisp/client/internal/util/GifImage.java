/*
 * Decodes animated GIF data into one reusable Android bitmap, one frame per call. The constructor
 * walks every block of the file once and records, for each image, its position, palette, disposal
 * mode, transparency and delay in a Frame; it throws if no image is usable. Each nextFrame()
 * advances a wrapping index, applies the previous frame's disposal to the shared ARGB canvas,
 * LZW-decodes only the current frame's pixels with the reused tables, draws them onto the canvas
 * and copies the whole canvas into the single bitmap that getFrame() returns. Canvas,
 * restoreCanvas and the LZW tables carry state between calls, so frames are only correct when
 * drawn in order through nextFrame().
 */
package im.crisp.client.internal.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An animated GIF played frame by frame: nextFrame() draws the next frame onto the canvas and
 * getFrame() returns it. The file is scanned once when the object is built; each frame's pixels
 * are decoded only when it is reached, so only one canvas is kept in memory.
 * <p>
 * Not thread-safe: one instance is meant for one player.
 */
public final class GifImage {

    /**
     * Frames with a delay under 20 ms are shown for 100 ms, as browsers do.
     */
    private static final int MIN_DELAY_MS = 20;
    private static final int DEFAULT_DELAY_MS = 100;

    /**
     * GIF LZW codes are at most 12 bits wide, so a code table never holds more than 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private final byte[] data;
    private final int width;
    private final int height;
    private final List<Frame> frames = new ArrayList<>();
    private final int duration;

    /**
     * Row-major ARGB pixels of the logical screen, kept between frames so a frame that covers only
     * part of the screen is drawn over what earlier frames left.
     */
    private final int[] canvas;
    @Nullable
    private int[] restoreCanvas;
    private final Bitmap bitmap;
    /**
     * -1 means no frame has been drawn yet, so the first nextFrame() moves to frame 0.
     */
    private int index = -1;

    // LZW tables, reused for every frame.
    private final short[] prefix = new short[MAX_CODES];
    private final byte[] suffix = new byte[MAX_CODES];
    /**
     * One byte larger than the tables because, for a code that is not yet in the table, one extra
     * byte is pushed before its chain is walked.
     */
    private final byte[] pixelStack = new byte[MAX_CODES + 1];

    /**
     * Where a frame sits in the file and how it is drawn.
     */
    private static final class Frame {
        /**
         * Position and size on the logical screen, read as unsigned 16-bit values, so x and y are
         * never negative.
         */
        int x, y, width, height;
        boolean interlaced;
        /**
         * Either the frame's own table or the shared global table, which several frames may
         * reference.
         */
        int[] colors;
        /**
         * The disposal method, 0 to 7, from the graphic control extension; nextFrame() acts only
         * on 2 and 3.
         */
        int dispose;
        /**
         * Palette indexes run from 0 to 255, so -1 never matches a pixel and means no pixel is
         * skipped.
         */
        int transparentIndex = -1;
        /**
         * In milliseconds, after the minimum-delay rule has been applied.
         */
        int delay;
        /**
         * Offset of the LZW minimum code size byte.
         */
        int dataOffset;
    }

    /**
     * @param data The whole GIF file.
     * @throws IOException when it is not a GIF or holds no frame.
     */
    public GifImage(@NonNull byte[] data) throws IOException {
        this.data = data;
        // Only the first three bytes are checked, so any version is accepted; 13 is the 6-byte
        // header plus the 7-byte logical screen descriptor, which must all be present before any
        // offset is read.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF");
        }
        // Screen width and height are little-endian values at offsets 6 and 8; a value of 0 in
        // either is rejected just below.
        width = readShort(6);
        height = readShort(8);
        if (width <= 0 || height <= 0) {
            throw new IOException("Empty GIF");
        }
        int pos = 13;
        int[] globalColors = null;
        // In the packed byte, bit 0x80 says a global colour table follows, and the low three bits
        // give its size.
        final int screenFlags = data[10] & 0xFF;
        if ((screenFlags & 0x80) != 0) {
            // The table holds 2 to the power of (n + 1) entries of 3 bytes each; for example n = 7
            // gives 256 colours, 768 bytes.
            final int size = 2 << (screenFlags & 7);
            globalColors = readColors(pos, size);
            pos += 3 * size;
        }

        // Walk the blocks and note every frame. The graphic control extension applies to the
        // image that follows it.
        int dispose = 0;
        int transparentIndex = -1;
        int delay = 0;
        int total = 0;
        // Reading past the end is tolerated because byteAt returns 0, so a truncated file still
        // ends the walk.
        while (pos < data.length) {
            final int block = data[pos++] & 0xFF;
            // 0x21 starts an extension; it is followed by a label byte and then sub-blocks.
            if (block == 0x21) {
                final int label = byteAt(pos++);
                // The graphic control block's size byte must announce at least 4 bytes; otherwise
                // the values are left as they were, but the block is still skipped.
                if (label == 0xF9 && byteAt(pos) >= 4) {
                    final int flags = byteAt(pos + 1);
                    // Bits 2 to 4 of the flags hold the disposal method.
                    dispose = (flags >> 2) & 7;
                    // The file stores the delay in hundredths of a second; for example 5 becomes
                    // 50 ms.
                    delay = readShort(pos + 2) * 10;
                    transparentIndex = (flags & 1) != 0 ? byteAt(pos + 4) : -1;
                }
                // The extension's body is itself a sub-block, so skipping from its size byte
                // passes over it and its terminator.
                pos = skipSubBlocks(pos);
            } else if (block == 0x2C) {
                final Frame frame = new Frame();
                frame.x = readShort(pos);
                frame.y = readShort(pos + 2);
                frame.width = readShort(pos + 4);
                frame.height = readShort(pos + 6);
                final int flags = byteAt(pos + 8);
                pos += 9;
                // Bit 0x40 marks rows stored in interlaced order, which drawFrame reorders.
                frame.interlaced = (flags & 0x40) != 0;
                if ((flags & 0x80) != 0) {
                    final int size = 2 << (flags & 7);
                    frame.colors = readColors(pos, size);
                    pos += 3 * size;
                } else {
                    // Without a global table this is null, and the frame is dropped below.
                    frame.colors = globalColors;
                }
                frame.dispose = dispose;
                frame.transparentIndex = transparentIndex;
                // A stored 1 (10 ms) or 0 is raised to 100 ms, while 2 (20 ms) is kept.
                frame.delay = delay < MIN_DELAY_MS ? DEFAULT_DELAY_MS : delay;
                // Points at the minimum code size byte, so the pixel data begins one byte later.
                frame.dataOffset = pos;
                pos = skipSubBlocks(pos + 1);
                // A frame with no palette cannot be drawn, so it is left out of the list and its
                // delay is not added to the total.
                if (frame.colors != null) {
                    frames.add(frame);
                    total += frame.delay;
                }
                // Clearing the control values here makes an extension apply only to the first
                // image that follows it.
                dispose = 0;
                transparentIndex = -1;
                delay = 0;
            } else {
                // 0x3B is the trailer; anything else is not understood and ends the file as well.
                break;
            }
        }
        if (frames.isEmpty()) {
            throw new IOException("GIF without frames");
        }
        duration = total;
        // Starts fully transparent, since 0 is ARGB with alpha 0.
        canvas = new int[width * height];
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Length of one loop in milliseconds; at least 20 ms per frame.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * At least 1.
     */
    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Draws the next frame, going back to the first one after the last.
     */
    public void nextFrame() {
        // The previous frame is read before the index moves, because its disposal decides how the
        // canvas is prepared.
        final Frame previous = index >= 0 ? frames.get(index) : null;
        index = (index + 1) % frames.size();
        final Frame frame = frames.get(index);

        // Each new loop starts from a blank canvas, whatever the last frame's disposal was.
        if (index == 0) {
            Arrays.fill(canvas, 0);
        } else if (previous != null && previous.dispose == 2) {
            // Dispose to background: the previous frame's area becomes transparent.
            for (int row = Math.max(previous.y, 0); row < Math.min(previous.y + previous.height, height); row++) {
                final int start = row * width + Math.max(previous.x, 0);
                final int end = row * width + Math.min(previous.x + previous.width, width);
                if (start < end) {
                    Arrays.fill(canvas, start, end, 0);
                }
            }
        } else if (previous != null && previous.dispose == 3 && restoreCanvas != null) {
            // Dispose to previous: the canvas goes back to what it was before that frame.
            System.arraycopy(restoreCanvas, 0, canvas, 0, canvas.length);
        }
        // The snapshot is taken after the previous frame's disposal and before this frame is
        // drawn, which is the state a later restore must bring back.
        if (frame.dispose == 3) {
            if (restoreCanvas == null) {
                restoreCanvas = new int[canvas.length];
            }
            System.arraycopy(canvas, 0, restoreCanvas, 0, canvas.length);
        }

        drawFrame(frame);
        // The whole canvas is copied each time, so the bitmap always shows the complete composed
        // image.
        bitmap.setPixels(canvas, 0, width, 0, 0, width, height);
    }

    /**
     * The current frame, blank before the first nextFrame(). The same bitmap is redrawn by every
     * nextFrame(), so copy it to keep a frame.
     */
    @NonNull
    public Bitmap getFrame() {
        return bitmap;
    }

    private void drawFrame(@NonNull Frame frame) {
        // The decoded indexes are in stream order; i below counts rows in that order.
        final byte[] pixels = decodePixels(frame);
        int pass = 0;
        // Interlaced rows start with a step of 8; the step is changed only as passes advance.
        int step = frame.interlaced ? 8 : 1;
        int line = 0;
        for (int i = 0; i < frame.height; i++) {
            // Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th
            // from 2, then every 2nd from 1.
            int row = i;
            if (frame.interlaced) {
                // The loop can skip a whole pass: with height 3, pass 0 gives row 0, pass 1 would
                // start at 4 and is skipped, pass 2 gives row 2 and pass 3 gives row 1.
                while (line >= frame.height) {
                    pass++;
                    switch (pass) {
                        case 1:
                            line = 4;
                            break;
                        case 2:
                            line = 2;
                            step = 4;
                            break;
                        default:
                            line = 1;
                            step = 2;
                            break;
                    }
                }
                // For height 10 the target rows come out as 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                row = line;
                line += step;
            }
            final int y = frame.y + row;
            if (y < 0 || y >= height) {
                continue;
            }
            for (int column = 0; column < frame.width; column++) {
                final int x = frame.x + column;
                // Every later column in this row is further right, so none of them can fit.
                if (x >= width) {
                    break;
                }
                final int colorIndex = pixels[i * frame.width + column] & 0xFF;
                // An index that is transparent, or past the end of a small palette, leaves the
                // canvas pixel as it was.
                if (colorIndex != frame.transparentIndex && colorIndex < frame.colors.length) {
                    canvas[y * width + x] = frame.colors[colorIndex];
                }
            }
        }
    }

    /**
     * LZW decoding of a frame's sub-blocks into colour indexes, one per pixel. A truncated stream
     * leaves the remaining pixels at index 0.
     */
    @NonNull
    private byte[] decodePixels(@NonNull Frame frame) {
        // Allocated at full size up front, so any pixels the stream never reaches stay at index 0.
        final int pixelCount = frame.width * frame.height;
        final byte[] pixels = new byte[pixelCount];
        int pos = frame.dataOffset;
        final int minCodeSize = byteAt(pos++);
        // For a minimum code size of 2: clear is 4, end is 5, the first free code is 6, and codes
        // start 3 bits wide with mask 7.
        final int clear = 1 << minCodeSize;
        final int end = clear + 1;
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        // -1 means no code has been read since the last clear.
        int oldCode = -1;
        int first = 0;
        // The root codes decode to themselves; codes above them are built as the stream is read.
        for (int code = 0; code < clear && code < MAX_CODES; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        // Bits are packed least-significant first: datum buffers unread bits, bits counts them,
        // and blockLeft counts the bytes left in the current sub-block.
        int blockLeft = 0;
        int datum = 0;
        int bits = 0;
        int top = 0;
        int count = 0;
        while (count < pixelCount) {
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = byteAt(pos++);
                    // A zero-length sub-block ends the data, so whatever has been decoded so far
                    // is returned.
                    if (blockLeft == 0) {
                        return pixels;
                    }
                }
                datum |= byteAt(pos++) << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;

            // A clear code resets the width and table size, but it writes no pixel.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            // Equal to available is allowed, since that is the one code the decoder can build
            // before it is defined; anything larger, or the end code, stops decoding.
            if (code == end || code > available) {
                break;
            }
            // The first code after a clear is always a root, so it is written directly and seeds
            // first and oldCode.
            if (oldCode == -1) {
                pixels[count++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            final int inCode = code;
            // The code is not yet in the table: its string is the previous code's string followed
            // by that string's first byte, so that byte is pushed first and the previous code is
            // walked.
            if (code == available) {
                pixelStack[top++] = (byte) first;
                code = oldCode;
            }
            // The chain is walked from the last byte to the first, so the bytes are pushed onto
            // the stack in reverse.
            while (code >= clear) {
                pixelStack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            pixelStack[top++] = (byte) first;
            // The new entry is the previous string plus the first byte of this one. Once 4096
            // entries exist, nothing more is added and the width stays at 12 bits.
            if (available < MAX_CODES) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // When available becomes 8 while the mask is 7, the width grows to 4 bits and the
                // mask becomes 15.
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;
            // Popping the stack restores the order; output is cut at pixelCount so extra data
            // never overruns the array.
            while (top > 0 && count < pixelCount) {
                pixels[count++] = pixelStack[--top];
            }
            top = 0;
        }
        return pixels;
    }

    @NonNull
    private int[] readColors(int pos, int size) throws IOException {
        // The whole table must lie inside the data, otherwise construction fails with an
        // exception.
        if (pos + 3 * size > data.length) {
            throw new IOException("Truncated GIF");
        }
        final int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            final int offset = pos + 3 * i;
            // Each RGB triple becomes a fully opaque ARGB int.
            colors[i] = 0xFF000000 | (byteAt(offset) << 16) | (byteAt(offset + 1) << 8) | byteAt(offset + 2);
        }
        return colors;
    }

    /**
     * @return the offset after the zero-length block that ends the sub-blocks starting at pos.
     */
    private int skipSubBlocks(int pos) {
        // Each size byte is followed by that many bytes; for example 3, a, b, c, 0 starting at pos
        // returns pos + 5.
        while (pos < data.length) {
            final int size = byteAt(pos);
            pos += size + 1;
            if (size == 0) {
                break;
            }
        }
        return pos;
    }

    private int readShort(int pos) {
        // Little-endian: the bytes 0x2C, 0x01 give 300.
        return byteAt(pos) | (byteAt(pos + 1) << 8);
    }

    /**
     * Past the end of the file reads as 0, which ends any sub-block sequence.
     */
    private int byteAt(int pos) {
        return pos < data.length ? data[pos] & 0xFF : 0;
    }
}
