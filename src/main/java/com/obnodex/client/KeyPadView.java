/*
 * Builds a three-tab key panel that sends RFB key events through an attached RfbClient. The phone
 * tab has a few control keys and buttons that show or hide the system keyboard on the VncView. The
 * shortcut tab holds preset combinations, and the third tab is a full PC keyboard. All panels are
 * created once in the constructor and switched by visibility. Modifier buttons in the shortcut and
 * PC tabs share one armed set, which the next tap presses around its key and then clears. Keys are
 * dropped until attach supplies a client.
 */
package com.obnodex.client;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 输入浮层：
 *   - 顶部三个 tab：手机键盘 / 快捷键 / 电脑键盘
 *   - 手机键盘：引导浮层把打字交给系统输入法（+ 少量常用控制键）
 *   - 快捷键：修饰键自锁，点修饰键亮起，随后按的任意键就是组合键
 *   - 电脑键盘：完整 VNC keysym
 */
public class KeyPadView extends LinearLayout {

    // RFB keysym
    static final int K_BS = 0xFF08, K_TAB = 0xFF09, K_RETURN = 0xFF0D, K_ESC = 0xFF1B;
    static final int K_HOME = 0xFF50, K_LEFT = 0xFF51, K_UP = 0xFF52, K_RIGHT = 0xFF53, K_DOWN = 0xFF54;
    static final int K_PGUP = 0xFF55, K_PGDN = 0xFF56, K_END = 0xFF57, K_INS = 0xFF63, K_DEL = 0xFFFF;
    /**
     * K_F1 starts a contiguous function-key range: F(n) is K_F1 + n - 1, which the function row
     * and the F5, F2 and F4 presets rely on.
     */
    static final int K_PRINT = 0xFF61, K_NUMLOCK = 0xFF7F, K_CAPS = 0xFFE5, K_F1 = 0xFFBE;
    /**
     * Left and right Shift, Ctrl and Alt have separate keysyms, so the PC tab's left and right
     * modifier buttons light and send independently.
     */
    static final int K_SHIFT = 0xFFE1, K_RSHIFT = 0xFFE2, K_CTRL = 0xFFE3, K_RCTRL = 0xFFE4;
    static final int K_ALT = 0xFFE9, K_RALT = 0xFFEA, K_SUPER = 0xFFEB;

    private final Context ctx;
    private VncView vnc;
    private final LinearLayout content;
    /**
     * Indexed 0 phone, 1 shortcut, 2 PC, matching the idx passed to showTab.
     */
    private final TextView[] tabs = new TextView[3];
    /**
     * Null until attach is called; while it is null, tap and sendCombo return without sending
     * anything.
     */
    private RfbClient client;

    private final LinearLayout phonePanel, shortcutPanel, pcPanel;
    /**
     * Keysyms of the lit modifiers. A LinkedHashSet keeps the order they were lit in and cannot
     * hold a keysym twice, so tap presses them in that order and releases them in reverse.
     */
    private final LinkedHashSet<Integer> armed = new LinkedHashSet<>();
    /**
     * Every modifier button from both tabs, each tagged with its keysym so refreshMods can recolor
     * them all. The shortcut Ctrl and the PC left Ctrl both use K_CTRL, so lighting one lights the
     * other.
     */
    private final List<TextView> modViews = new ArrayList<>();

    /**
     * Colors are ARGB; the background alpha of 0xF0 leaves it slightly see-through.
     */
    private static final int C_BG = 0xF012151E;
    private static final int C_KEY = 0xFF2B3140;
    private static final int C_KEY_MOD = 0xFF3A4256;
    private static final int C_KEY_ON = 0xFF3A6FF7;
    private static final int C_TXT = 0xFFE8F0FF;

    /**
     * Builds the tab bar with a collapse button, then the scrolling content area that holds all
     * three panels stacked.
     */
    public KeyPadView(Context context, VncView vnc) {
        super(context);
        this.ctx = context;
        this.vnc = vnc;
        setOrientation(VERTICAL);
        setBackgroundColor(C_BG);
        setPadding(dp(6), dp(4), dp(6), dp(6));

        LinearLayout tabBar = new LinearLayout(ctx);
        tabBar.setOrientation(HORIZONTAL);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final String[] labels = {"手机键盘", "快捷键", "电脑键盘"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView t = new TextView(ctx);
            t.setText(labels[i]);
            t.setTextSize(13);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(10), dp(8), dp(10), dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(2), 0, dp(2), dp(2));
            t.setLayoutParams(lp);
            t.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { showTab(idx); }
            });
            tabBar.addView(t);
            tabs[i] = t;
        }
        TextView close = new TextView(ctx);
        close.setText("收起");
        close.setTextSize(13);
        close.setTextColor(0xFF9FE4FF);
        close.setGravity(Gravity.CENTER);
        close.setPadding(dp(10), dp(8), dp(10), dp(8));
        close.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { hide(); }
        });
        tabBar.addView(close);

        content = new LinearLayout(ctx);
        content.setOrientation(VERTICAL);
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The key area is a fixed 330dp tall and scrolls vertically when a tab's rows are taller
        // than that.
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, dp(330)));

        // All three panels must exist before showTab runs, because showTab sets the visibility of
        // each one.
        phonePanel = buildPhonePanel();
        shortcutPanel = buildShortcutPanel();
        pcPanel = buildPcPanel();
        content.addView(phonePanel);
        content.addView(shortcutPanel);
        content.addView(pcPanel);

        showTab(2); // 默认电脑键盘
    }

    public void attach(RfbClient c) { this.client = c; }

    /**
     * Highlights the chosen tab and shows only its panel. An idx outside 0..2 would highlight no
     * tab and hide every panel.
     */
    private void showTab(int idx) {
        for (int i = 0; i < 3; i++) {
            tabs[i].setTextColor(i == idx ? 0xFFFFFFFF : 0xFF9AA6BF);
            tabs[i].setBackground(round(i == idx ? C_KEY_ON : C_KEY));
        }
        phonePanel.setVisibility(idx == 0 ? VISIBLE : GONE);
        shortcutPanel.setVisibility(idx == 1 ? VISIBLE : GONE);
        pcPanel.setVisibility(idx == 2 ? VISIBLE : GONE);
    }

    public void show() {
        // Both opening and closing dismiss the system keyboard through the VncView.
        setVisibility(VISIBLE);
        hideIme();
    }

    public void hide() {
        hideIme();
        setVisibility(GONE);
    }

    public boolean isPanelVisible() { return getVisibility() == VISIBLE; }

    // ---------------- 手机键盘 tab：引导浮层，把打字交给系统输入法 ----------------
    private LinearLayout buildPhonePanel() {
        LinearLayout p = new LinearLayout(ctx);
        p.setOrientation(VERTICAL);

        p.addView(hint("打出的英文/数字/符号会直接发到电脑；中文请用电脑端输入法打。"));

        LinearLayout row1 = row();
        row1.addView(quickKey("⌫", K_BS, 1.4f));
        row1.addView(quickKey("⏎", K_RETURN, 1.4f));
        // 0x20 is the keysym for space, the same value as its ASCII code.
        row1.addView(quickKey("空格", 0x20, 2.6f));
        row1.addView(quickKey("Tab", K_TAB, 1.4f));
        row1.addView(quickKey("Esc", K_ESC, 1.4f));
        p.addView(row1);

        LinearLayout row2 = row();
        row2.addView(quickKey("←", K_LEFT, 1));
        row2.addView(quickKey("↑", K_UP, 1));
        row2.addView(quickKey("↓", K_DOWN, 1));
        row2.addView(quickKey("→", K_RIGHT, 1));
        row2.addView(quickKey("Home", K_HOME, 1.4f));
        row2.addView(quickKey("End", K_END, 1.4f));
        p.addView(row2);

        LinearLayout row3 = new LinearLayout(ctx);
        row3.setOrientation(HORIZONTAL);
        // These two buttons send no key events; they only ask the VncView to show or hide the
        // system keyboard.
        row3.addView(actionKey("弹出系统输入法", new OnClickListener() {
            @Override public void onClick(View v) { showIme(); }
        }), weight(1));
        row3.addView(actionKey("收起输入法", new OnClickListener() {
            @Override public void onClick(View v) { hideIme(); }
        }), weight(1));
        p.addView(row3);
        return p;
    }

    private void showIme() {
        if (vnc == null) return;
        // Focus moves to the VncView first, since Android's system keyboard delivers text to the
        // focused view.
        vnc.requestFocus();
        vnc.showSystemKeyboard();
    }

    private void hideIme() {
        if (vnc == null) return;
        vnc.hideSystemKeyboard();
    }

    // ---------------- 快捷键 tab：修饰键自锁 + 组合键预设 ----------------
    private LinearLayout buildShortcutPanel() {
        LinearLayout p = new LinearLayout(ctx);
        p.setOrientation(VERTICAL);

        p.addView(hint("点亮 Ctrl / Shift / Alt / Win，再点下面任意键就是组合键（发完自动熄灭）。"));

        LinearLayout mods = row();
        mods.addView(modKey("Ctrl", K_CTRL));
        mods.addView(modKey("Shift", K_SHIFT));
        mods.addView(modKey("Alt", K_ALT));
        mods.addView(modKey("Win", K_SUPER));
        p.addView(mods);

        // 预设组合键：{显示名, 修饰键组, 主键 keysym}（修饰键组为 null 则为单键）
        Object[][] combos = {
            {"Ctrl+C", new int[]{K_CTRL}, (int) 'c'},
            {"Ctrl+V", new int[]{K_CTRL}, (int) 'v'},
            {"Ctrl+X", new int[]{K_CTRL}, (int) 'x'},
            {"Ctrl+Z", new int[]{K_CTRL}, (int) 'z'},
            {"Ctrl+A", new int[]{K_CTRL}, (int) 'a'},
            {"Ctrl+S", new int[]{K_CTRL}, (int) 's'},
            {"Ctrl+F", new int[]{K_CTRL}, (int) 'f'},
            {"Ctrl+W", new int[]{K_CTRL}, (int) 'w'},
            {"Ctrl+T", new int[]{K_CTRL}, (int) 't'},
            {"Alt+Tab", new int[]{K_ALT}, K_TAB},
            {"Alt+F4", new int[]{K_ALT}, K_F1 + 3},
            {"Alt+←", new int[]{K_ALT}, K_LEFT},
            {"Win+D", new int[]{K_SUPER}, (int) 'd'},
            {"Win+E", new int[]{K_SUPER}, (int) 'e'},
            {"Win+R", new int[]{K_SUPER}, (int) 'r'},
            {"Win+L", new int[]{K_SUPER}, (int) 'l'},
            {"Win+↑", new int[]{K_SUPER}, K_UP},
            {"Win+↓", new int[]{K_SUPER}, K_DOWN},
            {"Ctrl+Shift+Esc", new int[]{K_CTRL, K_SHIFT}, K_ESC},
            {"Shift+Tab", new int[]{K_SHIFT}, K_TAB},
            {"Ctrl+→", new int[]{K_CTRL}, K_RIGHT},
            {"Ctrl+←", new int[]{K_CTRL}, K_LEFT},
            {"F5 刷新", null, K_F1 + 4},
            {"F2 重命名", null, K_F1 + 1},
            {"Del", null, K_DEL},
            {"Esc", null, K_ESC},
        };
        // Presets are laid out three per row, with a new row started at every index divisible by
        // 3. The 26 entries fill eight rows plus a ninth with two wider buttons. cur is always set
        // on the first pass, when i is 0.
        LinearLayout cur = null;
        for (int i = 0; i < combos.length; i++) {
            if (i % 3 == 0) {
                cur = new LinearLayout(ctx);
                cur.setOrientation(HORIZONTAL);
                p.addView(cur);
            }
            // Copied into finals so each listener keeps its own preset.
            final int[] mod = (int[]) combos[i][1];
            final int key = (int) combos[i][2];
            LinearLayout.LayoutParams lp = weight(1);
            cur.addView(comboKey((String) combos[i][0], new OnClickListener() {
                @Override public void onClick(View v) {
                    // Single keys go through tap, so they pick up any lit modifiers and then clear
                    // them. Presets with modifiers use sendCombo, which sends only their own
                    // modifiers and leaves armed unchanged.
                    if (mod == null) tap(key);
                    else sendCombo(mod, key);
                }
            }), lp);
        }
        return p;
    }

    // ---------------- 电脑键盘 tab：完整 VNC keysym ----------------
    private LinearLayout buildPcPanel() {
        LinearLayout kb = new LinearLayout(ctx);
        kb.setOrientation(VERTICAL);

        LinearLayout fr = row();
        fr.addView(pcKey("Esc", K_ESC, 1.2f, false));
        for (int i = 1; i <= 12; i++) {
            // Example: i = 5 gives K_F1 + 4, the F5 keysym, the same value as the F5 preset in the
            // shortcut tab.
            fr.addView(pcKey("F" + i, K_F1 + i - 1, 1, false));
        }
        fr.addView(pcKey("Del", K_DEL, 1.2f, false));
        kb.addView(fr);

        LinearLayout r1 = row();
        String[] n1 = {"`", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "="};
        // Printable ASCII keys use their character code as keysym, so '1' sends 0x31. Letters are
        // lowercase, and shifted forms come from a lit Shift.
        for (String s : n1) r1.addView(pcKey(s, s.charAt(0), 1, false));
        r1.addView(pcKey("⌫", K_BS, 2.2f, false));
        kb.addView(r1);

        LinearLayout r2 = row();
        r2.addView(pcKey("Tab", K_TAB, 1.8f, false));
        for (String s : new String[]{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"})
            r2.addView(pcKey(s, s.charAt(0), 1, false));
        r2.addView(pcKey("[", '[', 1, false));
        r2.addView(pcKey("]", ']', 1, false));
        r2.addView(pcKey("\\", '\\', 1.2f, false));
        kb.addView(r2);

        LinearLayout r3 = row();
        r3.addView(pcKey("Caps", K_CAPS, 1.8f, false));
        for (String s : new String[]{"a", "s", "d", "f", "g", "h", "j", "k", "l"})
            r3.addView(pcKey(s, s.charAt(0), 1, false));
        r3.addView(pcKey(";", ';', 1, false));
        r3.addView(pcKey("'", '\'', 1, false));
        r3.addView(pcKey("⏎", K_RETURN, 2, false));
        kb.addView(r3);

        LinearLayout r4 = row();
        // Shift, Ctrl, Alt and Win here are modifier buttons rather than taps: they light up and
        // wait for the next key, as in the shortcut tab.
        r4.addView(modKey("Shift", K_SHIFT, 2.2f));
        for (String s : new String[]{"z", "x", "c", "v", "b", "n", "m"})
            r4.addView(pcKey(s, s.charAt(0), 1, false));
        r4.addView(pcKey(",", ',', 1, false));
        r4.addView(pcKey(".", '.', 1, false));
        r4.addView(pcKey("/", '/', 1, false));
        r4.addView(modKey("Shift", K_RSHIFT, 2.2f));
        kb.addView(r4);

        LinearLayout r5 = row();
        r5.addView(modKey("Ctrl", K_CTRL, 1.5f));
        r5.addView(modKey("Win", K_SUPER, 1.3f));
        r5.addView(modKey("Alt", K_ALT, 1.3f));
        r5.addView(pcKey("空格", 0x20, 4.2f, false));
        r5.addView(modKey("Alt", K_RALT, 1.3f));
        r5.addView(modKey("Ctrl", K_RCTRL, 1.5f));
        r5.addView(pcKey("←", K_LEFT, 1, false));
        r5.addView(pcKey("↑", K_UP, 1, false));
        r5.addView(pcKey("↓", K_DOWN, 1, false));
        r5.addView(pcKey("→", K_RIGHT, 1, false));
        kb.addView(r5);

        LinearLayout r6 = row();
        r6.addView(pcKey("Ins", K_INS, 1, false));
        r6.addView(pcKey("Home", K_HOME, 1, false));
        r6.addView(pcKey("PgUp", K_PGUP, 1, false));
        // Del appears both here and in the function row, and both send K_DEL.
        r6.addView(pcKey("Del", K_DEL, 1, false));
        r6.addView(pcKey("End", K_END, 1, false));
        r6.addView(pcKey("PgDn", K_PGDN, 1, false));
        r6.addView(pcKey("PrtSc", K_PRINT, 1.2f, false));
        r6.addView(pcKey("NumLk", K_NUMLOCK, 1.2f, false));
        kb.addView(r6);

        return kb;
    }

    // ---------------- helpers ----------------
    private LinearLayout row() {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(HORIZONTAL);
        return r;
    }

    /**
     * A zero width with a weight makes each key's width its share of the row's total weight.
     * Example: in the Tab row the weights sum to 15.0, so Tab at 1.8 gets 1.8/15 of the row, about
     * 1.8 times a letter key.
     */
    private LinearLayout.LayoutParams weight(float w) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, w);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        return lp;
    }

    private TextView hint(String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(11);
        t.setTextColor(0xFF9AA6BF);
        t.setPadding(dp(4), dp(4), dp(4), dp(6));
        return t;
    }

    /**
     * Common look for every button; each caller attaches its own click behavior and may adjust
     * colors or padding.
     */
    private TextView base(String text, float weight, int color) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextSize(11);
        b.setTextColor(C_TXT);
        b.setGravity(Gravity.CENTER);
        b.setBackground(round(color));
        b.setPadding(0, dp(8), 0, dp(8));
        b.setLayoutParams(weight(weight));
        return b;
    }

    private TextView pcKey(String text, final int key, float weight, boolean mod) {
        // The click goes through tap, so a PC key also picks up any lit modifiers.
        TextView b = base(text, weight, C_KEY);
        b.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { tap(key); } });
        return b;
    }

    private TextView quickKey(String text, final int key, float weight) {
        TextView b = base(text, weight, C_KEY);
        b.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { tap(key); } });
        return b;
    }

    private TextView comboKey(String text, OnClickListener l) {
        TextView b = base(text, 1, C_KEY);
        b.setOnClickListener(l);
        return b;
    }

    private TextView actionKey(String text, OnClickListener l) {
        TextView b = base(text, 1, C_KEY_MOD);
        b.setTextColor(0xFF9FE4FF);
        b.setPadding(dp(6), dp(10), dp(6), dp(10));
        b.setOnClickListener(l);
        return b;
    }

    private TextView modKey(String text, int keysym) {
        return modKey(text, keysym, 1.5f);
    }

    /**
     * A click toggles ks in armed and recolors all modifier buttons. The tag holds ks so
     * refreshMods can match each button to its state.
     */
    private TextView modKey(String text, final int ks, float weight) {
        TextView b = base(text, weight, C_KEY_MOD);
        b.setTag(ks);
        b.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (armed.contains(ks)) armed.remove(ks);
                else armed.add(ks);
                refreshMods();
            }
        });
        modViews.add(b);
        return b;
    }

    /**
     * Recolors every modifier button from armed, creating a new rounded background each time. A
     * button without an Integer tag shows as unlit.
     */
    private void refreshMods() {
        for (TextView t : modViews) {
            Integer k = (Integer) t.getTag();
            t.setBackground(round(k != null && armed.contains(k) ? C_KEY_ON : C_KEY_MOD));
        }
    }

    /**
     * Presses the lit modifiers in the order they were lit, taps the key, then releases the
     * modifiers in reverse. Example: with Ctrl then Shift lit, key 's' sends Ctrl down, Shift
     * down, s down, s up, Shift up, Ctrl up. The list copy allows reverse indexing. The modifiers
     * are then cleared. With no client, nothing is sent and they stay lit.
     */
    private void tap(int key) {
        if (client == null) return;
        List<Integer> mods = new ArrayList<>(armed);
        for (int m : mods) client.sendKey(true, m);
        client.sendKey(true, key);
        client.sendKey(false, key);
        for (int i = mods.size() - 1; i >= 0; i--) client.sendKey(false, mods.get(i));
        if (!armed.isEmpty()) {
            armed.clear();
            refreshMods();
        }
    }

    /**
     * Uses the same press and reverse-release order as tap, but with a fixed modifier array and
     * without touching armed. Example: Ctrl+Shift+Esc sends Ctrl down, Shift down, Esc down, Esc
     * up, Shift up, Ctrl up.
     */
    private void sendCombo(int[] mods, int key) {
        if (client == null) return;
        for (int m : mods) client.sendKey(true, m);
        client.sendKey(true, key);
        client.sendKey(false, key);
        for (int i = mods.length - 1; i >= 0; i--) client.sendKey(false, mods[i]);
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating. Example: at
     * density 2.75, dp(6) is 16.5 + 0.5 = 17.
     */
    private int dp(int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A new drawable on every call, so no two views share one background instance.
     */
    private GradientDrawable round(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(5));
        return d;
    }
}
