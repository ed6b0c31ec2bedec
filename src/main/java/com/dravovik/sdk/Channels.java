/*
 * Loads one fixed class by reflection and returns a new instance as a Channel. It returns null
 * when the code is empty, when the class cannot be loaded or constructed, or when the instance is
 * not a Channel.
 */
package com.dravovik.sdk;

import android.text.TextUtils;
import android.util.Log;

public final class Channels
{
    public static final String IMPL = "com.dravovik.channel.ChannelImpl";

    private Channels() {}

    /**
     * The code only gates the call and appears in log lines. The same IMPL class is loaded for
     * every non-empty code.
     */
    public static Channel open(String code)
    {
        if (TextUtils.isEmpty(code)) { return null; }
        try
        {
            Object obj = Class.forName(IMPL).getDeclaredConstructor().newInstance();
            if (obj instanceof Channel)
            {
                Log.i("DravoVik", "channel " + code + " -> " + IMPL);
                return (Channel) obj;
            }
            Log.w("DravoVik", IMPL + " is not Channel");
        }
        catch (Throwable t)
        {
            Log.w("DravoVik", "channel " + code + " " + IMPL + " " + t);
        }
        return null;
    }
}
