/*
 * Hosts an HTML5 game in a WebView and connects it to the LPSDK platform library for login, role
 * data, events, level-ups, payment and logout. At startup the SDK is initialised first, and only
 * its finish callback builds the WebView and loads the game page. The page calls methods on the
 * injected bridge object, which wraps each call as a Message with a code and a Bundle. mHandler
 * replays these on the thread that created it and calls the SDK only while the WebView still shows
 * the game's origin. Login results go back to the page through a javascript: URL, while separate
 * click handlers make the same SDK calls directly with fixed values.
 */
package com.example.administrator.lunsdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lp.lpsdk.app.LPLoginResultInfo;
import com.lp.lpsdk.app.LPSDK;
import com.lp.lpsdk.app.MD5;
import com.lp.lpsdk.listener.ILPExchangeListener;
import com.lp.lpsdk.listener.ILPInitListener;
import com.lp.lpsdk.listener.ILPLoginListener;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Credentials from the last native login in onLogin; each login overwrites them, and they are
     * passed to submitToServer.
     */
    private String mCk,mT,mSiteCode,mPassport;
    private long lastClickTime = 0;
    private final static int FAST_CLICK_DELAY_TIME = 500;
    /**
     * Page loaded into the WebView; isGamePage also uses its scheme, host and port as the only
     * origin whose bridge calls are acted on.
     */
    private final static String GAME_URL = "https://game.example/index.android.lk.html";

    /**
     * Message codes shared by WebViewJsInterface (sender) and mHandler (receiver); each value must
     * stay distinct. Because they are final ints set from constants, Java treats them as constant
     * expressions, so they are valid switch case labels even as instance fields.
     */
    private  final int LP_INIT = 0;
    private  final int LP_LOGIN = 1;
    private  final int LP_CREATE_ROLE = 2;
    private  final int LP_ROLE_LOGIN = 3;
    private  final int LP_TUTORIAL_COMPLETION = 4;
    private  final int LP_PAY = 5;
    private  final int LP_LOGOUT = 6;
    private  final int LP_EVENT = 7;
    private  final int LP_UP_LEVEL = 8;


    /**
     * The no-argument Handler constructor binds it to the looper of the thread creating the
     * activity, normally the main thread. Bridge methods run on a WebView background thread, so
     * routing through this handler moves the SDK and WebView calls onto that looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The origin check runs when the message is delivered, not when the page sent it, so a
            // call queued just before the WebView moves to another host is dropped.
            if (!isGamePage()) {
                return;
            }
            // getData() returns an empty Bundle when none was set, so codes without arguments
            // still get a non-null bundle; a missing key reads as a null string.
            Bundle bundle = msg.getData();
            switch (msg.what) {
                //SDKinit
                case LP_INIT:
                    // Re-initialises the SDK at the page's request; this finish callback is empty,
                    // unlike onSdkInit's, so the WebView is not rebuilt.
                    LPSDK.getInstance().init(MainActivity.this, new ILPInitListener() {
                        @Override
                        public void onInitFinish() {
                        }
                    },true);
                    break;

                //SDK Login
                case LP_LOGIN:
                    LPSDK.getInstance().LPSDKLogin(new ILPLoginListener(){
                        @Override
                        public void LPLoginInfo(LPLoginResultInfo info) {
                                // loginResult is already JSON text, and wrapping it again with
                                // JSON.toJSONString makes a quoted, escaped JavaScript string
                                // literal. loginCallBack therefore receives a string to parse, not
                                // an object: text {"ck":"a"} arrives as "{\"ck\":\"a\"}".
                                String loginResult = JSON.toJSON(info).toString();//得到的结果是一个json结构的字符串
                            webView.loadUrl("javascript:loginCallBack("+ JSON.toJSONString(loginResult) +")");
                        }
                    });
                    break;

                //SDK role Create
                case LP_CREATE_ROLE:
                    LPSDK.getInstance().submitEvent("lp_complete_registration");
                    break;

                //SDK role Login
                case LP_ROLE_LOGIN:
                    // Keys match those written by lpRoleLogin; if a key is renamed on one side
                    // only, that value arrives as null.
                    String serverCode = bundle.getString("serverCode");
                    String level = bundle.getString("level");
                    String roleId = bundle.getString("roleId");
                    String roleName = bundle.getString("roleName");
                    LPSDK.getInstance().saveServerInfo(serverCode, level, roleId, roleName);
                    break;

                //SDK 教程完成
                case LP_TUTORIAL_COMPLETION:
                    LPSDK.getInstance().submitEvent("lp_tutorial_completion");
                    break;

                //SDK pay
                case LP_PAY:

                    // Both values come straight from lpPay; paymentSuccess is empty here, so the
                    // page is told nothing about the outcome on this path.
                    String itemCode = bundle.getString("itemCode");
                    String param = bundle.getString("param");
                    LPSDK.getInstance().LPSDKPay(new ILPExchangeListener() {
                        @Override
                        public void paymentSuccess() {
                        }
                    }, itemCode, param);
                    break;

                //SDK logout
                case LP_LOGOUT:
                    LPSDK.getInstance().logout();
                    break;

                //SDK EVENT
                case LP_EVENT:

                    // The event name is whatever string the page passed, forwarded unchanged.
                    String eventName = bundle.getString("eventName");
                    LPSDK.getInstance().submitEvent(eventName);
                    break;

                //SDK EVENT 升级
                case LP_UP_LEVEL:

                    String upLevel = bundle.getString("level");
                    LPSDK.getInstance().upLevel(upLevel);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK init starts before the layout is set. initWebView, reached through the init
        // callback, looks up R.id.webView, so the content view must be in place by the time that
        // callback fires.
        onSdkInit();
        setContentView(R.layout.main_activity);

    }

    //平台初始化
    private void onSdkInit() {
        // onInitFinish is the only path to initWebView, so the game page is not loaded until the
        // SDK reports init finished; each later call repeats the WebView setup and reloads the
        // page.
        LPSDK.getInstance().init(this, new ILPInitListener() {
            @Override
            public void onInitFinish() {
                initWebView();
            }
        }, true);
    }

    //SDK 登陆
    private void onLogin(final Activity activity) {
        LPSDK.getInstance().LPSDKLogin(new ILPLoginListener() {
            @Override
            public void LPLoginInfo(LPLoginResultInfo info) {

                // The fields are stored before verification, so they hold the latest values even
                // when the check below fails.
                mCk = info.getCk();
                mT = info.getTime();
                mSiteCode = info.getSiteCode();
                mPassport = info.getPassport();
                // Server info is saved only when ck matches; the toast below is shown either way.
                if(submitToServer(mSiteCode,mT,mPassport,mCk)){
                    onSaveServerInfo();//保存服务器信息
                }
                Toast.makeText(activity, info.toString(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    //校验登录结果的 ck
    private boolean submitToServer(String siteCode, String time, String passport, String ck) {
        // A null or empty ck fails at once, before any hashing.
        if (TextUtils.isEmpty(ck)) {
            return false;
        }
        // ck must equal the MD5 of siteCode, time, the fixed text "key1" and passport joined in
        // that order. For example, siteCode "s", time "t" and passport "p" hash the input
        // "stkey1p", and a null argument is joined as the text "null".
        return ck.equals(MD5.getMD5(siteCode + time + "key1" + passport));
    }

    //角色创建
    public void onCreateRole() {
        LPSDK.getInstance().submitEvent("lp_complete_registration");
    }

    //保存服务器信息接口
    public void onSaveServerInfo() {
        LPSDK.getInstance().saveServerInfo("fxskden999","100","roleID","roleName");

		/*
		"游戏服务器编号 String-"
		"当前角色等级 	String-"
		"当前角色 ID String-"
		"当前角色名字 	String-"
		 */
    }

    //教程完成
    public void onTutorialCompletion() {
        LPSDK.getInstance().submitEvent("lp_tutorial_completion");
    }

    //升级
    public void onUpLevel() {
        // Sends a fixed level string, whereas the page path (LP_UP_LEVEL) forwards the level the
        // page supplies.
        LPSDK.getInstance().upLevel("YOU_ROLE_LEVEL");
    }

    //事件
    public void submitEvent() {
        LPSDK.getInstance().submitEvent("EVENT_NAME");
    }


    //游戏计费，参数: 商品编号, 附加参数
    private void onLPPay() {
        // Fixed item code and extra parameter; success shows a toast, unlike the page path, whose
        // success callback does nothing.
        LPSDK.getInstance().LPSDKPay(new ILPExchangeListener() {

            @Override
            public void paymentSuccess() {
                Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
            }
        },"mxqyywfc_gold_1","YOU_PARAM");
    }

    //帐号注销
    private void onLogout() {
        LPSDK.getInstance().logout();
    }

    //SDKInit
    public void initClick(View view) {
        // These public handlers take a View, the form Android expects for onClick handlers named
        // in a layout, and each only forwards to its helper.
        onSdkInit();
    }

    //调用LPSDKLogin接口登录
    public void loginClick(View view) {

        onLogin(this);
    }

    //角色创建
    public void CreateClick(View view) {

        onCreateRole();
    }

    //帐号注销
    public void logoutClick(View view) {

        onLogout();
    }

    //调用LPSDKPay接口支付
    public void payClick(View view) {
        onLPPay();
    }

    //教程完成
    public void TutorialCompletionClick(View view) {
        onTutorialCompletion();
    }

    //事件
    public void EventClick(View view) {
        submitEvent();
    }

    //升级
    public void UPLevelClick(View view) {
        onUpLevel();
    }


    // ==========================================h5============================================================================
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView()
    {
        // Must run after setContentView, otherwise findViewById returns null and every later call
        // here throws.
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//支持自动开关
        webView.getSettings().setAllowFileAccess(true); // 允许访问文件
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setSupportZoom(false); // 不支持缩放
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Long.MAX_VALUE removes any practical size cap on the app cache.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadsImagesAutomatically(true);

        //添加Js接口
        webView.addJavascriptInterface(new WebViewJsInterface(), "LPSDKAndroidCallBack");


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Makes the view visible for any finished page except about:blank, including pages
                // on other hosts.
                if (!url.equals("about:blank"))
                {
                    webView.setVisibility(View.VISIBLE);
                }
                super.onPageFinished(view, url);
            }
        });

        WebChromeClient webchromeClient = new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                super.onCloseWindow(window);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        };

        webView.setWebChromeClient(webchromeClient);
        // Keeps the screen on while this window shows; the soft keyboard starts hidden, and the
        // window resizes when it opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Loaded last, after the settings, the bridge and both clients are in place, so the first
        // page already sees LPSDKAndroidCallBack.
        webView.loadUrl(GAME_URL);
    }

    private boolean isGamePage() {
        // With no WebView yet (SDK init not finished) or no URL loaded, no bridge call is acted
        // on.
        if (webView == null || webView.getUrl() == null) {
            return false;
        }
        Uri page = Uri.parse(webView.getUrl());
        Uri game = Uri.parse(GAME_URL);
        // Only scheme, host and port are compared and the path is ignored, so another page on the
        // same host passes while the same host over http fails. Uri.getPort gives -1 when no port
        // is written, so an explicit default port does not match the implicit one, and a null
        // scheme or host makes the result false.
        return game.getScheme().equalsIgnoreCase(page.getScheme())
                && game.getHost().equalsIgnoreCase(page.getHost())
                && game.getPort() == page.getPort();
    }

    class WebViewJsInterface
    {
        @JavascriptInterface
        public void lpInit()
        {
            Message message = new Message();
            message.what = LP_INIT;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lpLogin()
        {
            Message message = new Message();
            message.what = LP_LOGIN;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lpCreate()
        {
            Message message = new Message();
            message.what = LP_CREATE_ROLE;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lpRoleLogin(String serverCode,String level, String roleId, String roleName)
        {
            Message message = new Message();
            message.what = LP_ROLE_LOGIN;
            Bundle data = new Bundle();
            data.putString("serverCode", serverCode);
            data.putString("level", level);
            data.putString("roleId", roleId);
            data.putString("roleName", roleName);
            message.setData(data);
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void LPTutorialCompletion()
        {
            Message message = new Message();
            message.what = LP_TUTORIAL_COMPLETION;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lpPay(String itemCode, String param)
        {
            Message message = new Message();
            message.what = LP_PAY;
            Bundle data = new Bundle();
            data.putString("itemCode", itemCode);
            data.putString("param", param);
            message.setData(data);
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lpLogout()
        {
            Message message = new Message();
            message.what = LP_LOGOUT;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lpSendEvent(String eventName)
        {
            Message message = new Message();
            message.what = LP_EVENT;
            Bundle data = new Bundle();
            data.putString("eventName", eventName);
            message.setData(data);
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lpUplevel(String level)
        {
            Message message = new Message();
            message.what = LP_UP_LEVEL;
            Bundle data = new Bundle();
            data.putString("level", level);
            message.setData(data);
            mHandler.sendMessage(message);
        }


    }

    /**
     * 把结果回调给页面中的 lpSDKCallBack。
     *
     * @param jsonString 回调内容。
     */
    private void lpJsonRequestHandle(int requestType, String jsonString) {
        // JSON.toJSONString on a String yields a quoted, escaped literal, so the whole text
        // reaches lpSDKCallBack as one string argument.
        String url = "javascript:lpSDKCallBack(" + JSON.toJSONString(jsonString) + ")";
        webView.loadUrl(url);
    }


    //重写返回监听事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and handed to quitGame, so the default back handling does not finish
        // the activity; other keys fall through.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            LPSDK.getInstance().quitGame(MainActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
