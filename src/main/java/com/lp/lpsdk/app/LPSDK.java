/*
 * Singleton client for the platform's HTTP endpoints. init fetches an XML config whose tag names
 * overwrite same-named public static fields of ServerUrls. Login sends a device id kept in
 * preferences and keeps the parsed session, and events and payments attach its passport and the
 * role from saveServerInfo. Each call goes through get, which fetches on a new thread and passes
 * the body to an Answer on the main thread. init must come first, as it stores the Activity used
 * for preferences and toasts.
 */
package com.lp.lpsdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lp.lpsdk.config.ServerUrls;
import com.lp.lpsdk.listener.ILPExchangeListener;
import com.lp.lpsdk.listener.ILPInitListener;
import com.lp.lpsdk.listener.ILPLoginListener;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;

public class LPSDK {

    private static final String TAG = "LPSDK";
    /**
     * Built at class load; all callers share the session and role below, so logout clears them
     * process-wide.
     */
    private static final LPSDK instance = new LPSDK();

    /**
     * Main-looper handler, so answers, listeners and toasts run on the UI thread rather than on
     * get's worker thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    /**
     * Null before login and after logout; passport() then gives null, which get sends as an empty
     * value.
     */
    private LPLoginResultInfo session;
    private String serverCode, level, roleId, roleName;

    //平台应答, 在 UI 线程处理
    private interface Answer {
        void onAnswer(String body) throws Exception;
    }

    public static LPSDK getInstance() {
        return instance;
    }

    //读取平台配置, 替换 ServerUrls 中同名的地址; 第三个参数未使用
    public void init(Activity activity, final ILPInitListener listener, boolean option) {
        this.activity = activity;
        get("初始化失败", new Answer() {
            @Override
            public void onAnswer(String body) throws Exception {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(body));
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    for (Field field : ServerUrls.class.getFields()) {
                        if (event == XmlPullParser.START_TAG && field.getName().equals(parser.getName())) {
                            field.set(null, parser.nextText().trim());
                        }
                    }
                }
                listener.onInitFinish();
            }
        }, ServerUrls.configVersionUrl);
    }

    //以本机的设备号登录
    public void LPSDKLogin(final ILPLoginListener listener) {
        // Needs the activity stored by init. The random id is saved once in private preferences
        // named by TAG, so later logins, even after logout, send the same device.
        SharedPreferences prefs = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String device = prefs.getString("device", null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            prefs.edit().putString("device", device).apply();
        }
        get("登录失败", new Answer() {
            @Override
            public void onAnswer(String body) {
                // The session is set before the listener runs, so events sent from the callback
                // already carry the passport.
                session = JSON.parseObject(body, LPLoginResultInfo.class);
                listener.LPLoginInfo(session);
            }
        }, ServerUrls.loginUrl, "device", device);
    }

    //保存角色信息, 之后的事件和支付都带上
    public void saveServerInfo(String serverCode, String level, String roleId, String roleName) {
        this.serverCode = serverCode;
        this.level = level;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    /**
     * Sent without a handler or failure text, so a failed send is only logged; passport and role
     * are read now, on the caller's thread.
     */
    public void submitEvent(String eventName) {
        get(null, null, ServerUrls.analyzeUrl, "event", eventName, "passport", passport(),
                "serverCode", serverCode, "roleId", roleId, "level", level);
    }

    public void upLevel(String level) {
        this.level = level;
        submitEvent("lp_level_achieved");
    }

    public void LPSDKPay(final ILPExchangeListener listener, String itemCode, String param) {
        get("支付失败", new Answer() {
            @Override
            public void onAnswer(String body) {
                JSONObject answer = JSON.parseObject(body);
                // getBooleanValue treats a missing paid key as false, which toasts the server's
                // msg instead.
                if (answer.getBooleanValue("paid")) {
                    listener.paymentSuccess();
                } else {
                    Toast.makeText(activity, answer.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        }, ServerUrls.payUrl, "passport", passport(), "serverCode", serverCode, "roleId", roleId,
                "itemCode", itemCode, "param", param);
    }

    //忘掉登录和角色
    public void logout() {
        // The role is cleared through saveServerInfo; the stored device id stays, so a new login
        // returns the same passport.
        session = null;
        saveServerInfo(null, null, null, null);
    }

    public void quitGame(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private String passport() {
        return session == null ? null : session.getPassport();
    }

    //后台 GET url?参数, 应答交给 UI 线程的 answer; 失败时提示 failMessage
    private void get(final String failMessage, final Answer answer, final String url, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    StringBuilder query = new StringBuilder(url);
                    // params are name, value pairs: the first gets '?' and the rest '&', only
                    // values are URL-encoded, and null becomes empty; e.g. url u with device, o'k
                    // gives u?device=o%27k.
                    for (int i = 0; i < params.length; i += 2) {
                        query.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                                .append(params[i + 1] == null ? "" : URLEncoder.encode(params[i + 1], "UTF-8"));
                    }
                    try (InputStream in = new URL(query.toString()).openStream()) {
                        // The start-of-input delimiter makes next return the whole stream as one
                        // token; an empty body throws NoSuchElementException, leaving body null.
                        body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    }
                } catch (Exception e) {
                    Log.w(TAG, url, e);
                }
                final String result = body;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing body goes through the same catch as a failing handler, so
                            // one failMessage covers both; calls with none only log.
                            if (result == null) {
                                throw new IOException("no answer from " + url);
                            }
                            if (answer != null) {
                                answer.onAnswer(result);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, url, e);
                            if (failMessage != null) {
                                Toast.makeText(activity, failMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }
}
