package com.obnodex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    static CloudWebView open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        return (CloudWebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test public void loadsPortalUrl() {
        CloudWebView w = open("https://portal.test/home");
        assertEquals("https://portal.test/home", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getDomStorageEnabled());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" ObnoDexApp/1.0"));
    }

    @Test public void registerAndKeyPagesOpenInBrowser() {
        CloudWebView w = open("https://portal.test/home");
        WebViewClient c = shadowOf(w).getWebViewClient();
        for (String u : new String[]{"https://portal.test/register", "http://portal.test/key/abc"}) {
            assertTrue(c.shouldOverrideUrlLoading(w, u));
            Intent i = started();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
            assertEquals("已在浏览器打开", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(c.shouldOverrideUrlLoading(w, "https://portal.test/home"));
        assertFalse(c.shouldOverrideUrlLoading(w, "https://portal.test/keys"));
        assertNull(started());
    }

    @Test public void vncLinksAndBridgeStartVncActivity() throws Exception {
        CloudWebView w = open("https://portal.test:8443/home");
        WebViewClient c = shadowOf(w).getWebViewClient();
        assertTrue(c.shouldOverrideUrlLoading(w, "obnodex://vnc?ws=/x/"));
        Intent i = started();
        assertEquals(VncActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("wss://portal.test:8443/x/", i.getStringExtra("wsurl"));
        assertTrue(c.shouldOverrideUrlLoading(w, "obnodex://vnc"));
        assertEquals("wss://portal.test:8443/ws/", started().getStringExtra("wsurl"));

        w.loadUrl("http://portal.test:8080/home");
        Object bridge = shadowOf(w).getJavascriptInterface("CPNative");
        Method open = bridge.getClass().getMethod("openVnc", String.class);
        open.invoke(bridge, "/y/");
        assertEquals("ws://portal.test:8080/y/", started().getStringExtra("wsurl"));
        open.invoke(bridge, "@other.test/y/");                         // a path that names another host
        w.loadUrl("https://other.test/");                               // a foreign page
        open.invoke(bridge, "/y/");
        assertTrue(c.shouldOverrideUrlLoading(w, "obnodex://vnc"));
        assertNull(started());
    }

    @Test public void httpLoadErrorReloadsAfterThreeSeconds() {
        CloudWebView w = open("http://portal.test/home");
        ShadowWebView sw = shadowOf(w);
        sw.getWebViewClient().onReceivedError(w, -2, "down", "file:///x");
        sw.getWebViewClient().onReceivedError(w, -2, "down", "http://portal.test/home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, sw.getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, sw.getReloadInvocations());
    }

    @Test public void homePageGetsTimeoutGuard() {
        CloudWebView w = open("http://portal.test/login");
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://portal.test/login");
        assertNull(shadowOf(w).getLastEvaluatedJavascript());
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://portal.test/home");
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("window.__cpHomeGuard"));
    }

    static MotionEvent wheel(float v, float h) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = 40;
        pc.y = 30;
        pc.setAxisValue(MotionEvent.AXIS_VSCROLL, v);
        pc.setAxisValue(MotionEvent.AXIS_HSCROLL, h);
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    @Test public void wheelStepsGoToPage() {
        CloudWebView w = open("http://portal.test/home");
        assertTrue(w.dispatchGenericMotionEvent(wheel(0.6f, 0)));
        assertNull(shadowOf(w).getLastEvaluatedJavascript());
        assertTrue(w.dispatchGenericMotionEvent(wheel(0.6f, -2f)));
        assertEquals("window.__cpWheel&&window.__cpWheel(200,-100,40.0,30.0)", shadowOf(w).getLastEvaluatedJavascript());
    }
}
