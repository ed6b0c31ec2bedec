/*
 * Logs a player in through an HTTP gateway using a token response, and keeps the returned data
 * object as the session JSON string. Payments fetch a payload from the gateway and pass it to
 * DravoVikBridge.pay. Both flows build URLs from KeepConfig's api base, code and app id, so
 * KeepConfig.load must have succeeded first or those parts are empty. Each GET runs on a new
 * thread that the caller joins, so the calling thread blocks until the request ends. The session,
 * guarded by the class lock, is replaced only by a successful login and read by getSession,
 * getParam and the pay query builder.
 */
package com.dravovik.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DravoVik
{
    private static final String TAG = "DravoVik";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * A code of 0 carries the session data JSON. Any other code carries {"message":…}. json is
     * never null.
     */
    public static final class CallResult
    {
        public final int code;
        public final String json;
        CallResult(int c, String j) { code = c; json = j == null ? "" : j; }
    }

    private static String session = "{}";

    private DravoVik() {}

    public static CallResult loginFromToken(String tokenResponseJson)
    {
        JSONObject tok = parse(tokenResponseJson);
        // Fails when the input is not JSON or lacks ok:true. The token response's message is
        // reused when present.
        if (tok == null || !tok.optBoolean("ok", false))
        {
            String msg = tok == null ? "" : tok.optString("message", "");
            return new CallResult(-1, failJson(msg.length() == 0 ? "login failed" : msg));
        }
        String token = tok.optString("token", "");
        String adult = tok.optString("adult", "");
        // adult defaults to "2" when missing or empty.
        if (adult.length() == 0) { adult = "2"; }
        if (token.length() == 0) { return new CallResult(-1, failJson("no access_token")); }

        String apiBase = KeepConfig.getApiBase();
        String code = KeepConfig.getCode();
        String appId = KeepConfig.getAppId();
        // Only the token and adult are percent-escaped. The code and app id from config are
        // inserted as they are.
        String url = apiBase + "/channel/" + code + "/" + appId + "/login?access_token="
                + escapeUrl(token)
                + "&adult=" + escapeUrl(adult)
                + "&client=2";
        Log.i(TAG, "gateway login url_len=" + url.length() + " api_base=" + apiBase + " token_len=" + token.length() + " adult=" + adult);
        HttpGetTask task = httpGet(url, "X-DravoVik-Client", "1");
        String body = task.body == null ? "" : task.body;
        // 响应体含会话数据，日志只记长度
        Log.i(TAG, "gateway login status=" + task.status + " body_len=" + body.length());
        // An empty body covers a network exception, an interrupted wait, and an empty reply.
        if (body.length() == 0) { return new CallResult(-1, failJson("GET /login failed")); }

        JSONObject resp = parse(body);
        if (resp == null)
        {
            // A non-JSON body becomes the message, prefixed with the status when it is known and
            // not 200. For example, status 502 with body "Bad Gateway" gives "HTTP 502: Bad
            // Gateway".
            String msg = trim(body);
            if (msg.length() == 0) { msg = "login resp invalid"; }
            if (task.status != 0 && task.status != HttpURLConnection.HTTP_OK) { msg = "HTTP " + task.status + ": " + msg; }
            return new CallResult(-1, failJson(msg));
        }
        int rc = resp.optInt("code", -1);
        JSONObject data = resp.optJSONObject("data");
        // Success needs both code 0 and a data object. Only then is the session replaced.
        if (rc == 0 && data != null)
        {
            String dataJson = data.toString();
            setSession(dataJson);
            return new CallResult(0, dataJson);
        }
        // A code of 0 without data is reported as -1, so callers never see 0 on failure. The
        // message falls back from message to msg, then the trimmed body, then a default.
        int failCode = rc == 0 ? -1 : rc;
        String msg = resp.optString("message", "");
        if (msg.length() == 0) { msg = resp.optString("msg", ""); }
        if (msg.length() == 0) { msg = trim(body); }
        if (msg.length() == 0) { msg = "login failed"; }
        // The status prefix is skipped when the message already begins with "HTTP ".
        if (task.status != 0 && task.status != HttpURLConnection.HTTP_OK && !msg.startsWith("HTTP ")) { msg = "HTTP " + task.status + ": " + msg; }
        Log.i(TAG, "gateway login failed code=" + failCode + " " + msg);
        return new CallResult(failCode, failJson(msg));
    }

    /**
     * Returns 0 only when the gateway answers code 0 with a data.payload object, which is handed
     * to the bridge as JSON text. Every other outcome returns -1, including an empty query. No
     * custom header is sent.
     */
    public static int pay(String paramsJson)
    {
        String query = mergePayQuery(paramsJson);
        if (query.length() == 0) { return -1; }
        String body = httpGet(KeepConfig.getApiBase() + "/pay?" + query, "", "").body;
        if (jsonInt(body, "code", -1) != 0) { return -1; }
        String data = jsonObject(body, "data");
        String payload = jsonObject(data, "payload");
        if (payload.length() == 0) { return -1; }
        DravoVikBridge.pay(payload);
        return 0;
    }

    public static synchronized String getSession() { return session == null ? "{}" : session; }
    public static String getParam(String key)
    {
        if (key == null || key.length() == 0) { return ""; }
        // The session string is reparsed on every call, so a missing key or bad JSON yields "".
        JSONObject obj = parse(getSession());
        if (obj == null) { return ""; }
        return obj.optString(key, "");
    }

    private static synchronized void setSession(String json)
    {
        session = json == null ? "{}" : json;
    }
    private static synchronized String sessionField(String key)
    {
        JSONObject obj = parse(session);
        if (obj == null) { return ""; }
        return obj.optString(key, "");
    }

    /**
     * Copies the caller's top-level params as strings and removes code, channel_uid, pay_url and
     * payUrl. It then fills app_id from config and uid and server_id from the session when they
     * are empty, and drops empty values. The order is insertion order: with config app id A and
     * session uid 7, {"amount":100,"code":"x"} gives amount=100&app_id=A&uid=7.
     */
    private static String mergePayQuery(String paramsJson)
    {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        JSONObject obj = parse(paramsJson);
        if (obj != null)
        {
            Iterator<String> it = obj.keys();
            while (it.hasNext())
            {
                String key = it.next();
                map.put(key, obj.optString(key, ""));
            }
        }
        map.remove("code");
        map.remove("channel_uid");
        map.remove("pay_url");
        map.remove("payUrl");
        if (TextUtils.isEmpty(map.get("app_id"))) { map.put("app_id", KeepConfig.getAppId()); }
        // uid is always put, possibly as "", and an empty value is then dropped by the loop below.
        if (TextUtils.isEmpty(map.get("uid"))) { map.put("uid", sessionField("uid")); }
        if (TextUtils.isEmpty(map.get("server_id")))
        {
            String sid = sessionField("server_id");
            if (sid.length() > 0) { map.put("server_id", sid); }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet())
        {
            if (e.getValue() == null || e.getValue().length() == 0) { continue; }
            if (sb.length() > 0) { sb.append('&'); }
            sb.append(escapeUrl(e.getKey())).append('=').append(escapeUrl(e.getValue()));
        }
        return sb.toString();
    }

    private static JSONObject parse(String json)
    {
        if (json == null || json.length() == 0) { return null; }
        try { return new JSONObject(json); } catch (Exception ignored) { return null; }
    }
    private static String jsonObject(String json, String key)
    {
        JSONObject obj = parse(json);
        if (obj == null) { return ""; }
        JSONObject child = obj.optJSONObject(key);
        return child == null ? "" : child.toString();
    }
    private static int jsonInt(String json, String key, int def)
    {
        JSONObject obj = parse(json);
        return obj == null ? def : obj.optInt(key, def);
    }

    /**
     * Percent-encodes each UTF-8 byte except unreserved characters. Space becomes %20, not +, so
     * "a b/é" gives "a%20b%2F%C3%A9".
     */
    private static String escapeUrl(String s)
    {
        if (s == null || s.length() == 0) { return ""; }
        byte[] bytes = s.getBytes(UTF8);
        StringBuilder out = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++)
        {
            int c = bytes[i] & 0xFF;
            if (isUrlSafe(c)) { out.append((char) c); }
            else
            {
                out.append('%');
                out.append(HEX[(c >> 4) & 0xF]);
                out.append(HEX[c & 0xF]);
            }
        }
        return out.toString();
    }

    private static boolean isUrlSafe(int c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~';
    }

    private static String failJson(String message)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("message", message == null || message.length() == 0 ? "error" : message);
            return obj.toString();
        }
        catch (Exception ignored) { return "{\"message\":\"error\"}"; }
    }

    /**
     * Strips only space, tab, CR and LF, unlike String.trim, which strips every character up to '
     * '.
     */
    private static String trim(String value)
    {
        if (value == null) { return ""; }
        int start = 0;
        int end = value.length();
        while (start < end)
        {
            char c = value.charAt(start);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') { break; }
            start++;
        }
        while (end > start)
        {
            char c = value.charAt(end - 1);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') { break; }
            end--;
        }
        return value.substring(start, end);
    }

    private static HttpGetTask httpGet(String url, String header, String value)
    {
        HttpGetTask task = new HttpGetTask(url, header, value);
        Thread thread = new Thread(task, "DravoVik-http");
        thread.start();
        // body and status are written by the worker and read only after join, which makes those
        // writes visible here. An interrupted wait reports an empty body.
        try { thread.join(); } catch (InterruptedException ignored) { task.body = ""; }
        if (task.body == null) { task.body = ""; }
        return task;
    }

    private static final class HttpGetTask implements Runnable
    {
        private final String url;
        private final String headerName;
        private final String headerValue;
        private String body = "";
        private int status;

        HttpGetTask(String url, String headerName, String headerValue)
        {
            this.url = url;
            this.headerName = headerName;
            this.headerValue = headerValue;
        }

        @Override
        public void run()
        {
            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                // The header is added only for a non-empty name. pay passes "", so it sends none.
                if (headerName != null && headerName.length() > 0)
                {
                    conn.setRequestProperty(headerName, headerValue == null ? "" : headerValue);
                }
                // A status of 0 means no response code could be read.
                try { status = conn.getResponseCode(); } catch (Exception ignored) { status = 0; }
                InputStream in;
                // getInputStream throws for HTTP error statuses, so the error stream is read
                // instead, and error bodies still reach the caller for message extraction.
                try { in = conn.getInputStream(); } catch (Exception ignored) { in = conn.getErrorStream(); }
                if (in == null) { body = ""; return; }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); }
                in.close();
                body = new String(out.toByteArray(), UTF8);
            }
            catch (Exception e)
            {
                Log.w(TAG, "http get failed: " + e.getMessage());
                body = "";
            }
            finally
            {
                if (conn != null) { conn.disconnect(); }
            }
        }
    }
}
