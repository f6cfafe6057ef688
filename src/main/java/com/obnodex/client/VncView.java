/*
 * Shows a remote framebuffer bitmap from an RfbClient, scaled to fit and centred in the view, and
 * turns touch, mouse, hardware-key and soft-keyboard input into pointer and key messages for that
 * client. Nothing is drawn or sent until attach supplies the client; before that, input handlers
 * hand events back to the default handling. Each draw recomputes the fitted rectangle and offsets,
 * and pointer mapping reads those same values, so touches line up with the last frame shown. A
 * shared button mask carries held buttons across touch and mouse events. The shift flag and a
 * per-key record keep each key press and its release consistent.
 */
package com.obnodex.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class VncView extends View {
    /**
     * Bitmap filtering smooths the framebuffer when it is scaled up or down to the view size.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private RfbClient client;
    private int fbW, fbH;
    /**
     * Per-axis view/image ratios and the letterbox offsets, written by layout on each draw and
     * read by toRemote.
     */
    private float sx, sy, offX, offY;
    /**
     * RFB button bits currently held (1 left, 2 middle, 4 right), shared by the touch and mouse
     * paths so a drag keeps its button down.
     */
    private int mask = 0;
    /**
     * Bound to the main looper so redraws requested from other threads run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public VncView(Context c) {
        super(c);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(0xFF000000);
    }

    /**
     * Focus is requested here so hardware keys and the soft keyboard reach this view once a
     * session exists.
     */
    public void attach(RfbClient c) {
        client = c;
        setFocusableInTouchMode(true);
        requestFocus();
        invalidate();
    }

    /**
     * Safe to call off the UI thread because invalidate is posted; fbW and fbH bound and scale the
     * pointer mapping.
     */
    public void setFrameSize(int w, int h) {
        fbW = w;
        fbH = h;
        ui.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    public void postInvalidateSafe() {
        ui.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (client == null) {
            return;
        }
        Bitmap b = client.getBitmap();
        if (b == null) {
            return;
        }
        // Layout runs on every draw, so a view resize or a change in bitmap size is picked up on
        // the next frame.
        layout(b.getWidth(), b.getHeight());
        canvas.drawBitmap(b, src, dst, paint);
    }

    private void layout(int imgW, int imgH) {
        float vw = getWidth(), vh = getHeight();
        // Before the view is measured, the rectangles keep their previous values (empty at first),
        // so the draw shows nothing rather than dividing by zero.
        if (vw <= 0 || vh <= 0) {
            return;
        }
        sx = vw / imgW;
        sy = vh / imgH;
        // The smaller ratio keeps the aspect ratio; e.g. a 1080x1920 view and a 1280x720 image
        // give s=0.84375, dw=1080, dh=607.5, offX=0, offY=656.25.
        float s = Math.min(sx, sy);
        float dw = imgW * s, dh = imgH * s;
        offX = (vw - dw) / 2;
        offY = (vh - dh) / 2;
        src.set(0, 0, imgW, imgH);
        dst.set(offX, offY, offX + dw, offY + dh);
    }

    private float scale() {
        // Drawn pixels per framebuffer pixel; Math.max(1, fbW) avoids dividing by zero before
        // setFrameSize has run.
        return dst.width() / Math.max(1, fbW);
    }

    private int[] toRemote(float vx, float vy) {
        float s = scale();
        // The scale is zero while nothing has been drawn; 1 is used instead so the division stays
        // finite.
        if (s <= 0) {
            s = 1;
        }
        // With the example layout and fbW=1280, a touch at (540, 960) gives s=0.84375, rx=640,
        // ry=(960-656.25)/0.84375=360.
        int rx = (int) ((vx - offX) / s);
        int ry = (int) ((vy - offY) / s);
        // Clamping maps touches in the black bars to the nearest edge pixel instead of off-screen
        // coordinates.
        return new int[]{
            Math.max(0, Math.min(fbW - 1, rx)),
            Math.max(0, Math.min(fbH - 1, ry))
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (client == null) {
            return false;
        }
        int[] p = toRemote(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            // A finger acts as the left button: pressed on down, held through moves, released on
            // up or cancel.
            case MotionEvent.ACTION_DOWN:
                mask |= 1;
                client.sendPointer(p[0], p[1], mask);
                break;
            case MotionEvent.ACTION_MOVE:
                client.sendPointer(p[0], p[1], mask);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mask &= ~1;
                client.sendPointer(p[0], p[1], mask);
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        if (client == null) {
            return false;
        }
        int[] p = toRemote(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_SCROLL: {
                float vs = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float hs = e.getAxisValue(MotionEvent.AXIS_HSCROLL);
                // The pointer position is sent first so the wheel clicks land where the cursor is.
                client.sendPointer(p[0], p[1], mask);
                // Axis magnitude becomes a click count: vs=2.7 gives 3, vs=0.1 gives 1, and vs=10
                // is capped to 6 below.
                int steps = Math.round(Math.abs(vs) > 0.2f ? Math.abs(vs) : 1);
                if (steps < 1) {
                    steps = 1;
                }
                if (steps > 6) {
                    steps = 6;
                }
                for (int i = 0; i < steps; i++) {
                    // When vs is exactly 0 the loop sends nothing, though steps is still 1 for the
                    // horizontal branch.
                    if (vs > 0) {
                        client.sendWheel(true);
                    } else if (vs < 0) {
                        client.sendWheel(false);
                    }
                }
                // Horizontal clicks reuse the vertical-derived count, so a pure horizontal scroll
                // (vs=0) sends one click per event.
                if (Math.abs(hs) > 0.2f) {
                    for (int i = 0; i < steps; i++) {
                        client.sendHWheel(hs > 0);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_HOVER_MOVE:
                client.sendPointer(p[0], p[1], mask);
                return true;
            case MotionEvent.ACTION_BUTTON_PRESS: {
                int b = mbtn(e.getActionButton());
                // Buttons that mbtn does not map fall through to the default handling.
                if (b != 0) {
                    mask |= b;
                    client.sendPointer(p[0], p[1], mask);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_BUTTON_RELEASE: {
                int b = mbtn(e.getActionButton());
                if (b != 0) {
                    mask &= ~b;
                    client.sendPointer(p[0], p[1], mask);
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.onGenericMotionEvent(e);
    }

    // Maps an Android mouse button to the RFB pointer button-mask bit.
    private int mbtn(int b) {
        if (b == MotionEvent.BUTTON_PRIMARY) {
            return 1;
        }
        if (b == MotionEvent.BUTTON_TERTIARY) {
            return 2;
        }
        if (b == MotionEvent.BUTTON_SECONDARY) {
            return 4;
        }
        return 0;
    }

    /**
     * Shift is read by keysym to pick shifted characters; all three flags follow the left and
     * right key codes.
     */
    private boolean shift, ctrl, alt;
    // Keysym sent for each key that is down, so that its release sends the same one.
    private final SparseIntArray downKeys = new SparseIntArray();

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        if (client == null) {
            return super.onKeyDown(code, e);
        }
        // The modifier flag is set before the keysym lookup, so the shift key itself still maps to
        // its own left or right keysym.
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                shift = true;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                ctrl = true;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                alt = true;
                break;
            default:
                break;
        }
        int ks = keysym(code, e);
        if (ks != 0) {
            downKeys.put(code, ks);
            client.sendKey(true, ks);
            return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override
    public boolean onKeyUp(int code, KeyEvent e) {
        if (client == null) {
            return super.onKeyUp(code, e);
        }
        // The recorded keysym wins, e.g. shift+A then shift released then A released still sends
        // 'A' up; keysym is the fallback for keys pressed before attach or never recorded.
        int ks = downKeys.get(code, keysym(code, e));
        downKeys.delete(code);
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                shift = false;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                ctrl = false;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                alt = false;
                break;
            default:
                break;
        }
        if (ks != 0) {
            client.sendKey(false, ks);
            return true;
        }
        return super.onKeyUp(code, e);
    }

    // Translates an Android key code into an X11 keysym, or 0 if unmapped.
    private int keysym(int code, KeyEvent e) {
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) {
            char c = (char) ('a' + (code - KeyEvent.KEYCODE_A));
            // Letter codes are consecutive, so the offset from KEYCODE_A gives the letter,
            // uppercased while shift is held.
            return shift ? Character.toUpperCase(c) : c;
        }
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            char c = (char) ('0' + (code - KeyEvent.KEYCODE_0));
            if (shift) {
                // Shifted digits index the US symbol row, e.g. shift+2 gives index 2, '@'.
                return ")!@#$%^&*(".charAt(code - KeyEvent.KEYCODE_0);
            }
            return c;
        }
        switch (code) {
            case KeyEvent.KEYCODE_ENTER:
                return KeyPadView.K_RETURN;
            case KeyEvent.KEYCODE_DEL:
                return KeyPadView.K_BS;
            case KeyEvent.KEYCODE_TAB:
                return KeyPadView.K_TAB;
            case KeyEvent.KEYCODE_ESCAPE:
                return KeyPadView.K_ESC;
            case KeyEvent.KEYCODE_SPACE:
                return ' ';
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return KeyPadView.K_LEFT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return KeyPadView.K_UP;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return KeyPadView.K_RIGHT;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return KeyPadView.K_DOWN;
            case KeyEvent.KEYCODE_PAGE_UP:
                return KeyPadView.K_PGUP;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return KeyPadView.K_PGDN;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return KeyPadView.K_HOME;
            case KeyEvent.KEYCODE_MOVE_END:
                return KeyPadView.K_END;
            case KeyEvent.KEYCODE_INSERT:
                return KeyPadView.K_INS;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return KeyPadView.K_DEL;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return KeyPadView.K_SHIFT;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return KeyPadView.K_RSHIFT;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                return KeyPadView.K_CTRL;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return KeyPadView.K_RCTRL;
            case KeyEvent.KEYCODE_ALT_LEFT:
                return KeyPadView.K_ALT;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return KeyPadView.K_RALT;
            case KeyEvent.KEYCODE_COMMA:
                return shift ? '<' : ',';
            case KeyEvent.KEYCODE_PERIOD:
                return shift ? '>' : '.';
            case KeyEvent.KEYCODE_SLASH:
                return shift ? '?' : '/';
            case KeyEvent.KEYCODE_SEMICOLON:
                return shift ? ':' : ';';
            case KeyEvent.KEYCODE_APOSTROPHE:
                return shift ? '"' : '\'';
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return shift ? '{' : '[';
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return shift ? '}' : ']';
            case KeyEvent.KEYCODE_BACKSLASH:
                return shift ? '|' : '\\';
            case KeyEvent.KEYCODE_GRAVE:
                return shift ? '~' : '`';
            case KeyEvent.KEYCODE_MINUS:
                return shift ? '_' : '-';
            case KeyEvent.KEYCODE_EQUALS:
                return shift ? '+' : '=';
            default:
                break;
        }
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) {
            // F-key codes are consecutive, so F5 yields K_F1 + 4.
            return KeyPadView.K_F1 + (code - KeyEvent.KEYCODE_F1);
        }
        return 0;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Multi-line text input makes the soft keyboard commit Enter as a newline, which
        // commitText turns into a Return key.
        outAttrs.inputType = android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // A non-editor connection keeps no text buffer; every commit is forwarded as key presses
        // at once.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (client == null || text == null) {
                    // Text is consumed even with no client, so the keyboard does not retry it.
                    return true;
                }
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '\n') {
                        client.sendKey(true, KeyPadView.K_RETURN);
                        client.sendKey(false, KeyPadView.K_RETURN);
                    } else {
                        // Each character is sent as its own code, press then release.
                        client.sendKey(true, c);
                        client.sendKey(false, c);
                    }
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int before, int after) {
                // One backspace is sent per call, whatever the before and after counts are.
                if (client != null) {
                    client.sendKey(true, KeyPadView.K_BS);
                    client.sendKey(false, KeyPadView.K_BS);
                }
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Routing through onKeyDown and onKeyUp lets soft-keyboard key events share the
                // shift flag and the downKeys record.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return onKeyDown(event.getKeyCode(), event);
                }
                return onKeyUp(event.getKeyCode(), event);
            }
        };
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void showSystemKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Focus is taken first so the keyboard attaches to this view's input connection.
        requestFocus();
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSystemKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
