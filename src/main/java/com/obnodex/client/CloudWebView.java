/*
 * Routes mouse-wheel motion to the page's window.__cpWheel function instead of native WebView
 * scrolling. It sums fractional axis values and sends each whole unit as a 100-pixel step with the
 * sign flipped, together with the pointer position in CSS pixels.
 */
package com.obnodex.client;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView 鼠标滚轮：在 dispatch 入口处拦截滚轮事件，
 * 换算后交给页面的 window.__cpWheel 处理。
 */
class CloudWebView extends WebView {

    // 滚动累积器：累积到 1 才触发一次滚动
    private float accY = 0f;
    private float accX = 0f;

    CloudWebView(Context context) {
        super(context);
    }

    /**
     * The wheel is checked at both entry points. Returning true keeps the superclass from
     * scrolling as well.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (handleWheel(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (handleWheel(event)) return true;
        return super.onGenericMotionEvent(event);
    }

    private boolean handleWheel(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_SCROLL
                && action != MotionEvent.ACTION_HOVER_MOVE) return false;
        float vy = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        float vx = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        if (vy == 0f && vx == 0f) return false;

        accY += vy;
        accX += vx;
        // 1 格 ≈ 100px；累积到 ±1 就触发
        int dy = 0, dx = 0;
        // Example: two events of 0.6 make accY 1.2, which gives dy -100 and keeps 0.2.
        while (accY >= 1f)  { dy -= 100; accY -= 1f; }
        while (accY <= -1f) { dy += 100; accY += 1f; }
        while (accX >= 1f)  { dx -= 100; accX -= 1f; }
        while (accX <= -1f) { dx += 100; accX += 1f; }
        // A partial total still consumes the event.
        if (dx == 0 && dy == 0) return true;

        // device px → CSS px
        float scale = getScale();
        if (scale <= 0f) scale = 1f;
        // Adding the scroll offset and dividing by the zoom maps the pointer into page
        // coordinates.
        float cssX = (event.getX() + getScrollX()) / scale;
        float cssY = (event.getY() + getScrollY()) / scale;

        String js = "window.__cpWheel&&window.__cpWheel("
                + dx + "," + dy + "," + cssX + "," + cssY + ")";
        evaluateJavascript(js, null);
        return true;
    }
}
