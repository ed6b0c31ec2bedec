package com.dravovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 3: the signed config in the assets, its rules and its getters. */
public class ConfigTest extends SdkTest
{
    @Test
    public void wronglySignedOrUnsignedConfigIsRefused() throws Exception
    {
        // The tests' assets hold a dravovik.json whose sign is 64 bytes that no key made.
        ShadowLog.clear();
        assertFalse(KeepConfig.load(RuntimeEnvironment.getApplication()));
        assertTrue(ShadowLog.getLogsForTag("DravoVik").stream().anyMatch(l -> l.msg.contains("sign verify failed")));
        assertEquals("", KeepConfig.getCode());
        JSONObject unsigned = new JSONObject("{\"code\":\"c1\",\"app_id\":\"A1\"}");
        assertFalse(KeepConfig.verifyObject(unsigned));
        assertFalse(KeepConfig.verifyObject(unsigned.put("sign", "AAAA")));
    }

    @Test
    public void signedStringSortsScalarFields() throws Exception
    {
        JSONObject o = new JSONObject("{\"b\":true,\"a\":2,\"c\":1.5,\"n\":{\"x\":1},\"l\":[1],\"sign\":\"s\"}");
        assertEquals("a=2&b=1&c=1.500000", KeepConfig.canonicalQuery(o));
    }

    @Test
    public void codeAndAppIdFallBackAndApiBaseDefaults() throws Exception
    {
        accept("{\"channel_code\":\"c2\",\"sdk_app_id\":\"A2\"}");
        assertEquals("c2", KeepConfig.getCode());
        assertEquals("A2", KeepConfig.getAppId());
        assertEquals("https://api.sdkhost.example", KeepConfig.getApiBase());
        accept("{\"code\":\" c1 \",\"channel_code\":\"c2\",\"app_id\":\"A1\",\"api_base\":\"http://gw.example//\"}");
        assertEquals("c1", KeepConfig.getCode());
        assertEquals("A1", KeepConfig.getAppId());
        assertEquals("http://gw.example", KeepConfig.getApiBase());
        KeepConfig.reset();
        assertEquals("", KeepConfig.getApiBase());
    }
}
