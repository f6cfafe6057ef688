/*
 * Implements an RFB (VNC) viewer client that reads binary frames from a MiniWebSocket, does the
 * version, security and init handshake, and keeps a single ARGB int[] copy of the remote screen. A
 * daemon "rfb" thread runs the handshake and then a message loop that decodes framebuffer updates
 * into that array, copies the bounding box of each update into a Bitmap under a lock, and asks for
 * the next incremental update. A second daemon thread sends the newest pointer position at a fixed
 * rate, while key, wheel and clipboard messages are written straight to the socket by the caller.
 * Incoming bytes are gathered in one growable buffer that the Tight decoder also reads from
 * through the package-visible read methods.
 */
package com.obnodex.client;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 极简 RFB (VNC) 客户端，运行在 MiniWebSocket 之上（仅二进制帧）。
 * 仅实现足以观看+操作的子集：
 *   协议 3.8 握手 / Security Type 1(None) 与 2(VncAuth) / ServerInit /
 *   SetPixelFormat(32bpp) / SetEncodings /
 *   FramebufferUpdateRequest(首次非增量、后续增量) /
 *   FramebufferUpdate 解码（Raw、CopyRect、Tight）写入单份 ARGB int[] 帧缓冲并将脏矩形推到 Bitmap。
 *   PointerEvent / KeyEvent / ClientCutText 来自 UI；
 *   ServerCutText（双向剪贴板）。
 */
public class RfbClient {

    /**
     * All five callbacks are invoked on the rfb thread, from the handshake or from the message
     * loop.
     */
    public interface Listener {
        void onInit(int w, int h);
        void onRect(int x, int y, int w, int h);   // dirty rect已绘制，触发重绘
        void onCutText(String text);
        void onError(String msg);
        void onClosed();
    }

    private MiniWebSocket ws;
    private Listener cb;
    private Bitmap bmp;
    /**
     * Both stay 0 until ServerInit has been parsed in handshake, and they never change after that.
     */
    int fbW, fbH;       // package-visible for TightDecoder
    /**
     * Stored row-major, so pixel (x, y) lives at index y * fbW + x.
     */
    int[] fb;           // package-visible: 单份 ARGB 帧缓冲，矩形在此更新
    /**
     * Guards both the assignment of bmp and every setPixels call, so getBitmap never sees a Bitmap
     * in the middle of a swap.
     */
    private final Object bmpLock = new Object();
    private final TightDecoder tight = new TightDecoder(this);  // 常驻 Tight 解码器

    /**
     * Both worker threads poll this flag. It is cleared by stop() or when the message loop exits.
     */
    private volatile boolean alive = true;
    /**
     * Last values passed to sendPointer, used as the position and held-button base for wheel
     * clicks.
     */
    private volatile int pointerX, pointerY, buttonMask;

    // 接收缓冲区（由 rfb 线程及 TightDecoder 读取）
    private byte[] rbuf = new byte[8192];
    /**
     * The bytes in rbuf from rpos up to rlen have been received but not yet consumed.
     */
    private int rpos = 0, rlen = 0;

    /**
     * Returns null until handshake has created the Bitmap.
     */
    public Bitmap getBitmap() { synchronized (bmpLock) { return bmp; } }
    public int frameWidth() { return fbW; }
    public int frameHeight() { return fbH; }

    /**
     * Must be called once after construction, because the read loop and the pointer sender each
     * run on their own daemon thread.
     */
    public void start() {
        Thread rfb = new Thread(new Runnable() { public void run() { loop(); } }, "rfb");
        rfb.setDaemon(true);
        rfb.start();
        Thread ptr = new Thread(new Runnable() { public void run() { pointerLoop(); } }, "rfb-ptr");
        ptr.setDaemon(true);
        ptr.start();
    }
    /**
     * Closing the socket is meant to end the blocked read in the rfb thread, and with alive
     * already false that exit reports neither onError nor onClosed.
     */
    public void stop() { alive = false; if (ws != null) ws.close(); }

    // —— 输入 ——
    public void sendPointer(int x, int y, int mask) {
        pointerX = x; pointerY = y; buttonMask = mask;
        pendX = x; pendY = y; pendMask = mask; pendDirty = true;   // 仅存储；pointerLoop 以固定频率发送
    }
    /**
     * Writes a 6-byte PointerEvent: type 5, the button mask, then x and y as big-endian 16-bit
     * values. Any exception is swallowed.
     */
    private void sendPointerNow(int x, int y, int mask) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream(6);
            b.write(5); b.write(mask);
            b.write((x >> 8) & 0xff); b.write(x & 0xff);
            b.write((y >> 8) & 0xff); b.write(y & 0xff);
            ws.sendBinary(b.toByteArray());
        } catch (Exception e) {}
    }
    /** 在滚轮按下前发送挂起的移动。 */
    private void flushPointer() { if (pendDirty) { pendDirty = false; sendPointerNow(pendX, pendY, pendMask); } }

    // —— 固定频率指针发送器 ——
    // sendPointer 只存储最新位置 (latest-wins)，本 pointerLoop 定期将其发送到 VNC。
    private volatile int pendX, pendY, pendMask;
    private volatile boolean pendDirty = false;
    /**
     * Movement is coalesced, so if several sendPointer calls land within one 15 ms sleep, only the
     * last of them reaches the server.
     */
    private void pointerLoop() {   // 以固定频率推进指针
        while (alive) {
            if (pendDirty) { pendDirty = false; sendPointerNow(pendX, pendY, pendMask); }
            try { Thread.sleep(15); } catch (InterruptedException ie) {}  // ~66Hz
        }
    }

    /**
     * Writes an 8-byte KeyEvent: type 5 is pointer and type 4 is key, followed by the down flag,
     * two padding bytes and the keysym as big-endian 32 bits.
     */
    public void sendKey(boolean down, int keysym) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream(8);
            b.write(4); b.write(down ? 1 : 0); b.write(0); b.write(0);
            b.write((keysym >> 24) & 0xff); b.write((keysym >> 16) & 0xff);
            b.write((keysym >> 8) & 0xff); b.write(keysym & 0xff);
            ws.sendBinary(b.toByteArray());
        } catch (Exception e) {}
    }
    public void sendWheel(boolean up) {
        // Bit 3 is button 4 (wheel up) and bit 4 is button 5 (wheel down).
        int b = up ? (1 << 3) : (1 << 4);
        flushPointer();                                      // 按下前使指针 up-to-date
        // The press and release go out back to back and keep the current mask, so any buttons
        // already held stay held across the click.
        sendPointerNow(pointerX, pointerY, buttonMask | b);  // 同步按下 + 释放
        sendPointerNow(pointerX, pointerY, buttonMask);
    }
    public void sendHWheel(boolean right) {                 // 水平滚轮：按钮 6 向左、7 向右
        int b = right ? (1 << 6) : (1 << 5);
        flushPointer();
        sendPointerNow(pointerX, pointerY, buttonMask | b);
        sendPointerNow(pointerX, pointerY, buttonMask);
    }
    public void sendCutText(String text) {    // 客户端剪贴板 → VNC → 桌面
        try {
            // The text is encoded as UTF-8, and its byte count, not its char count, becomes the
            // 32-bit length field after the type 6 byte and three padding bytes.
            byte[] bytes = text.getBytes("UTF-8");
            ByteArrayOutputStream b = new ByteArrayOutputStream(8 + bytes.length);
            b.write(6); b.write(0); b.write(0); b.write(0);
            b.write((bytes.length >> 24) & 0xff); b.write((bytes.length >> 16) & 0xff);
            b.write((bytes.length >> 8) & 0xff); b.write(bytes.length & 0xff);
            b.write(bytes);
            ws.sendBinary(b.toByteArray());
        } catch (Exception e) {}
    }

    // —— 主循环 ——
    private void loop() {
        try {
            handshake();
            fbRequest(false);
            while (alive) {
                // Each loop pass consumes exactly one whole server message, so the read position
                // is always at the next message type byte.
                int type = readU8();
                if (type == 0) {                  // FramebufferUpdate
                    if (peekU8() == 0) {          // 填充字节为 0：正常 FramebufferUpdate
                        readFramebufferUpdate();
                    } else {
                        int l = readU8();
                        if (l > 0) readBytes(l);  // 长度前缀数据：读取后丢弃
                    }
                } else if (type == 1) readColorMap();         // SetColorMapEntries（忽略）
                else if (type == 2) {}                        // Bell
                else if (type == 3) readCutText();            // ServerCutText
                else throw new IOException("unknown server message " + type);
            }
        } catch (Exception e) {
            // getMessage can be null, so String.valueOf turns it into the text "null".
            if (alive) cb.onError(String.valueOf(e.getMessage()));   // stop() 之后不报告错误
        } finally {
            if (alive) cb.onClosed();
            alive = false;
            // Runs on every exit path, after the loop has stopped touching the Tight decoder.
            tight.close();
        }
    }

    // —— 握手 ——
    private void handshake() throws Exception {
        // The 12-byte server version string is read and discarded.
        readBytes(12);              // 服务端版本字符串：忽略
        sendRaw("RFB 003.008\n");   // 始终声明 3.8
        // 选择支持的 Security Type
        int nTypes = readU8();
        // A zero count means the server refused, and it is followed by a 32-bit length and a
        // reason string.
        if (nTypes == 0) {
            int tl = readU32();
            String reason = new String(readBytes(tl), "UTF-8");
            throw new IOException("server refused: " + reason);
        }
        byte[] types = readBytes(nTypes);
        boolean wantVnc = false, wantNone = false;
        for (byte t : types) { if (t == 1) wantNone = true; else if (t == 2) wantVnc = true; }
        // When both types are offered, VncAuth (2) is chosen over None (1).
        if (wantVnc) {
            sendRawByte(2);
            byte[] chal = readBytes(16);
            ws.sendBinary(vncAuthResponse(chal));
        } else if (wantNone) {
            sendRawByte(1);
        } else throw new IOException("only security types " + Arrays.toString(types) + " offered");
        // SecurityResult
        int result = readU32();
        if (result != 0) throw new IOException("security failed");
        // ClientInit：shared=1
        sendRawByte(1);
        // ServerInit
        fbW = readU16(); fbH = readU16();
        // The 16 bytes are the server pixel format, skipped because SetPixelFormat below replaces
        // it.
        readBytes(16);   // 服务端像素格式——忽略，改用下面设置的 32bpp
        int nl = readU32();
        if (nl > 0) readBytes(nl);
        // Every pixel starts opaque black, so areas not yet drawn still show as black once pushed.
        fb = new int[fbW * fbH];
        Arrays.fill(fb, 0xFF000000);
        synchronized (bmpLock) { bmp = Bitmap.createBitmap(fbW, fbH, Bitmap.Config.ARGB_8888); }
        // onInit fires before SetPixelFormat is sent, so the listener already knows the final
        // bitmap size.
        cb.onInit(fbW, fbH);

        // —— SetPixelFormat：32bpp，depth 24，little-endian，红16/绿8/蓝0 ——
        ws.sendBinary(new byte[]{
            0, 0, 0, 0,
            32, 24, 0, 1,
            0, (byte)0xFF, 0, (byte)0xFF, 0, (byte)0xFF,
            16, 8, 0, 0, 0, 0
        });
        // —— SetEncodings——
        int[] encs = {
            7,     // Tight
            1,     // CopyRect
            0,     // Raw
            -32,   // 质量等级 0
            6,     // Zlib
            -256,  // 压缩等级 0
            2      // RRE
        };
        // The SetEncodings header is type 2, one padding byte and a 16-bit count, and only the low
        // byte of the count is set. Each encoding then takes 4 bytes in big-endian two's
        // complement, so -32 becomes FF FF FF E0.
        byte[] sm = new byte[4 + 4 * encs.length];
        sm[0] = 2; sm[1] = 0; sm[2] = 0; sm[3] = (byte)encs.length;
        for (int i = 0; i < encs.length; i++) {
            int e = encs[i];
            sm[4 + i*4 + 0] = (byte)((e >> 24) & 0xff);
            sm[4 + i*4 + 1] = (byte)((e >> 16) & 0xff);
            sm[4 + i*4 + 2] = (byte)((e >> 8) & 0xff);
            sm[4 + i*4 + 3] = (byte)(e & 0xff);
        }
        ws.sendBinary(sm);
    }

    /**
     * Always asks for the full screen from (0,0) to fbW x fbH, so it must not run before handshake
     * has set the size.
     */
    private void fbRequest(boolean incremental) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream(10);
        b.write(3);
        b.write(incremental ? 1 : 0);
        b.write(0); b.write(0); b.write(0); b.write(0);
        b.write((fbW >> 8) & 0xff); b.write(fbW & 0xff);
        b.write((fbH >> 8) & 0xff); b.write(fbH & 0xff);
        ws.sendBinary(b.toByteArray());
    }

    // —— FramebufferUpdate ——
    private void readFramebufferUpdate() throws Exception {
        readU8();   // 填充
        int nRects = readU16();
        // These sentinels fail the check after the loop unless at least one non-empty rectangle
        // was seen.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int r = 0; r < nRects; r++) {
            int x = readU16(), y = readU16(), w = readU16(), h = readU16();
            int encoding = readS32();
            if (encoding == 0) { decodeRaw(x, y, w, h); }
            else if (encoding == 1) { copyRect(readU16(), readU16(), x, y, w, h); }
            else if (encoding == 7) { int ctrl = readU8(); tight.decode(ctrl, x, y, w, h); }
            else throw new IOException("unsupported encoding " + encoding);
            // The dirty box is the union of all rectangles. For example, (10,10,5,5) plus
            // (100,20,10,2) gives x 10..109 and y 10..21, which is a width of 100 and a height of
            // 12.
            if (w > 0 && h > 0) {
                if (x < minX) minX = x; if (y < minY) minY = y;
                if (x + w - 1 > maxX) maxX = x + w - 1; if (y + h - 1 > maxY) maxY = y + h - 1;
            }
        }
        if (maxX >= minX && maxY >= minY) {     // 空更新——无需绘制
            pushRegion(minX, minY, maxX, maxY);
            cb.onRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
        }
        // The next incremental request goes out only after this update is fully drawn, so at most
        // one update is outstanding at a time.
        fbRequest(true);
    }

    private void decodeRaw(int x, int y, int w, int h) throws Exception {
        // Each pixel takes 4 bytes because of the 32bpp format set in handshake.
        byte[] data = readBytes(w * h * 4);
        int p = 0;
        for (int j = 0; j < h; j++) {
            int off = (y + j) * fbW + x;
            for (int i = 0; i < w; i++) {
                int b0 = data[p] & 0xff, b1 = data[p+1] & 0xff, b2 = data[p+2] & 0xff;
                p += 4;
                // In little-endian with red at shift 16, bytes 00 80 FF 00 become 0xFFFF8000, and
                // the fourth byte is ignored.
                fb[off + i] = 0xFF000000 | (b2 << 16) | (b1 << 8) | b0;
            }
        }
    }

    private void copyRect(int srcX, int srcY, int dx, int dy, int w, int h) {
        // 处理重叠顺序
        if (srcY < dy || (srcY == dy && srcX < dx)) {
            // When the source lies above the destination, rows are copied bottom-up so that no
            // source row is overwritten before it is read. Overlap within a row is handled by
            // System.arraycopy.
            for (int j = h - 1; j >= 0; j--)
                System.arraycopy(fb, (srcY + j) * fbW + srcX, fb, (dy + j) * fbW + dx, w);
        } else {
            for (int j = 0; j < h; j++)
                System.arraycopy(fb, (srcY + j) * fbW + srcX, fb, (dy + j) * fbW + dx, w);
        }
    }

    private void pushRegion(int x0, int y0, int x1, int y1) {
        synchronized (bmpLock) {
            if (bmp == null) return;
            int w = x1 - x0 + 1, h = y1 - y0 + 1;
            if (w <= 0 || h <= 0) return;
            // The offset y0 * fbW + x0 with a stride of fbW lets setPixels pull the sub-rectangle
            // straight out of the full-width array.
            bmp.setPixels(fb, y0 * fbW + x0, fbW, x0, y0, w, h);
        }
    }

    private void readColorMap() throws Exception {
        readU8();   // 填充
        readU16();  // first color
        int n = readU16();
        // Each color map entry is three 16-bit values, so 6 bytes per entry are skipped.
        readBytes(n * 6);
    }

    private void readCutText() throws Exception {
        readBytes(3);
        // After three padding bytes comes the length, and the text is decoded as UTF-8.
        int len = readS32();
        String s = new String(readBytes(len), "UTF-8");
        cb.onCutText(s);
    }

    // —— VNC 认证 (DES) ——
    // 密码前 8 字节（不足补 0）逐字节位序反转后作为 DES 密钥，加密 16 字节 challenge。
    private static final String DEFAULT_VNC_PASS = "YOUR_VNC_PASSWORD";   // 默认 VNC 密码
    private final String vncPassword;

    public RfbClient(MiniWebSocket ws, Listener cb) { this(ws, cb, DEFAULT_VNC_PASS); }
    public RfbClient(MiniWebSocket ws, Listener cb, String vncPassword) {
        this.ws = ws; this.cb = cb;
        // A null or empty password falls back to the default constant.
        this.vncPassword = (vncPassword != null && vncPassword.length() > 0) ? vncPassword : DEFAULT_VNC_PASS;
    }

    private byte[] vncAuthResponse(byte[] challenge) throws Exception {
        byte[] pwRaw = vncPassword.getBytes("US-ASCII");
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) {
            int c = (i < pwRaw.length) ? (pwRaw[i] & 0xff) : 0;
            // Reverses the bit order of each byte, for example 0x41 (0100 0001) becomes 0x82 (1000
            // 0010) and 0x01 becomes 0x80.
            int rev = ((c & 1) << 7) | ((c & 2) << 5) | ((c & 4) << 3) | ((c & 8) << 1)
                    | ((c & 0x10) >> 1) | ((c & 0x20) >> 3) | ((c & 0x40) >> 5) | ((c & 0x80) >> 7);
            key[i] = (byte) rev;
        }
        // The challenge is 16 bytes, exactly two DES blocks, so ECB with no padding encrypts each
        // 8-byte half separately.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }

    // —— 线路 ——
    private void sendRaw(String s) throws Exception { ws.sendBinary(s.getBytes("UTF-8")); }
    private void sendRawByte(int b) throws Exception { ws.sendBinary(new byte[]{(byte)b}); }

    /**
     * Blocks until at least n unread bytes are buffered, first moving the unread bytes to the
     * start of rbuf so the tail space can be reused.
     */
    private void need(int n) throws Exception {
        while (rlen - rpos < n) {
            if (rpos > 0) { int rem = rlen - rpos; System.arraycopy(rbuf, rpos, rbuf, 0, rem); rlen = rem; rpos = 0; }
            byte[] more = ws.readBinary();
            // Empty or null frames are skipped and reading continues.
            if (more == null || more.length == 0) continue;   // 无数据：继续读取
            int need = rlen + more.length;
            // Capacity doubles until it fits, for example 6000 buffered bytes plus a 5000-byte
            // frame grow an 8192-byte buffer to 16384.
            if (rbuf.length < need) { int c = rbuf.length; while (c < need) c <<= 1; byte[] nb = new byte[c]; System.arraycopy(rbuf, 0, nb, 0, rlen); rbuf = nb; }
            System.arraycopy(more, 0, rbuf, rlen, more.length); rlen += more.length;
        }
    }
    /**
     * Returns a fresh copy and advances rpos, so callers may keep the array.
     */
    byte[] readBytes(int n) throws Exception { need(n); byte[] o = new byte[n]; System.arraycopy(rbuf, rpos, o, 0, n); rpos += n; return o; }
    /**
     * Reads one byte without advancing rpos, so the following readU8 sees the same byte.
     */
    private int peekU8() throws Exception { need(1); return rbuf[rpos] & 0xff; }
    int readU8() throws Exception { return readBytes(1)[0] & 0xff; }
    private int readU16() throws Exception { byte[] b = readBytes(2); return ((b[0]&0xff) << 8) | (b[1]&0xff); }
    private int readU32() throws Exception { byte[] b = readBytes(4); return ((b[0]&0xff)<<24)|((b[1]&0xff)<<16)|((b[2]&0xff)<<8)|(b[3]&0xff); }
    /**
     * The unsigned read already returns an int, so values at or above 0x80000000 come out
     * negative. That is how pseudo-encodings such as -32 read back.
     */
    private int readS32() throws Exception { return readU32(); }   // 编码 signed
}
