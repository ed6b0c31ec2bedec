/*
 * One channel's sign-in and billing SDK as DravoVikBridge drives it: the application and activity
 * lifecycle, then login, quit, pay and role reports. Channels.open creates the implementation by
 * reflection. Results go back to the bridge through DravoVikBridge.post.
 */
package com.dravovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public interface Channel
{
    void onApplication(Application app);
    void attach(Activity a);
    void detach(Activity a);
    void onStart(Activity a);
    void onRestart(Activity a);
    void onResume(Activity a);
    void onPause(Activity a);
    void onStop(Activity a);
    void onDestroy(Activity a);
    void onNewIntent(Activity a, Intent intent);
    void onActivityResult(Activity a, int requestCode, int resultCode, Intent data);
    void login();
    void quit();
    void pay(String json);
    void reportRole(String json);
}
