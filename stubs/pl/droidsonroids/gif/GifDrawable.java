// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable, whose native decoder
// cannot load on the JVM). Decodes a GIF87a/GIF89a file in Java (LZW, interlacing, transparency,
// frame disposal) one frame at a time and shows the frames in turn, each for its own delay,
// looping. A file that is not a GIF fails in the constructor with an IOException.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Plays every file in an endless loop, because the loop count a GIF sets in its application
 * extension block is skipped along with the other extension data; the library's drawable, unlike
 * this stub, stops after that many loops.
 */
public class GifDrawable extends Drawable implements Runnable {

    private final Decoder mDecoder;
    private final int mFrameCount;
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean mScheduled;

    public GifDrawable(File file) throws IOException {
        mDecoder = new Decoder(readAll(file));
        mFrameCount = mDecoder.countFrames();
        if (mFrameCount == 0 || !mDecoder.next())
            throw new IOException("GIF has no image: " + file);
        mBitmap = Bitmap.createBitmap(mDecoder.width, mDecoder.height, Bitmap.Config.ARGB_8888);
        showFrame();
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private void showFrame() {
        mBitmap.setPixels(mDecoder.canvas, 0, mDecoder.width, 0, 0, mDecoder.width, mDecoder.height);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        if (mFrameCount > 1 && !mScheduled && isVisible()) {
            mScheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + mDecoder.delayMs);
        }
    }

    /** Moves on to the next frame, back to the first after the last. */
    @Override
    public void run() {
        // Each frame is decoded here, on the thread that runs scheduleSelf callbacks (normally the
        // main thread), whereas the library decodes and renders frames on its own background
        // worker thread.
        mScheduled = false;
        try {
            if (!mDecoder.next()) {
                mDecoder.rewind();
                mDecoder.next();
            }
        } catch (IOException e) {
            // a damaged later frame: start over from the first frame
            mDecoder.rewind();
            try {
                mDecoder.next();
            } catch (IOException ignored) {
            }
        }
        showFrame();
        invalidateSelf();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            unscheduleSelf(this);
            mScheduled = false;
        }
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return mDecoder.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDecoder.height;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Reads the GIF block by block and paints each image onto an ARGB canvas. */
    private static final class Decoder {
        final int width;
        final int height;
        final int[] canvas;
        int delayMs;

        private final byte[] d;
        private final int[] globalTable;
        private final int start;
        private int pos;
        private int[] saved;
        private int disposal, dx, dy, dw, dh;

        Decoder(byte[] data) throws IOException {
            d = data;
            if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F' || d[3] != '8'
                    || (d[4] != '7' && d[4] != '9') || d[5] != 'a')
                throw new IOException("not a GIF file");
            width = u16(6);
            height = u16(8);
            if (width == 0 || height == 0)
                throw new IOException("GIF has no size");
            int packed = u8(10);
            pos = 13;
            globalTable = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : null;
            start = pos;
            canvas = new int[width * height];
        }

        private int u8(int p) throws IOException {
            if (p >= d.length)
                throw new IOException("GIF file is cut short");
            return d[p] & 0xff;
        }

        private int u16(int p) throws IOException {
            return u8(p) | (u8(p + 1) << 8);
        }

        private int[] readTable(int n) throws IOException {
            int[] t = new int[n];
            for (int i = 0; i < n; i++, pos += 3)
                t[i] = 0xff000000 | (u8(pos) << 16) | (u8(pos + 1) << 8) | u8(pos + 2);
            return t;
        }

        private void skipSubBlocks() throws IOException {
            int n;
            while ((n = u8(pos++)) != 0)
                pos += n;
        }

        private byte[] readSubBlocks() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = u8(pos++)) != 0) {
                u8(pos + n - 1);
                out.write(d, pos, n);
                pos += n;
            }
            return out.toByteArray();
        }

        /** Counts the complete images; in a file cut short, those before the cut. */
        int countFrames() {
            int count = 0;
            try {
                while (pos < d.length) {
                    int b = u8(pos++);
                    if (b == 0x21) {
                        pos++;
                        skipSubBlocks();
                    } else if (b == 0x2C) {
                        int p = u8(pos + 8);
                        pos += 9;
                        if ((p & 0x80) != 0)
                            pos += 3 * (2 << (p & 7));
                        pos++;
                        skipSubBlocks();
                        count++;
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                // the image that is cut short is not counted
            }
            rewind();
            return count;
        }

        void rewind() {
            pos = start;
            Arrays.fill(canvas, 0);
            disposal = 0;
        }

        /** Paints the next image onto the canvas; false at the end of the file. */
        boolean next() throws IOException {
            int transparent = -1;
            int delay = 0;
            int newDisposal = 0;
            while (pos < d.length) {
                int b = u8(pos++);
                if (b == 0x21) {
                    int label = u8(pos++);
                    if (label == 0xF9 && u8(pos) >= 4) {
                        int p = u8(pos + 1);
                        newDisposal = (p >> 2) & 7;
                        delay = u16(pos + 2);
                        if ((p & 1) != 0)
                            transparent = u8(pos + 4);
                    }
                    skipSubBlocks();
                } else if (b == 0x2C) {
                    drawImage(transparent, newDisposal);
                    // browsers show frames of 0 or 10 ms for 100 ms
                    delayMs = delay < 2 ? 100 : delay * 10;
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        private void drawImage(int transparent, int newDisposal) throws IOException {
            int ix = u16(pos), iy = u16(pos + 2), iw = u16(pos + 4), ih = u16(pos + 6);
            int p = u8(pos + 8);
            pos += 9;
            int[] table = (p & 0x80) != 0 ? readTable(2 << (p & 7)) : globalTable;
            if (table == null)
                throw new IOException("GIF image has no colour table");

            if (disposal == 2) {
                for (int y = dy; y < Math.min(dy + dh, height); y++)
                    Arrays.fill(canvas, y * width + dx, y * width + Math.min(dx + dw, width), 0);
            } else if (disposal == 3 && saved != null) {
                System.arraycopy(saved, 0, canvas, 0, canvas.length);
            }
            if (newDisposal == 3) {
                if (saved == null)
                    saved = new int[canvas.length];
                System.arraycopy(canvas, 0, saved, 0, canvas.length);
            }
            disposal = newDisposal;
            dx = Math.min(ix, width);
            dy = Math.min(iy, height);
            dw = iw;
            dh = ih;

            int minCodeSize = u8(pos++);
            byte[] pixels = lzw(minCodeSize, readSubBlocks(), iw * ih);

            int[] rows = new int[ih];
            if ((p & 0x40) != 0) {
                int r = 0;
                int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
                for (int[] pass : passes)
                    for (int y = pass[0]; y < ih; y += pass[1])
                        rows[r++] = y;
            } else {
                for (int y = 0; y < ih; y++)
                    rows[y] = y;
            }
            for (int r = 0; r < ih; r++) {
                int cy = iy + rows[r];
                if (cy >= height)
                    continue;
                for (int x = 0; x < iw && ix + x < width; x++) {
                    int index = pixels[r * iw + x] & 0xff;
                    if (index != transparent && index < table.length)
                        canvas[cy * width + ix + x] = table[index];
                }
            }
        }

        /** Decodes GIF LZW data into n colour indices; missing data leaves index 0. */
        private static byte[] lzw(int minCodeSize, byte[] data, int n) throws IOException {
            if (minCodeSize < 1 || minCodeSize > 11)
                throw new IOException("bad GIF LZW code size");
            byte[] out = new byte[n];
            short[] prefix = new short[4096];
            byte[] suffix = new byte[4096];
            byte[] stack = new byte[4097];
            int clear = 1 << minCodeSize;
            int end = clear + 1;
            for (int i = 0; i < clear; i++)
                suffix[i] = (byte) i;
            int size = minCodeSize + 1;
            int mask = (1 << size) - 1;
            int avail = clear + 2;
            int old = -1;
            int first = 0;
            int acc = 0, bits = 0, in = 0, op = 0;
            while (op < n) {
                while (bits < size) {
                    if (in >= data.length)
                        return out;
                    acc |= (data[in++] & 0xff) << bits;
                    bits += 8;
                }
                int code = acc & mask;
                acc >>>= size;
                bits -= size;
                if (code == clear) {
                    size = minCodeSize + 1;
                    mask = (1 << size) - 1;
                    avail = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end)
                    break;
                if (old == -1) {
                    if (code > clear)
                        break;
                    out[op++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int current = code;
                int sp = 0;
                if (code >= avail) {
                    if (code > avail)
                        break;
                    stack[sp++] = (byte) first;
                    code = old;
                }
                while (code >= clear) {
                    stack[sp++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[sp++] = (byte) first;
                if (avail < 4096) {
                    prefix[avail] = (short) old;
                    suffix[avail] = (byte) first;
                    avail++;
                    if (avail == mask + 1 && size < 12) {
                        size++;
                        mask = (1 << size) - 1;
                    }
                }
                old = current;
                while (sp > 0 && op < n)
                    out[op++] = stack[--sp];
            }
            return out;
        }
    }
}
