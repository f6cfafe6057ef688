package com.obnodex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.EOFException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VncActivityTest {
    static final int CTRL = 0xFFE3, SHIFT = 0xFFE1, ESC = 0xFF1B;
    ActivityController<VncActivity> ctl;
    FrameLayout root;

    void start(String wsurl) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VncActivity.class);
        if (wsurl != null) i.putExtra("wsurl", wsurl);
        ctl = Robolectric.buildActivity(VncActivity.class, i).setup();
        root = (FrameLayout) ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    String tip() { return ((TextView) root.getChildAt(1)).getText().toString(); }

    VncView view() { return (VncView) root.getChildAt(0); }

    /** Runs the main looper until the status line starts with text (is empty, for ""). */
    void awaitTip(String text) throws Exception {
        for (int i = 0; i < 1000 && !(text.isEmpty() ? tip().isEmpty() : tip().startsWith(text)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tip(), text.isEmpty() ? tip().isEmpty() : tip().startsWith(text));
    }

    WsPeer connected() throws Exception {
        WsPeer p = new WsPeer();
        start(p.url());
        p.accept(null);
        p.rfbInit(1, 64, 40);
        awaitTip("");
        return p;
    }

    /** The n-th shown view with this text, or null. */
    static TextView find(View v, String text, int[] n) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()) && n[0]-- == 0) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text, n);
                if (t != null) return t;
            }
        }
        return null;
    }

    TextView click(String text, int n) {
        TextView t = find(root, text, new int[]{n});
        assertNotNull(text, t);
        assertTrue(t.performClick());
        return t;
    }

    TextView click(String text) { return click(text, 0); }

    static boolean lit(TextView t) {
        return ((GradientDrawable) t.getBackground()).getColor().getDefaultColor() == 0xFF3A6FF7;
    }

    static MotionEvent mouse(int action, int button, float x, float y, float vscroll, float hscroll) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
        pc.setAxisValue(MotionEvent.AXIS_HSCROLL, hscroll);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, button, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        e.setActionButton(button);
        return e;
    }

    @Test public void connectsWithVncAuthAndAsksForUpdates() throws Exception {
        WsPeer p = new WsPeer();
        start(p.url());
        assertEquals("正在连接云电脑…", tip());
        p.accept(null);
        awaitTip("已连接，正在取画面…");
        p.name = "";
        p.rfbInit(2, 64, 40);
        awaitTip("");
        p.send(0, 0, 0, 1, 0, 3, 0, 2, 0, 1, 0, 1, 0, 0, 0, 0, 0x33, 0x22, 0x11, 0);
        p.expect(3, 1, 0, 0, 0, 0, 0, 64, 0, 40);
        p.send(0, 0, 0, 0);
        p.expect(3, 1, 0, 0, 0, 0, 0, 64, 0, 40);
    }

    @Test public void failuresShowOnStatusLine() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        start("ws://127.0.0.1:" + closed.getLocalPort() + "/ws/");
        awaitTip("连接失败：");

        WsPeer p = new WsPeer();
        start(p.url());
        p.accept(null);
        p.frame(0x82, "RFB 003.008\n".getBytes("US-ASCII"));
        p.read();
        p.send(1, 1);
        p.expect(1);
        p.send(0, 0, 0, 1);
        awaitTip("已断开：security failed");

        connected().send(9);
        awaitTip("已断开：unknown server message 9");
    }

    @Test public void pointerEventsFromTouchAndMouse() throws Exception {
        WsPeer p = connected();
        VncView v = view();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        float cx = v.getWidth() / 2f + 1, cy = v.getHeight() / 2f + 1;   // frame centre, scaled to fit
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        p.expect(5, 1, 0, 32, 0, 20);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        p.expect(5, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        p.expect(5, 0, 0, 0, 0, 0);
        v.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 0, cx, cy, 0, 0));
        p.expect(5, 0, 0, 32, 0, 20);
        int[][] buttons = {{MotionEvent.BUTTON_SECONDARY, 4}, {MotionEvent.BUTTON_TERTIARY, 2}};
        for (int[] b : buttons) {
            v.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_PRESS, b[0], cx, cy, 0, 0));
            p.expect(5, b[1], 0, 32, 0, 20);
            v.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_RELEASE, b[0], cx, cy, 0, 0));
            p.expect(5, 0, 0, 32, 0, 20);
        }
        for (int[] w : new int[][]{{1, 8}, {-1, 16}}) {
            v.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 0, cx, cy, w[0], 0));
            byte[] m;
            while ((m = p.read())[1] == 0) assertEquals(5, m[0]);   // the move sent before the press
            assertArrayEquals(WsPeer.bytes(5, w[1], 0, 32, 0, 20), m);
            p.expect(5, 0, 0, 32, 0, 20);
        }
    }

    @Test public void hardwareKeysAndImeText() throws Exception {
        WsPeer p = connected();
        VncView v = view();
        int down = KeyEvent.ACTION_DOWN, up = KeyEvent.ACTION_UP;
        int[][] keys = {{down, KeyEvent.KEYCODE_SHIFT_LEFT, SHIFT}, {down, KeyEvent.KEYCODE_A, 'A'},
                {up, KeyEvent.KEYCODE_SHIFT_LEFT, SHIFT}, {up, KeyEvent.KEYCODE_A, 'A'},
                {down, KeyEvent.KEYCODE_CTRL_LEFT, CTRL}, {down, KeyEvent.KEYCODE_C, 'c'},
                {up, KeyEvent.KEYCODE_CTRL_LEFT, CTRL}, {down, KeyEvent.KEYCODE_F5, 0xFFC2}};
        for (int[] k : keys) {
            v.dispatchKeyEvent(new KeyEvent(k[0], k[1]));
            p.key(k[0] == down ? 1 : 0, k[2]);
        }
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        ic.commitText("a\n", 1);
        ic.deleteSurroundingText(1, 0);
        p.keys('a', 0xFF0D, 0xFF08);
    }

    @Test public void keyboardButtonTogglesPanel() throws Exception {
        start(null);
        assertEquals("缺少连接地址", tip());
        View panel = root.getChildAt(2);
        assertEquals(View.GONE, panel.getVisibility());
        click("键盘");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(find(root, "NumLk", new int[]{0}));
        assertNull(find(root, "Ctrl+C", new int[]{0}));
        click("键盘");
        assertEquals(View.GONE, panel.getVisibility());
        click("键盘");
        click("收起");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test public void phoneTabQuickKeysAndSystemKeyboard() throws Exception {
        WsPeer p = connected();
        click("键盘");
        click("手机键盘");
        for (String k : new String[]{"⌫", "⏎", "空格", "Tab", "Esc", "←", "↑", "↓", "→", "Home", "End"}) click(k);
        p.keys(0xFF08, 0xFF0D, ' ', 0xFF09, ESC, 0xFF51, 0xFF52, 0xFF54, 0xFF53, 0xFF50, 0xFF57);
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        click("弹出系统输入法");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        click("收起输入法");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test public void shortcutTabLatchesModifiers() throws Exception {
        WsPeer p = connected();
        click("键盘");
        click("快捷键");
        TextView ctrl = click("Ctrl");
        assertTrue(lit(ctrl));
        click("Esc");
        p.key(1, CTRL);
        p.keys(ESC);
        p.key(0, CTRL);
        assertFalse(lit(ctrl));
        click("Ctrl+C");
        p.key(1, CTRL);
        p.keys('c');
        p.key(0, CTRL);
        assertFalse(lit(ctrl));
    }

    @Test public void pcTabKeysAndSidedModifiers() throws Exception {
        WsPeer p = connected();
        click("键盘");
        click("q");
        p.keys('q');
        TextView rightCtrl = click("Ctrl", 1);
        click("Shift");
        assertTrue(lit(rightCtrl));
        assertFalse(lit(find(root, "Ctrl", new int[]{0})));
        click("1");
        p.key(1, 0xFFE4);
        p.key(1, SHIFT);
        p.keys('1');
        p.key(0, SHIFT);
        p.key(0, 0xFFE4);
        assertFalse(lit(rightCtrl));
    }

    @Test public void sessionEnds() throws Exception {
        WsPeer p = connected();
        ctl.pause().stop().destroy();
        p.read();
        assertEquals(8, p.op);
        try { p.read(); fail(); } catch (EOFException expected) { }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", tip());

        connected().s.close();
        awaitTip("已断开：connection closed");
    }
}
