/*
 * Hands itself to DravoVikBridge.onApplication right after the base onCreate.
 */
package com.dravovik.sdk;

import android.app.Application;

public class DravoVikApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        DravoVikBridge.onApplication(this);
    }
}
