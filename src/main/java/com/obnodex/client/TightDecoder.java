/*
 * Decodes one Tight-encoded rectangle at a time directly into the client's framebuffer, reading
 * the control byte and payload from the RfbClient stream. decode checks bounds, applies zlib
 * stream resets, then dispatches by compression type to the fill, JPEG or filter paths. Each
 * filter gets its pixel bytes from payload, which either reads raw bytes or goes through readData
 * and inflate. Four Inflater objects and their leftover input tails persist across calls, so
 * rectangles must be decoded in stream order, and a stream's state changes only through reset bits
 * or consumption.
 */
package com.obnodex.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.zip.Inflater;

/**
 * Tight 编码解码器。
 *
 * 支持的内容：
 *  - 0x08 fillRect：3 个 RGB 字节，填满矩形；
 *  - 0x09 JPEG：compact 长度前缀的 JPEG（BitmapFactory 解码）；
 *  - 0x0A PNG：不支持，报错；
 *  - 0x00-0x07 basic：可选 filter id（0 copy / 1 palette / 2 gradient），
 *      数据少于 12 字节时为原始字节，否则为 compact 长度前缀 + zlib 数据。
 *      4 个 zlib 流跨矩形保持状态，未消费完的压缩尾部留给该流下一矩形。
 */
public class TightDecoder {

    /**
     * Source of stream bytes (readU8, readBytes) and owner of fb, a row-major int ARGB array of
     * width fbW that every decode path writes into.
     */
    private final RfbClient client;
    // 4 个独立 zlib 流（每流绑定它自己的上下文，跨矩形保持状态）
    private final Inflater[] zlibs = new Inflater[4];
    // 上一矩形消费不完的压缩尾部，带到该流下一矩形前
    private final byte[][] tails = new byte[4][];

    /**
     * Creates all four inflaters up front so that any zid from 0 to 3 can be used without a null
     * check.
     */
    public TightDecoder(RfbClient client) {
        this.client = client;
        for (int i = 0; i < 4; i++) zlibs[i] = new Inflater();
    }

    /** Ends the four inflaters, releasing their native memory, once the session's stream is over. */
    void close() {
        for (Inflater z : zlibs) z.end();
    }

    /**
     * c is the Tight control byte and x, y, w, h are the rectangle in framebuffer pixels; the
     * bounds sums are done in long so large values cannot wrap to negative. For example, with
     * c=0x91, bit 0 resets stream 0 and comp is 9, so the rectangle is JPEG.
     */
    void decode(int c, int x, int y, int w, int h) throws Exception {
        // 矩形必须落在帧缓冲内
        if (x < 0 || y < 0 || w < 0 || h < 0
                || (long) x + w > client.fbW
                || ((long) y + h) * client.fbW > client.fb.length) {
            throw new IOException("tight rect out of bounds " + x + "," + y + " " + w + "x" + h);
        }
        // bit0-3：对应 zlib 流须 reset
        for (int id = 0; id < 4; id++) {
            // A reset also drops the carried tail, because leftover bytes from the old compressed
            // stream would be fed into the fresh one.
            if (((c >> id) & 1) != 0) { zlibs[id].reset(); tails[id] = null; }
        }
        int comp = (c >> 4) & 0x0F;

        if (comp == 8) {            // fillRect
            fillRect(x, y, w, h);
        } else if (comp == 9) {     // JPEG
            jpegRect(x, y, w, h);
        } else if (comp == 10) {    // PNG 不支持
            throw new IOException("tight png unsupported");
        } else {                    // comp 0-7：basic + zlib
            // Bit 2 of comp means an explicit filter byte follows; without it the copy filter is
            // used. For example, comp=5 reads a filter byte and uses stream 1, while comp=2 uses
            // copy on stream 2.
            int filter = ((comp & 0x04) != 0) ? client.readU8() : 0;
            int zid = comp & 0x03;
            if (filter == 0)       copyFilter(zid, x, y, w, h);
            else if (filter == 1)  paletteFilter(zid, x, y, w, h);
            else if (filter == 2)  gradientFilter(zid, x, y, w, h);
            else throw new IOException("tight filter " + filter);
        }
    }

    // ---------- fillRect ----------

    private void fillRect(int x, int y, int w, int h) throws Exception {
        // The three bytes in R, G, B order become one opaque ARGB value, so 0x12, 0x34, 0x56 gives
        // 0xFF123456, which is written to every pixel of the rectangle.
        byte[] rgb = client.readBytes(3);
        int color = 0xFF000000
                | ((rgb[0] & 0xFF) << 16)
                | ((rgb[1] & 0xFF) << 8)
                | (rgb[2] & 0xFF);
        for (int j = 0; j < h; j++) {
            int row = (y + j) * client.fbW + x;
            for (int i = 0; i < w; i++) client.fb[row + i] = color;
        }
    }

    // ---------- JPEG ----------

    private void jpegRect(int x, int y, int w, int h) throws Exception {
        // The JPEG bytes use the same compact length prefix as zlib data. A decoded image of a
        // different size is scaled to w by h so the row copy below stays inside the rectangle.
        byte[] data = readData();
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) throw new IOException("tight jpeg decode failed");
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
        }
        // 一次性取像素再逐行贴入 fb
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        for (int j = 0; j < h; j++) {
            System.arraycopy(px, j * w, client.fb, (y + j) * client.fbW + x, w);
        }
        // Frees the bitmap's pixel memory now that fb holds a copy of its pixels.
        bmp.recycle();
    }

    // ---------- basic + zlib ----------

    /** 读取 compact 长度前缀（1-3 字节）+ 数据。 */
    private byte[] readData() throws Exception {
        // Each length byte carries 7 bits, low bits first, and bit 7 means another byte follows;
        // the third byte contributes all 8 of its bits, so lengths reach 22 bits. For example,
        // 0x90 0x01 gives 0x10 | (1 << 7) = 144.
        int b0 = client.readU8();
        int len = b0 & 0x7F;
        if ((b0 & 0x80) != 0) {
            int b1 = client.readU8();
            len |= (b1 & 0x7F) << 7;
            if ((b1 & 0x80) != 0) {
                int b2 = client.readU8();
                len |= (b2 & 0xFF) << 14;
            }
        }
        return client.readBytes(len);
    }

    /** 取一块解压后的原始像素字节：短块直读原始，长块过 zlib 流。 */
    private byte[] payload(int zid, int expectedRaw) throws Exception {
        // Payloads under 12 bytes are sent uncompressed and do not touch the zlib stream or its
        // tail; for example, a 2x1 copy rectangle needs 6 raw bytes.
        if (expectedRaw < 12) return client.readBytes(expectedRaw);   // 简单路径
        byte[] comp = readData();
        return inflate(zid, comp, expectedRaw);
    }

    /** 喂一段压缩字节入该 zid 流，正好产出 expected 字节；尾部留给下一矩形。 */
    private byte[] inflate(int zid, byte[] comp, int expected) throws Exception {
        // Returns exactly expected bytes or throws. Any input the inflater did not consume is kept
        // in tails and prefixed to the next compressed block for the same stream.
        Inflater z = zlibs[zid];
        // 与上一矩形的压缩尾部拼接
        byte[] in = comp;
        byte[] tail = tails[zid];
        if (tail != null && tail.length > 0) {
            byte[] cat = new byte[tail.length + comp.length];
            System.arraycopy(tail, 0, cat, 0, tail.length);
            System.arraycopy(comp, 0, cat, tail.length, comp.length);
            in = cat;
        }
        // Cleared here so that an exception thrown before the remainder is saved leaves no stale
        // tail behind.
        tails[zid] = null;

        z.setInput(in, 0, in.length);
        byte[] out = new byte[expected];
        int o = 0;
        int zeroSpins = 0;
        // The loop ends once all expected bytes are produced, when input runs out, or after more
        // than 8 zero-output calls that neither need input nor end the stream; a short result is
        // rejected only after the tail is saved.
        while (o < expected) {
            int n = z.inflate(out, o, expected - o);
            if (n > 0) { o += n; continue; }
            // n == 0：等更多输入、装了字典、或流已结束
            if (z.finished()) throw new IOException("tight inflate finished early " + o + "/" + expected);
            if (z.needsInput()) break;           // 输入已耗尽
            if (z.needsDictionary()) throw new IOException("tight inflate needs dictionary");
            if (++zeroSpins > 8) break;          // 防死循环
        }
        // 消费不完的压缩尾部存给该流下一矩形
        int remaining = z.getRemaining();
        if (remaining > 0) {
            byte[] rem = new byte[remaining];
            System.arraycopy(in, in.length - remaining, rem, 0, remaining);
            tails[zid] = rem;
        }
        if (o != expected) throw new IOException("tight inflate short " + o + "/" + expected);
        return out;
    }

    // ---------- filters ----------

    private void copyFilter(int zid, int x, int y, int w, int h) throws Exception {
        // The data is three bytes per pixel in R, G, B order, row-major within the rectangle; an
        // empty rectangle reads nothing from the stream.
        int need = w * h * 3;
        if (need == 0) return;
        byte[] d = payload(zid, need);
        for (int j = 0; j < h; j++) {
            int row = (y + j) * client.fbW + x, base = j * w * 3;
            for (int i = 0; i < w; i++) {
                int p = base + i * 3;
                client.fb[row + i] = 0xFF000000
                        | ((d[p] & 0xFF) << 16)
                        | ((d[p + 1] & 0xFF) << 8)
                        | (d[p + 2] & 0xFF);
            }
        }
    }

    private void paletteFilter(int zid, int x, int y, int w, int h) throws Exception {
        // The palette is read before the pixel data, and its size picks the index width. With one
        // or two colours, each row is packed at one bit per pixel and padded to whole bytes, so
        // w=10 gives bpr=2; otherwise each pixel takes one byte.
        int size = client.readU8() + 1;                       // 1..256
        byte[] pal = client.readBytes(size * 3);
        int bpr = (size <= 2) ? ((w + 7) / 8) : w;            // <=2 色按位计，其余按字节
        int need = bpr * h;
        if (need == 0) return;
        byte[] d = payload(zid, need);
        for (int j = 0; j < h; j++) {
            int row = (y + j) * client.fbW + x, base = j * (size <= 2 ? bpr : w);
            for (int i = 0; i < w; i++) {
                int idx;
                if (size <= 2) idx = (d[base + (i >> 3)] >> (7 - (i & 7))) & 1;   // ≤2 色位图，MSB 优先
                else idx = d[base + i] & 0xFF;                                     // 索引字节
                // An index past the palette's end falls back to entry 0 instead of reading outside
                // pal. In the one-bit case, pixel i=0 takes bit 7 of the row's first byte.
                int q = (idx * 3 + 3 <= pal.length) ? idx * 3 : 0;
                client.fb[row + i] = 0xFF000000
                        | ((pal[q] & 0xFF) << 16)
                        | ((pal[q + 1] & 0xFF) << 8)
                        | (pal[q + 2] & 0xFF);
            }
        }
    }

    // (base + 钳到 0..255 的预测值) & 0xFF
    private static int delta(int base, int adj) {
        // For example, delta(10, 300) clamps 300 to 255 and returns 265 & 0xFF = 9.
        if (adj < 0) adj = 0; else if (adj > 255) adj = 255;
        return (base + adj) & 0xFF;
    }

    /**
     * Each sample is a difference added to a prediction built from neighbours that are already
     * decoded. Rows after the first read their above neighbour back from fb, so the first row must
     * be written before the rest and rows must go top to bottom.
     */
    private void gradientFilter(int zid, int x, int y, int w, int h) throws Exception {
        int need = w * h * 3;
        if (need == 0) return;
        byte[] d = payload(zid, need);
        int[] above = new int[3];  // 上行像素 R,G,B
        int[] upperLeft = new int[3];  // 左上像素 R,G,B
        // 首行从 0 起算，按同行左邻（pred=left）
        int[] left = new int[3];
        for (int i = 0; i < w; i++) {
            int p = i * 3, dst = y * client.fbW + x + i;
            left[0] = delta(d[p] & 0xFF, left[0]);
            left[1] = delta(d[p + 1] & 0xFF, left[1]);
            left[2] = delta(d[p + 2] & 0xFF, left[2]);
            client.fb[dst] = 0xFF000000 | (left[0] << 16) | (left[1] << 8) | left[2];
        }
        // 后续行：pred = left + above - upperleft
        for (int j = 1; j < h; j++) {
            // left and upperLeft restart at zero for each row, so the first pixel's prediction is
            // just the pixel above. For example, left=200, above=100 and upper-left=50 predict 250,
            // and a delta byte of 10 gives 260 & 0xFF = 4.
            left[0] = left[1] = left[2] = 0;
            upperLeft[0] = upperLeft[1] = upperLeft[2] = 0;
            for (int i = 0; i < w; i++) {
                int p = j * w * 3 + i * 3, dst = (y + j) * client.fbW + x + i;
                int upc = client.fb[dst - client.fbW];
                above[0] = (upc >> 16) & 0xFF; above[1] = (upc >> 8) & 0xFF; above[2] = upc & 0xFF;
                left[0] = delta(d[p] & 0xFF, left[0] + above[0] - upperLeft[0]);
                left[1] = delta(d[p + 1] & 0xFF, left[1] + above[1] - upperLeft[1]);
                left[2] = delta(d[p + 2] & 0xFF, left[2] + above[2] - upperLeft[2]);
                // The current above pixel becomes the upper-left neighbour for the next column.
                upperLeft[0] = above[0]; upperLeft[1] = above[1]; upperLeft[2] = above[2];
                client.fb[dst] = 0xFF000000 | (left[0] << 16) | (left[1] << 8) | left[2];
            }
        }
    }
}
