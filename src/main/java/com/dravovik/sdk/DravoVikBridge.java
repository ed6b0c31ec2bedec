/*
 * Keeps one lazily opened channel, chosen by the configured code, together with the current
 * activity, application and host listener in static fields. onApplication, attach, login and pay
 * open the channel through ensure when it is first needed. The other lifecycle and action calls
 * forward only once the channel exists, and otherwise do nothing. Channel results come back
 * through post: a "token" event goes through DravoVik.loginFromToken and is turned into a "login"
 * message with code and json fields. Every message reaches the host through deliver.
 */
package com.dravovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

// 渠道桥：宿主经此入口用「渠道 code」分发与生命周期转发到底层 Channels 实现。
public class DravoVikBridge {

    private static final String TAG = "DravoVik";
    private static Activity activity;
    private static Application application;
    /**
     * Only ensure assigns this, and nothing shown clears it, so the first channel opened is reused
     * for the rest of the process.
     */
    private static Channel channel;
    private static HostListener hostListener;

    public interface HostListener { void onMessage(String type, String json); }

    public static void setHostListener(HostListener l) { hostListener = l; }

    public static Activity host() { return activity; }

    // 读取配置中的渠道 code，配置加载失败时返回空串
    public static String getCode(Context ctx) {
        // A failed load returns the empty string, which ensure treats as "no channel".
        if (!KeepConfig.load(ctx)) return "";
        return KeepConfig.getCode();
    }

    public static void onApplication(Application app) {
        application = app;
        Channel c = ensure(app);
        if (c != null) c.onApplication(app);
    }

    public static void attach(Activity a) {
        activity = a;
        // Takes the application from the activity when onApplication was not called first, and
        // never replaces one that is already set.
        if (application == null && a != null) {
            Context ctx = a.getApplicationContext();
            if (ctx instanceof Application) application = (Application) ctx;
        }
        Channel c = ensure(a);
        if (c != null) c.attach(a);
    }

    public static void detach(Activity a) {
        if (channel != null) channel.detach(a);
        // Clears the stored activity only if it is the one being detached, so detaching an older
        // activity after a newer one attached keeps the newer reference.
        if (activity == a) activity = null;
    }

    // 生命周期转发
    public static void forwardStart(Activity a)  { if (channel != null) channel.onStart(a); }
    public static void forwardRestart(Activity a){ if (channel != null) channel.onRestart(a); }
    public static void forwardResume(Activity a) { if (channel != null) channel.onResume(a); }
    public static void forwardPause(Activity a)  { if (channel != null) channel.onPause(a); }
    public static void forwardStop(Activity a)   { if (channel != null) channel.onStop(a); }
    public static void forwardNewIntent(Activity a, Intent i) { if (channel != null) channel.onNewIntent(a, i); }
    public static void forwardResult(Activity a, int req, int res, Intent d) { if (channel != null) channel.onActivityResult(a, req, res, d); }
    /**
     * Forwards onDestroy before detach, so the channel sees the destroy first.
     */
    public static void forwardDestroy(Activity a) { if (channel != null) channel.onDestroy(a); detach(a); }

    /**
     * With no channel, login still answers the host: emitTokenFail posts a failed token, and post
     * turns that into a login message.
     */
    public static void login()      { Channel c = ensure(activity); if (c == null) emitTokenFail("channel missing"); else c.login(); }
    /**
     * With no channel, quit sends an "exit" message with an empty object straight to the host.
     */
    public static void quit()       { if (channel == null) post("exit", "{}"); else channel.quit(); }
    public static void pay(String json) { Channel c = ensure(activity); if (c != null) c.pay(json); }
    public static void reportRole(String json) { if (channel != null) channel.reportRole(json); }

    // 渠道 SDK 完成后调用本方法上抛事件；token 类型会先经 loginFromToken 处理，再以 login 事件交给宿主。
    public static void post(String type, String json) {
        if ("token".equals(type)) {
            DravoVik.CallResult r = DravoVik.loginFromToken(json);
            try {
                JSONObject payload = new JSONObject();
                payload.put("code", r.code);
                // A null json from the login result becomes an empty string, so the field is
                // always present.
                payload.put("json", r.json == null ? "" : r.json);
                deliver("login", payload.toString());
            } catch (Exception e) {
                // If building the payload throws, the host still receives a login message, with
                // code -1.
                deliver("login", "{\"code\":-1,\"json\":\"{\\\"message\\\":\\\"login failed\\\"}\"}");
            }
            return;
        }
        deliver(type, json);
    }

    private static void deliver(String type, String json) {
        HostListener l = hostListener;
        // Logs only the body length, not the message content.
        Log.i(TAG, "emitMessage type=" + type + " body_len=" + (json == null ? 0 : json.length()) + " listener=" + (l != null));
        // A null json is sent as "{}"; with no listener set, the message is dropped.
        if (l != null) l.onMessage(type, json == null ? "{}" : json);
    }

    public static void post(String type, JSONObject obj) { post(type, obj == null ? "{}" : obj.toString()); }

    public static void emitTokenFail(String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("message", msg == null ? "login failed" : msg);
            post("token", o);
        } catch (Exception ignored) {
            // Hand-written fallback, used if building the JSON object throws.
            post("token", "{\"ok\":false,\"message\":\"login failed\"}");
        }
    }

    // 单例获取渠道：已创建则复用，否则读 code 走 Channels.open
    private static Channel ensure(Context ctx) {
        if (channel != null) return channel;
        // The load result is ignored and the code is read either way; an empty code leaves channel
        // null, so a later call tries again.
        if (ctx != null) KeepConfig.load(ctx);
        String code = KeepConfig.getCode();
        if (code.length() == 0) { Log.w(TAG, "channel code empty"); return null; }
        channel = Channels.open(code);
        return channel;
    }

}
