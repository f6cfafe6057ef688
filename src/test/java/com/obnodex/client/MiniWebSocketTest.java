package com.obnodex.client;

import static com.obnodex.client.WsPeer.bytes;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniWebSocketTest {

    static FutureTask<MiniWebSocket> open(final String url) {
        FutureTask<MiniWebSocket> f = new FutureTask<>(() -> MiniWebSocket.connect(url, 5000));
        new Thread(f).start();
        return f;
    }

    @Test public void framesBothWaysThenCloseFrame() throws Exception {
        WsPeer p = new WsPeer();
        FutureTask<MiniWebSocket> f = open(p.url());
        String req = p.accept(null);
        assertTrue(req, req.startsWith("GET /ws/?t=1 HTTP/1.1\n"));
        assertTrue(req, req.contains("Host: 127.0.0.1:" + p.server.getLocalPort() + "\n"));
        MiniWebSocket ws = f.get();
        for (int n : new int[]{5, 300, 70000}) {   // 7-, 16- and 64-bit lengths
            byte[] d = new byte[n];
            d[n - 1] = 7;
            ws.sendBinary(d);
            assertArrayEquals(d, p.read());
            assertEquals(2, p.op);
            p.frame(0x82, d);
            assertArrayEquals(d, ws.readBinary());
        }
        // A fragmented message with a ping and a pong between its parts.
        p.frame(0x02, bytes(1, 2));
        p.frame(0x89, bytes(9));
        p.frame(0x8A, bytes());
        p.frame(0x80, bytes(3));
        assertArrayEquals(bytes(1, 2, 3), ws.readBinary());
        assertArrayEquals(bytes(9), p.read());
        assertEquals(0xA, p.op);
        p.frame(0x88, bytes());
        try { ws.readBinary(); fail(); } catch (IOException expected) { }
        p.read();
        assertEquals(8, p.op);
        ws.close();
        ws.close();
    }

    @Test public void endOfStreamThrowsAndCloseWakesReader() throws Exception {
        WsPeer p = new WsPeer();
        FutureTask<MiniWebSocket> f = open(p.url());
        p.accept(null);
        p.s.close();
        try { f.get().readBinary(); fail(); } catch (IOException e) { assertEquals("connection closed", e.getMessage()); }

        f = open(p.url());
        p.accept(null);
        final MiniWebSocket ws = f.get();
        FutureTask<byte[]> r = new FutureTask<>(ws::readBinary);
        new Thread(r).start();
        Thread.sleep(100);
        ws.close();
        try { r.get(); fail(); } catch (ExecutionException e) { assertTrue(e.getCause() instanceof IOException); }
    }

    @Test public void wrongAcceptIsRefused() throws Exception {
        WsPeer p = new WsPeer();
        FutureTask<MiniWebSocket> f = open(p.url());
        p.accept("bm90LXJpZ2h0");
        try { f.get(); fail(); } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("bm90LXJpZ2h0"));
        }
    }
}
