/*
 * Hosts the portal page named by the "url" intent extra in a WebView and links that page to the
 * native VNC screen. A script bridge and a custom scheme each lead to startNative, which turns a
 * path on the portal's own host into a ws or wss address for VncActivity. Registration and key
 * pages are sent to an external browser instead. Failed http loads are retried, and home pages get
 * an injected script that watches the status text.
 */
package com.obnodex.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewActivity extends Activity {
    private WebView web;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The screen stays on for as long as this activity is showing.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The window resizes when the keyboard opens, so page inputs stay visible.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        web = new CloudWebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // A fixed token is appended to the default user agent instead of replacing it.
        s.setUserAgentString(s.getUserAgentString() + " ObnoDexApp/1.0");
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(false);
        // Every load goes to the network, never to a cached copy.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openVnc(final String path) {
                // Script bridge methods run on a WebView background thread; startNative reads
                // web.getUrl(), which needs the UI thread, hence the hop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startNative(path);
                    }
                });
            }
        }, "CPNative");
        // Both overloads go through intercept; returning true stops the WebView from loading the
        // URL itself.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return intercept(v, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return intercept(v, r.getUrl() == null ? null : r.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int code, String desc, String failed) {
                // Only failed http and https loads are retried, every 3 seconds for as long as
                // reloads keep failing.
                if (failed != null && failed.startsWith("http")) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The null check covers a reload that fires after onDestroy has
                            // cleared web.
                            if (web != null) {
                                web.reload();
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url != null && url.contains("/home")) {
                    // The script checks a window flag, so repeated page-finished events do not
                    // stack extra timers.
                    installHomeTimeoutGuard();
                }
            }
        });
        String u = getIntent().getStringExtra("url");
        // With no url the view stays blank, and startNative refuses because there is no portal
        // host to compare.
        if (u != null) {
            web.loadUrl(u);
        }
        setContentView(web);
    }

    // Injects a script that marks the home page as failed if its status stays unchanged for 15 seconds.
    private void installHomeTimeoutGuard() {
        if (web == null) {
            return;
        }
        // Polls once a second for element 'st' and stops as soon as its text changes; n grows even
        // while the element is missing, so the 15th tick rewrites the status, colours it red and
        // replaces the text of any p.tip paragraph.
        String js = "(function(){if(window.__cpHomeGuard){return;}window.__cpHomeGuard=1;var n=0;var t=setInterval(function(){n++;"
                + "var s=document.getElementById('st');if(!s){return;}"
                + "if(s.textContent!=='\u8bfb\u53d6\u4e2d'){clearInterval(t);return;}"
                + "if(n>=15){clearInterval(t);s.textContent='\u52a0\u8f7d\u5931\u8d25';s.style.color='#f87171';"
                + "var p=document.querySelector('p.tip');if(p){p.textContent='\u670d\u52a1\u7aef 15 \u79d2\u6ca1\u6709\u54cd\u5e94\uff0c\u8bf7\u70b9\u201c\u9000\u51fa\u767b\u5f55\u201d\u91cd\u65b0\u8fdb\u5165\uff1b\u82e5\u53cd\u590d\u51fa\u73b0\uff0c\u8bf4\u660e\u6bcd\u673a\u670d\u52a1\u5361\u4f4f\u3002';}}"
                + "},1000);})()";
        web.evaluateJavascript(js, null);
    }

    // Opens registration and key pages in the external browser.
    private boolean sendToBrowser(String u) {
        if (u == null) {
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(u);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        // Exact paths only: /key/abc opens in the browser, /keys stays in the WebView.
        boolean ok = path.equals("/register") || path.equals("/key") || path.startsWith("/key/");
        if (!ok) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(this, "已在浏览器打开", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            // When no app can open the link, false lets the WebView load it itself.
            return false;
        }
    }

    private boolean intercept(WebView wv, String u) {
        // Browser links are checked first, so a registration or key URL never reaches the VNC
        // branch.
        if (sendToBrowser(u)) {
            return true;
        }
        if (u != null && u.startsWith("obnodex://vnc")) {
            String path = "";
            try {
                path = Uri.parse(u).getQueryParameter("ws");
            } catch (Exception e) {
                path = "";
            }
            startNative(path == null || path.length() == 0 ? "/ws/" : path);
            return true;
        }
        return false;
    }

    private void startNative(String path) {
        // An empty current URL parses to a null host and is refused below.
        String baseUrl = web.getUrl() == null ? "" : web.getUrl();
        Uri base = Uri.parse(baseUrl);
        // Only a page on the portal's own host starts a session, and only with a path on that host.
        String portal = getIntent().getStringExtra("url");
        if (portal == null || base.getHost() == null || !base.getHost().equals(Uri.parse(portal).getHost())
                || path == null || !path.startsWith("/")) {
            return;
        }
        // The socket scheme follows the page, and the authority keeps any port: an https page on
        // host:8443 with path /ws/ gives wss, authority host:8443, path /ws/.
        String scheme = "https".equals(base.getScheme()) ? "wss" : "ws";
        String wsUrl = scheme + "://" + base.getAuthority() + path;
        Intent i = new Intent(this, VncActivity.class);
        i.putExtra("wsurl", wsUrl);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Nulling web makes pending delayed reloads skip the destroyed view.
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
