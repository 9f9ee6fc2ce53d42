/*
 * Robolectric tests that drive MainActivity through its buttons and the bridge object on its
 * WebView, then check what a local PlatformServer recorded and which toasts and URLs follow. setUp
 * points ServerUrls.configVersionUrl at a fresh server so that init pulls its URLs. It also logs
 * out, because the LPSDK singleton would otherwise keep an earlier test's session and role.
 * Answers are posted to the main looper from worker threads, so waitFor polls while idling that
 * looper.
 */
package com.example.administrator.lunsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lp.lpsdk.app.LPSDK;
import com.lp.lpsdk.app.MD5;
import com.lp.lpsdk.config.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page the tests expect after a successful init; bridgeIgnoresOtherPages expects bridge
     * calls made on other pages to be ignored.
     */
    private static final String GAME_URL = "https://game.example/index.android.lk.html";
    /**
     * Prefix of the URL that carries the login result to the page; pageLogin strips it and the
     * closing parenthesis.
     */
    private static final String CALLBACK = "javascript:loginCallBack(";

    private PlatformServer server;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer();
        ServerUrls.configVersionUrl = server.url("/config");
        LPSDK.getInstance().logout();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startLoadsGamePageAndPageInitReadsConfigAgain() throws Exception {
        startGame();
        // Spoiling loginUrl first proves that the page's lpInit fetches the config again instead
        // of keeping the old value.
        ServerUrls.loginUrl = "unset";
        page("lpInit");
        waitFor(() -> server.url("/login").equals(ServerUrls.loginUrl));
    }

    @Test
    public void initFailureSaysSoAndInitButtonRetries() throws Exception {
        server.stop();
        start();
        waitFor(() -> "初始化失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(webView.getUrl());
        // The new server has a new port, so configVersionUrl is reset before the init button
        // retries.
        server = new PlatformServer();
        ServerUrls.configVersionUrl = server.url("/config");
        click("初始化");
        waitFor(() -> GAME_URL.equals(webView.getUrl()));
    }

    @Test
    public void loginButtonSavesServerInfoAndEventButtonsReachAnalytics() throws Exception {
        startGame();
        String passport = buttonLogin();
        click("创建角色");
        click("教程完成");
        click("事件");
        click("升级");
        // The buttons send fixed role data: server fxskden999, role roleID and level 100, and the
        // upgrade sends the literal YOU_ROLE_LEVEL.
        assertEvents(passport, "fxskden999", "roleID", Map.of("lp_complete_registration", "100",
                "lp_tutorial_completion", "100", "EVENT_NAME", "100", "lp_level_achieved", "YOU_ROLE_LEVEL"));
    }

    @Test
    public void pageLoginGetsResultWithValidCk() throws Exception {
        // A quote in the device id must survive query encoding and the javascript callback URL to
        // reach passport and ck.
        RuntimeEnvironment.getApplication().getSharedPreferences("LPSDK", 0).edit().putString("device", "o'k").commit();
        startGame();
        JSONObject info = pageLogin();
        // key1 is the server's default key; ck must be the MD5 of site code, time, key and
        // passport joined in that order.
        assertEquals(MD5.getMD5(PlatformServer.SITE_CODE + info.getString("time") + "key1" + info.getString("passport")),
                info.getString("ck"));
    }

    @Test
    public void pageEventsCarryPassportAndRole() throws Exception {
        startGame();
        String passport = pageLogin().getString("passport");
        page("lpRoleLogin", "s1", "9", "r1", "勇者");
        page("lpCreate");
        page("LPTutorialCompletion");
        page("lpSendEvent", "boss");
        page("lpUplevel", "10");
        assertEvents(passport, "s1", "r1", Map.of("lp_complete_registration", "9",
                "lp_tutorial_completion", "9", "boss", "9", "lp_level_achieved", "10"));
    }

    @Test
    public void pagePayCarriesRoleAndPayButtonSucceedsOnlyWhenPaid() throws Exception {
        startGame();
        String passport = pageLogin().getString("passport");
        page("lpRoleLogin", "s1", "9", "r1", "勇者");
        page("lpPay", "gold_6", "order-7");
        // The server answers unpaid by default, so the listener is skipped and the server's msg is
        // toasted.
        waitFor(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Map.of("passport", passport, "serverCode", "s1", "roleId", "r1",
                "itemCode", "gold_6", "param", "order-7"), server.orders.get(0));
        server.paid = true;
        click("支付");
        waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        // With paid set, the pay button sends its own fixed item code and the test expects the
        // success toast.
        assertEquals("mxqyywfc_gold_1", server.orders.get(1).get("itemCode"));
    }

    @Test
    public void logoutFromPageAndButtonDropsPassportAndDeviceIsKept() throws Exception {
        startGame();
        String passport = pageLogin().getString("passport");
        page("lpLogout");
        page("lpCreate");
        waitFor(() -> server.events.size() == 1);
        // After lpLogout the passport is null, which goes out as an empty parameter.
        assertEquals("", server.events.get(0).get("passport"));
        // The device id in preferences outlives logout, so the button login gets the same
        // passport.
        assertEquals(passport, buttonLogin());
        click("注销");
        click("事件");
        waitFor(() -> server.events.size() == 2);
        assertEquals("", server.events.get(1).get("passport"));
    }

    @Test
    public void failedLoginSaysSoAndCallsNoListener() throws Exception {
        startGame();
        server.stop();
        page("lpLogin");
        waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(GAME_URL, webView.getUrl());
    }

    @Test
    public void bridgeIgnoresOtherPages() throws Exception {
        startGame();
        webView.loadUrl("https://other.example/index.android.lk.html");
        page("lpRoleLogin", "s1", "9", "r1", "勇者");
        webView.loadUrl(GAME_URL);
        page("lpCreate");
        waitFor(() -> server.events.size() == 1);
        // Role data sent while another page was shown must be dropped, so the later event has an
        // empty roleId.
        assertEquals("", server.events.get(0).get("roleId"));
    }

    @Test
    public void backKeyAsksAndYesFinishes() throws Exception {
        startGame();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog delivers the click as a main-looper message, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    private void startGame() throws Exception {
        start();
        waitFor(() -> GAME_URL.equals(webView.getUrl()));
    }

    //登录按钮, 返回 Toast 中的帐号
    private String buttonLogin() throws Exception {
        click("登录");
        // The toast is LPLoginResultInfo.toString, so the passport lies between the account prefix
        // and the first comma; the reset keeps later toast waits from matching this one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("登录成功 帐号: lp_"));
        ShadowToast.reset();
        return toast.substring("登录成功 帐号: ".length(), toast.indexOf(','));
    }

    //页面登录, 页面随后回到游戏页; 返回 loginCallBack 收到的结果
    private JSONObject pageLogin() throws Exception {
        page("lpLogin");
        // The argument of loginCallBack is a JSON string literal; bracketing it parses it as a
        // one-element array to unescape it, then its text is parsed as the object, e.g.
        // loginCallBack("{\"time\":\"1\"}") yields time 1. The game page is reloaded so that later
        // bridge calls act.
        waitFor(() -> webView.getUrl().startsWith(CALLBACK));
        String url = webView.getUrl();
        webView.loadUrl(GAME_URL);
        return JSON.parseObject(JSON.parseArray("[" + url.substring(CALLBACK.length(), url.length() - 1) + "]").getString(0));
    }

    //四个事件都带着帐号和角色, 等级按事件名
    private void assertEvents(String passport, String serverCode, String roleId, Map<String, String> levels) throws Exception {
        // Each event is sent on its own thread, so arrival order varies; after all four arrive
        // they are compared as a map from name to level.
        waitFor(() -> server.events.size() == 4);
        Map<String, String> seen = new HashMap<>();
        for (Map<String, String> event : server.events) {
            assertEquals(passport, event.get("passport"));
            assertEquals(serverCode, event.get("serverCode"));
            assertEquals(roleId, event.get("roleId"));
            seen.put(event.get("event"), event.get("level"));
        }
        assertEquals(levels, seen);
    }

    private void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the label, ignoring case; the first match is
        // clicked, and no match throws.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    //像 WebView 一样调用页面桥接, 并处理其消息
    private void page(String method, Object... args) throws Exception {
        // Reflectively invokes each declared method of that name on the object registered as
        // LPSDKAndroidCallBack, as page JavaScript would; args must fit its parameters or invoke
        // throws.
        Object bridge = shadowOf(webView).getJavascriptInterface("LPSDKAndroidCallBack");
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                candidate.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round; the
        // final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
