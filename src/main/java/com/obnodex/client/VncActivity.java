/*
 * Hosts a remote desktop session full screen: the frame view, a status line, a hidden keypad panel
 * and a button that toggles the panel. The WebSocket URL comes from the launching intent, and the
 * connection and RFB client are built on a background thread. The activity is the client's
 * listener, and it moves text and frame-size updates onto the main thread through a Handler.
 * onDestroy stops the client and closes the socket.
 */
package com.obnodex.client;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VncActivity extends Activity implements RfbClient.Listener {

    private VncView view;
    private KeyPadView keypad;
    private TextView tip;
    private RfbClient client;
    private MiniWebSocket ws;
    /**
     * Handler on the main looper; text and frame-size changes coming from the connection thread or
     * listener callbacks are posted through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 传输中保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new VncView(this);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tip = new TextView(this);
        tip.setTextColor(0xFF9FE4FF);
        tip.setTextSize(13);
        tip.setPadding(24, 24, 24, 24);
        tip.setText("正在连接云电脑…");
        FrameLayout.LayoutParams tipLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.gravity = Gravity.TOP | Gravity.START;
        root.addView(tip, tipLp);

        setContentView(root);

        // 键盘面板（默认隐藏，从右下角按钮唤出）
        keypad = new KeyPadView(this, view);
        keypad.setVisibility(View.GONE);
        FrameLayout.LayoutParams kpLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kpLp.gravity = Gravity.BOTTOM;
        root.addView(keypad, kpLp);

        // 键盘唤出按钮（浮在右下角）
        TextView kbBtn = new TextView(this);
        kbBtn.setText("键盘");
        kbBtn.setTextColor(0xFF0B1330);
        kbBtn.setTextSize(13);
        kbBtn.setGravity(Gravity.CENTER);
        kbBtn.setPadding(28, 14, 28, 14);
        kbBtn.setBackgroundColor(0xCC9FE4FF);
        FrameLayout.LayoutParams kbLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kbLp.gravity = Gravity.BOTTOM | Gravity.END;
        kbLp.setMargins(0, 0, 32, 32);
        root.addView(kbBtn, kbLp);
        kbBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The same button both shows and hides the panel, based on the panel's current
                // visibility.
                if (keypad.isPanelVisible()) keypad.hide(); else keypad.show();
            }
        });

        // 沉浸式
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The WebSocket address arrives as the intent extra wsurl. Without it, no connection is
        // attempted and the missing-address message stays on screen.
        String url = getIntent().getStringExtra("wsurl");
        if (url == null || url.length() == 0) {
            tip.setText("缺少连接地址");
            return;
        }
        connect(url);
    }

    private void connect(final String url) {
        // Network work runs on a new thread: it connects with a 15000 timeout argument and builds
        // the RfbClient with this activity as listener. It then posts the attachment of the client
        // to the view and keypad to the UI thread, and calls start on this same thread. Any
        // exception from these steps is shown in the tip text.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ws = MiniWebSocket.connect(url, 15000);
                    client = new RfbClient(ws, VncActivity.this);
                    if (isDestroyed()) { ws.close(); return; }   // 连接期间已离开：不再启动
                    ui.post(new Runnable() {
                        @Override public void run() {
                            view.attach(client);
                            keypad.attach(client);
                            tip.setText("已连接，正在取画面…");
                        }
                    });
                    client.start();
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() { tip.setText("连接失败：" + e.getMessage()); }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onInit(final int w, final int h) {
        ui.post(new Runnable() {
            @Override public void run() {
                // The frame size is applied on the UI thread, and the tip is cleared to empty,
                // which onClosed checks for.
                view.setFrameSize(w, h);
                tip.setText("");
            }
        });
    }

    @Override
    public void onRect(int x, int y, int w, int h) {
        // Called for each decoded rectangle. It only requests a redraw through VncView, without
        // going through the handler; the rectangle coordinates are not used here.
        view.postInvalidateSafe();
    }

    @Override public void onCutText(String text) { /* 忽略远端剪贴板 */ }

    @Override
    public void onError(final String msg) {
        ui.post(new Runnable() {
            @Override public void run() { tip.setText("已断开：" + msg); }
        });
    }

    @Override
    public void onClosed() {
        ui.post(new Runnable() {
            @Override public void run() {
                // Only fills an empty tip, so a failure or disconnect message shown earlier stays
                // visible.
                if (tip.getText().length() == 0) tip.setText("连接已关闭");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Either field may still be null if the connection thread has not assigned it yet. The
        // client is stopped before the socket is closed.
        if (client != null) client.stop();
        if (ws != null) ws.close();
        super.onDestroy();
    }
}
