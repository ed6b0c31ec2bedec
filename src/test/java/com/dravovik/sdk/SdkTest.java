package com.dravovik.sdk;

import com.dravovik.channel.ChannelImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clears the SDK's static state before each test and records every host message as "type json". */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest
{
    protected final List<String> messages = new CopyOnWriteArrayList<String>();

    @Before
    public void resetSdk() throws Exception
    {
        set(DravoVikBridge.class, "channel", null);
        set(DravoVikBridge.class, "activity", null);
        set(DravoVik.class, "session", "{}");
        KeepConfig.reset();
        ChannelImpl.calls.clear();
        DravoVikBridge.setHostListener((type, json) -> messages.add(type + " " + json));
    }

    /** Puts a config into KeepConfig as an accepted load leaves it; the signature check is not touched. */
    protected static void accept(String json) throws Exception
    {
        set(KeepConfig.class, "cached", new JSONObject(json));
        set(KeepConfig.class, "loaded", true);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
