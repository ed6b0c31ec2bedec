package com.dravovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravovik.channel.ChannelImpl;
import com.dravovik.gateway.Gateway;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4 to 9 through the channel stand-in and the gateway stand-in on 127.0.0.1. */
public class GatewayJobsTest extends SdkTest
{
    private HttpServer gateway;
    private String base;

    @Before
    public void startGateway() throws Exception
    {
        gateway = Gateway.start(0);
        base = "http://127.0.0.1:" + gateway.getAddress().getPort();
        acceptApiBase(base + "/");
    }

    private static void acceptApiBase(String apiBase) throws Exception
    {
        accept("{\"code\":\"c1\",\"app_id\":\"A1\",\"api_base\":\"" + apiBase + "\"}");
    }

    @After
    public void stopGateway() { gateway.stop(0); }

    private ActivityController<DravoVikActivity> launch()
    {
        return Robolectric.buildActivity(DravoVikActivity.class).setup();
    }

    private JSONObject login() throws Exception
    {
        messages.clear();
        DravoVikBridge.login();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("login "));
        return new JSONObject(messages.get(0).substring(6));
    }

    @Test
    public void channelLookup()
    {
        assertTrue(Channels.open("c1") instanceof ChannelImpl);
        assertNull(Channels.open(""));
    }

    @Test
    public void loginEndsWithTheGatewaySession() throws Exception
    {
        launch();
        JSONObject msg = login();
        assertEquals(0, msg.getInt("code"));
        JSONObject data = new JSONObject(msg.getString("json"));
        assertFalse(data.getString("uid").isEmpty());
        assertEquals("c1", data.getString("code"));
        assertEquals("A1", data.getString("app_id"));
        assertEquals("1", data.getString("adult"));
    }

    @Test
    public void loginFailuresCarryTheirMessages() throws Exception
    {
        assertEquals("{\"message\":\"login failed\"}", DravoVik.loginFromToken("{\"ok\":false}").json);
        assertEquals("{\"message\":\"denied\"}", DravoVik.loginFromToken("{\"ok\":false,\"message\":\"denied\"}").json);
        assertEquals("{\"message\":\"no access_token\"}", DravoVik.loginFromToken("{\"ok\":true}").json);
        // A base that lands the login on /pay gets the gateway's 400 JSON; an unknown path its 404 text.
        acceptApiBase(base + "/pay?x=");
        DravoVik.CallResult r = DravoVik.loginFromToken("{\"ok\":true,\"token\":\"t\"}");
        assertEquals(-1, r.code);
        assertEquals("{\"message\":\"HTTP 400: uid and app_id required\"}", r.json);
        acceptApiBase(base + "/none");
        launch();
        JSONObject msg = login();
        assertEquals(-1, msg.getInt("code"));
        assertEquals("{\"message\":\"HTTP 404: Not Found\"}", msg.getString("json"));
        assertEquals("{}", DravoVik.getSession());
    }

    @Test
    public void sessionHoldsTheLoginData() throws Exception
    {
        launch();
        JSONObject data = new JSONObject(login().getString("json"));
        assertEquals(data.toString(), DravoVik.getSession());
        assertEquals(data.getString("uid"), DravoVik.getParam("uid"));
        assertEquals("", DravoVik.getParam("missing"));
    }

    @Test
    public void payMergesTheQueryAndTheChannelAnswersUnpaid() throws Exception
    {
        launch();
        assertEquals(-1, DravoVik.pay("{\"amount\":100}"));
        String uid = new JSONObject(login().getString("json")).getString("uid");
        messages.clear();
        assertEquals(0, DravoVik.pay("{\"amount\":100,\"code\":\"x\",\"channel_uid\":\"u\",\"pay_url\":\"p\",\"note\":\"\"}"));
        assertEquals(1, messages.size());
        JSONObject answer = new JSONObject(messages.get(0).substring(4));
        assertEquals(-1, answer.getInt("code"));
        JSONObject order = new JSONObject(answer.getString("payload"));
        assertFalse(order.getString("order_id").isEmpty());
        order.remove("order_id");
        assertEquals("{\"amount\":\"100\",\"app_id\":\"A1\",\"uid\":\"" + uid + "\"}", order.toString());
    }

    @Test
    public void lifecycleReachesTheChannelAndDetachKeepsTheNewerActivity()
    {
        ActivityController<DravoVikActivity> older = launch();
        older.newIntent(new Intent("next"));
        older.get().onActivityResult(7, 1, null);
        older.pause().stop().restart().resume();
        assertEquals(Arrays.asList("attach", "onStart", "onResume", "onNewIntent next",
                        "onActivityResult 7,1", "onPause", "onStop", "onRestart", "onStart", "onResume"),
                ChannelImpl.calls.stream().map(c -> c.replace(" DravoVikActivity", "")).collect(Collectors.toList()));
        DravoVikActivity newer = launch().get();
        older.pause().stop().destroy();
        assertEquals(newer, DravoVikBridge.host());
        assertTrue(ChannelImpl.calls.containsAll(Arrays.asList("onDestroy DravoVikActivity", "detach DravoVikActivity")));
    }

    @Test
    public void quitAndRoleReportReachTheChannel()
    {
        DravoVikBridge.quit();
        launch();
        DravoVikBridge.reportRole("{\"role\":\"r1\"}");
        DravoVikBridge.quit();
        assertEquals(Arrays.asList("exit {}", "exit {}"), messages);
        assertTrue(ChannelImpl.calls.containsAll(Arrays.asList("reportRole {\"role\":\"r1\"}", "quit ")));
    }
}
