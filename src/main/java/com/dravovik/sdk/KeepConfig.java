/*
 * Reads a JSON config from the first usable app asset and accepts it only if its sign field is a
 * valid ECDSA signature (P-256, SHA-256) over a canonical string of its other scalar fields. The
 * accepted object is cached for the synchronized getters. load must succeed before the getters
 * return anything but empty strings, and reset clears the cache so the next load reads the assets
 * again. Verification rebuilds the signed string with canonicalQuery, turns the 64-byte r||s
 * signature into DER with p1363ToDer, and checks it against a key built from fixed curve
 * coordinates.
 */
package com.dravovik.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeepConfig
{
    private static final String TAG = "DravoVik";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Paths are tried in this order. An asset that is missing, empty or not valid JSON falls
     * through to the next path.
     */
    private static final String[] ASSET_PATHS = new String[] { "bin/Data/StreamingAssets/dravovik.json", "StreamingAssets/dravovik.json", "dravovik.json" };

    // dravovik.json sign 验签公钥（P-256 坐标 x/y）
    private static final String PUBLIC_X_B64 = "Q4FhARZsgwiASwfDaJ13/MTXfej91AVXqyNUmNvfgA4=";
    private static final String PUBLIC_Y_B64 = "kHCnBa4Uw5qwIm8IgDmgeigC82fPzWwUm3DHH4kiglU=";

    /**
     * cached and loaded are set together, and only after the signature and required-key checks
     * pass. The getters key off cached alone.
     */
    private static JSONObject cached;
    private static boolean loaded;

    private KeepConfig() {}

    public static synchronized boolean load(Context ctx)
    {
        // A successful earlier load short-circuits, so assets are read at most once until reset.
        if (loaded && cached != null) { return true; }
        if (ctx == null) { return false; }
        Context app = ctx.getApplicationContext();
        if (app == null) { app = ctx; }
        JSONObject obj = readJson(app);
        if (obj == null)
        {
            Log.w(TAG, "KeepConfig: dravovik.json not found");
            return false;
        }
        if (!verifyObject(obj))
        {
            Log.w(TAG, "KeepConfig: dravovik.json sign verify failed");
            return false;
        }
        // channel_code and sdk_app_id are used only when code or app_id is absent. A present but
        // blank primary key still yields an empty value and fails the check below.
        String code = obj.optString("code", obj.optString("channel_code", "")).trim();
        String appId = obj.optString("app_id", obj.optString("sdk_app_id", "")).trim();
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(appId))
        {
            Log.w(TAG, "KeepConfig: code/app_id empty");
            return false;
        }
        cached = obj;
        loaded = true;
        Log.i(TAG, "KeepConfig load ok sign verified app_id=" + appId + " code=" + code + " game_type=" + obj.optString("game_type", ""));
        return true;
    }

    public static synchronized void reset() { cached = null; loaded = false; }
    public static synchronized String getCode()
    {
        if (cached == null) { return ""; }
        return cached.optString("code", cached.optString("channel_code", "")).trim();
    }
    public static synchronized String getAppId()
    {
        if (cached == null) { return ""; }
        return cached.optString("app_id", cached.optString("sdk_app_id", "")).trim();
    }
    public static synchronized String getApiBase()
    {
        if (cached == null) { return ""; }
        // Trailing slashes are stripped so callers can append "/path" directly. For example, a
        // value ending in "//" loses both slashes.
        String v = cached.optString("api_base", "https://api.sdkhost.example").trim();
        while (v.endsWith("/")) { v = v.substring(0, v.length() - 1); }
        return v;
    }
    public static synchronized String getString(String key)
    {
        if (cached == null || TextUtils.isEmpty(key)) { return ""; }
        return cached.optString(key, "").trim();
    }
    /**
     * Returns the cached object itself rather than a copy, so a caller's edits change what later
     * getters return.
     */
    public static synchronized JSONObject raw() { return cached; }

    private static JSONObject readJson(Context app)
    {
        for (int i = 0; i < ASSET_PATHS.length; i++)
        {
            String s = readAsset(app, ASSET_PATHS[i]);
            if (!TextUtils.isEmpty(s))
            {
                // A parse failure is swallowed and the loop moves on to the next path.
                try { return new JSONObject(s); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns the whole asset as UTF-8 text, or "" on any failure, including a missing file. The
     * stream is closed in finally on every path.
     */
    private static String readAsset(Context ctx, String path)
    {
        InputStream in = null;
        try
        {
            in = ctx.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); }
            return new String(out.toByteArray(), UTF8);
        }
        catch (Exception ignored) { return ""; }
        finally
        {
            try { if (in != null) { in.close(); } } catch (Exception ignored) {}
        }
    }

    /**
     * Returns false for a missing sign, an empty canonical string, a signature that is not exactly
     * 64 bytes after Base64 decoding, or any exception during decoding or verification.
     */
    static boolean verifyObject(JSONObject obj)
    {
        if (obj == null) { return false; }
        String sign = obj.optString("sign", "");
        if (TextUtils.isEmpty(sign)) { return false; }
        String canonical = canonicalQuery(obj);
        if (TextUtils.isEmpty(canonical)) { return false; }
        try
        {
            byte[] raw = Base64.decode(sign, Base64.DEFAULT);
            // Only the raw r||s form is accepted, 32 bytes each for P-256. Java's verifier expects
            // DER, hence the conversion.
            if (raw == null || raw.length != 64) { return false; }
            byte[] der = p1363ToDer(raw);
            ECPublicKey pub = publicKey();
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            sig.update(canonical.getBytes(UTF8));
            return sig.verify(der);
        }
        catch (Exception e)
        {
            Log.w(TAG, "KeepConfig verify error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Joins key=value pairs with & over every top-level key except sign, skipping null values,
     * nested objects and arrays. Values are not URL-escaped. For example,
     * {"b":true,"a":2,"sign":"…"} gives a=2&b=1.
     */
    static String canonicalQuery(JSONObject obj)
    {
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> it = obj.keys();
        while (it.hasNext())
        {
            String key = it.next();
            if ("sign".equals(key)) { continue; }
            Object val = obj.opt(key);
            if (val == null || val == JSONObject.NULL || val instanceof JSONObject || val instanceof JSONArray) { continue; }
            keys.add(key);
        }
        // Sorting by natural String order makes the result independent of the key order in the
        // JSON text.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++)
        {
            String key = keys.get(i);
            String value = fieldPlain(obj.opt(key));
            if (i > 0) { sb.append('&'); }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }

    /**
     * Booleans become 1 or 0. Double and Float are printed with %f, so 1.5 gives 1.500000. Other
     * numbers are truncated to long text, and everything else uses String.valueOf.
     */
    private static String fieldPlain(Object value)
    {
        if (value == null || value == JSONObject.NULL) { return ""; }
        if (value instanceof Boolean) { return ((Boolean) value).booleanValue() ? "1" : "0"; }
        if (value instanceof Double || value instanceof Float)
        {
            return String.format(Locale.US, "%f", ((Number) value).doubleValue());
        }
        if (value instanceof Number) { return Long.toString(((Number) value).longValue()); }
        return String.valueOf(value);
    }

    /**
     * Builds the public key from the unsigned big-endian x and y coordinates on secp256r1
     * parameters obtained through AlgorithmParameters.
     */
    private static ECPublicKey publicKey() throws Exception
    {
        byte[] x = Base64.decode(PUBLIC_X_B64, Base64.DEFAULT);
        byte[] y = Base64.decode(PUBLIC_Y_B64, Base64.DEFAULT);
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
        ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        KeyFactory kf = KeyFactory.getInstance("EC");
        return (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(point, spec));
    }

    // ECDSA P1363(r||s) -> ASN.1 DER
    static byte[] p1363ToDer(byte[] p1363)
    {
        // Splits the signature into 32-byte r and s, drops their leading zeros, encodes each as a
        // DER INTEGER, and wraps both in a SEQUENCE (0x30). Two 32-byte values with the top bit
        // set each give 02 21 00 followed by 32 bytes, for a body of 70 written as the single
        // length byte 0x46.
        byte[] r = stripLeadingZeros(p1363, 0, 32);
        byte[] s = stripLeadingZeros(p1363, 32, 32);
        byte[] rDer = derInteger(r);
        byte[] sDer = derInteger(s);
        int body = rDer.length + sDer.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(2 + body + 2);
        out.write(0x30);
        writeDerLength(out, body);
        try
        {
            out.write(rDer);
            out.write(sDer);
        }
        catch (Exception ignored) {}
        return out.toByteArray();
    }

    private static byte[] stripLeadingZeros(byte[] src, int off, int len)
    {
        int start = off;
        int end = off + len;
        // At least one byte is kept, so an all-zero value still encodes as 02 01 00.
        while (start < end - 1 && src[start] == 0) { start++; }
        byte[] r = new byte[end - start];
        System.arraycopy(src, start, r, 0, r.length);
        return r;
    }

    private static byte[] derInteger(byte[] mag)
    {
        // A set high bit would read as negative in DER, so a 0x00 byte is prepended. With at most
        // 32 magnitude bytes the length stays at most 33 and fits in one byte.
        boolean neg = (mag[0] & 0x80) != 0;
        int len = mag.length + (neg ? 1 : 0);
        byte[] out = new byte[2 + len];
        out[0] = 0x02;
        out[1] = (byte) len;
        int o = 2;
        if (neg) { out[o++] = 0x00; }
        System.arraycopy(mag, 0, out, o, mag.length);
        return out;
    }

    /**
     * Uses the short form below 128, then 0x81 with one byte, otherwise 0x82 with two bytes.
     * Signature bodies here are at most 70 bytes, so the short form applies.
     */
    private static void writeDerLength(ByteArrayOutputStream out, int len)
    {
        if (len < 0x80) { out.write(len); return; }
        if (len < 0x100)
        {
            out.write(0x81);
            out.write(len);
            return;
        }
        out.write(0x82);
        out.write((len >> 8) & 0xFF);
        out.write(len & 0xFF);
    }
}
