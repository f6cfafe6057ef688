package com.obnodex.client;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RfbClientTest implements RfbClient.Listener {
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    final WsPeer p;
    final RfbClient client;
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream msg = new DataOutputStream(buf);
    final Deflater[] zlib = {new Deflater(), new Deflater()};

    public RfbClientTest() throws Exception {
        p = new WsPeer();
        FutureTask<MiniWebSocket> f = MiniWebSocketTest.open(p.url());
        p.accept(null);
        client = new RfbClient(f.get(), this);
    }

    @Override public void onInit(int w, int h) { events.add("init " + w + "x" + h); }
    @Override public void onRect(int x, int y, int w, int h) { events.add("rect " + x + "," + y + " " + w + "x" + h); }
    @Override public void onCutText(String text) { events.add("cut " + text); }
    @Override public void onError(String m) { events.add("error " + m); }
    @Override public void onClosed() { events.add("closed"); }

    String next() throws Exception { return events.poll(10, TimeUnit.SECONDS); }

    void started(int w, int h) throws Exception {
        client.start();
        p.rfbInit(1, w, h);
        assertEquals("init " + w + "x" + h, next());
    }

    void rect(int x, int y, int w, int h, int encoding, int... bytes) throws Exception {
        msg.writeShort(x);
        msg.writeShort(y);
        msg.writeShort(w);
        msg.writeShort(h);
        msg.writeInt(encoding);
        msg.write(WsPeer.bytes(bytes));
    }

    /** Compresses data on the given stream, with the compact length before it. */
    void zlib(int stream, byte[] data) throws Exception {
        byte[] out = new byte[data.length + 64];
        zlib[stream].setInput(data);
        int n = zlib[stream].deflate(out, 0, out.length, Deflater.SYNC_FLUSH);
        compact(n);
        msg.write(out, 0, n);
    }

    void compact(int n) throws Exception {
        msg.write(n < 128 ? n : (n & 127) | 128);
        if (n >= 128) msg.write(n >> 7);
    }

    static int rgb(int r, int g, int b) { return 0xFF000000 | r << 16 | g << 8 | b; }

    @Test public void decodesRawCopyRectAndTight() throws Exception {
        started(8, 6);
        msg.write(WsPeer.bytes(0, 0, 0, 9));
        rect(0, 0, 2, 1, 0, 0x33, 0x22, 0x11, 0, 0x66, 0x55, 0x44, 0);   // Raw
        rect(2, 0, 2, 1, 1, 0, 0, 0, 0);                                  // CopyRect from 0,0
        rect(4, 0, 4, 1, 7, 0x80, 0x12, 0x34, 0x56);                      // Tight fill
        byte[] row = WsPeer.bytes(1, 2, 3, 11, 22, 33, 21, 42, 63, 31, 62, 93);
        rect(0, 1, 4, 1, 7, 0x00);                                        // basic copy, stream 0
        zlib(0, row);
        rect(4, 1, 4, 1, 7, 0x00);                                        // the same stream goes on
        zlib(0, row);
        rect(0, 2, 8, 1, 7, 0x50, 1, 1, 9, 9, 9, 200, 200, 200, 0xA0);    // two colours, 1 bit a pixel
        rect(0, 3, 8, 1, 7, 0x60, 1, 2, 1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 1, 2, 0, 1, 2, 0, 1);
        rect(0, 4, 4, 2, 7, 0x70, 2);                                     // gradient, stream 3 (deflater 1)
        byte[] grad = new byte[24];
        for (int i = 0; i < 3; i++) { grad[3 + i] = grad[6 + i] = grad[9 + i] = 10; grad[12 + i] = 50; }
        zlib(1, grad);
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 8; i++) img.setRGB(i % 4, i / 4, 0xC82828);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        rect(4, 4, 4, 2, 7, 0x90);
        compact(jpeg.size());
        msg.write(jpeg.toByteArray());
        p.frame(0x82, buf.toByteArray());

        assertEquals("rect 0,0 8x6", next());
        p.expect(3, 1, 0, 0, 0, 0, 0, 8, 0, 6);
        int[] fb = client.fb;
        int a = rgb(0x11, 0x22, 0x33), b = rgb(0x44, 0x55, 0x66), f = rgb(0x12, 0x34, 0x56);
        int[] top = {a, b, a, b, f, f, f, f};
        for (int i = 0; i < 8; i++) {
            assertEquals(top[i], fb[i]);
            assertEquals(rgb(1 + 10 * (i % 4), 2 + 20 * (i % 4), 3 + 30 * (i % 4)), fb[8 + i]);
            assertEquals(i == 0 || i == 2 ? rgb(200, 200, 200) : rgb(9, 9, 9), fb[16 + i]);
            int c = 1 + i % 3;
            assertEquals(rgb(c, c, c), fb[24 + i]);
            int g = 10 * (i % 4) + 50 * (i / 4), jp = fb[36 + i % 4 + 8 * (i / 4)];
            assertEquals(rgb(g, g, g), fb[32 + i % 4 + 8 * (i / 4)]);
            assertTrue(Integer.toHexString(jp), (jp >> 16 & 255) > 170 && (jp >> 8 & 255) < 80);
        }
        assertEquals(a, client.getBitmap().getPixel(0, 0));
    }

    @Test public void resetBitStartsZlibStreamAfresh() throws Exception {
        started(4, 1);
        msg.write(WsPeer.bytes(0, 0, 0, 2));
        byte[] row = new byte[12];
        rect(0, 0, 4, 1, 7, 0x00);
        zlib(0, row);
        Arrays.fill(row, (byte) 5);
        zlib[0] = new Deflater();                                         // the server starts stream 0 again
        rect(0, 0, 4, 1, 7, 0x01);
        zlib(0, row);
        p.frame(0x82, buf.toByteArray());
        assertEquals("rect 0,0 4x1", next());
        assertEquals(rgb(5, 5, 5), client.fb[3]);
    }

    @Test public void cutTextBothWays() throws Exception {
        started(4, 4);
        byte[] text = "你好".getBytes("UTF-8");
        msg.write(WsPeer.bytes(3, 0, 0, 0, 0, 0, 0, text.length));
        msg.write(text);
        msg.write(WsPeer.bytes(2, 0, 0, 0, 1));                           // Bell, then an update
        rect(0, 0, 1, 1, 7, 0x80, 1, 2, 3);
        p.frame(0x82, buf.toByteArray());
        assertEquals("cut 你好", next());
        assertEquals("rect 0,0 1x1", next());
        p.expect(3, 1, 0, 0, 0, 0, 0, 4, 0, 4);
        client.sendCutText("hi");
        p.expect(6, 0, 0, 0, 0, 0, 0, 2, 'h', 'i');
    }

    @Test public void oneColourPaletteThenRectOutsideFrame() throws Exception {
        started(4, 4);
        msg.write(WsPeer.bytes(0, 0, 0, 2));
        rect(0, 0, 4, 1, 7, 0x40, 1, 0, 7, 8, 9, 0);                      // one colour, 1 bit a pixel
        rect(2, 0, 3, 1, 7, 0x80, 1, 2, 3);
        p.frame(0x82, buf.toByteArray());
        assertEquals("error tight rect out of bounds 2,0 3x1", next());
        assertEquals("closed", next());
        assertEquals(rgb(7, 8, 9), client.fb[3]);
    }
}
