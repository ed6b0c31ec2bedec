/*
 * Stand-in for a channel's own sign-in and billing SDK, which is not rebuilt here. Channels.open
 * creates it by name. login hands back a token made for that login through DravoVikBridge.post;
 * pay answers unpaid with a "pay" message to the host; quit posts "exit". Every call is recorded
 * in calls and logged, and the other calls do nothing more.
 */
package com.dravovik.channel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravovik.sdk.Channel;
import com.dravovik.sdk.DravoVikBridge;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ChannelImpl implements Channel
{
    /** Each call as its name, followed by the context's class name or the other argument it was given. */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    public ChannelImpl() {}

    private static void record(String call, Object arg)
    {
        String s = call + " " + (arg instanceof Context ? arg.getClass().getSimpleName() : String.valueOf(arg));
        calls.add(s);
        Log.i("DravoVik", "stand-in channel " + s);
    }

    @Override public void onApplication(Application app) { record("onApplication", app); }
    @Override public void attach(Activity a) { record("attach", a); }
    @Override public void detach(Activity a) { record("detach", a); }
    @Override public void onStart(Activity a) { record("onStart", a); }
    @Override public void onRestart(Activity a) { record("onRestart", a); }
    @Override public void onResume(Activity a) { record("onResume", a); }
    @Override public void onPause(Activity a) { record("onPause", a); }
    @Override public void onStop(Activity a) { record("onStop", a); }
    @Override public void onDestroy(Activity a) { record("onDestroy", a); }
    @Override public void onNewIntent(Activity a, Intent intent) { record("onNewIntent", intent == null ? null : intent.getAction()); }
    @Override public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) { record("onActivityResult", requestCode + "," + resultCode); }
    @Override public void reportRole(String json) { record("reportRole", json); }

    @Override
    public void login()
    {
        record("login", "");
        try
        {
            JSONObject tok = new JSONObject();
            tok.put("ok", true);
            tok.put("token", UUID.randomUUID().toString());
            tok.put("adult", "1");
            DravoVikBridge.post("token", tok);
        }
        catch (Exception e) { DravoVikBridge.emitTokenFail(e.getMessage()); }
    }

    @Override
    public void pay(String json)
    {
        record("pay", json);
        try
        {
            JSONObject o = new JSONObject();
            o.put("code", -1);
            o.put("message", "not paid: billing is a stand-in");
            o.put("payload", json == null ? "" : json);
            DravoVikBridge.post("pay", o);
        }
        catch (Exception e) { DravoVikBridge.post("pay", "{\"code\":-1,\"message\":\"not paid\"}"); }
    }

    @Override
    public void quit()
    {
        record("quit", "");
        DravoVikBridge.post("exit", "{}");
    }
}
