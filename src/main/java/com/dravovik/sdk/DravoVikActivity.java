/*
 * Waits for DravoVikPrivacy.ensure to call back before attaching itself to DravoVikBridge, then
 * forwards lifecycle events, new intents and activity results to the bridge. The bridgeAttached
 * flag gates every forward, so events that arrive before the callback are not passed on. Start,
 * restart, resume, new-intent and result are forwarded after the super call. Pause, stop and
 * destroy are forwarded before it.
 */
package com.dravovik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DravoVikActivity extends Activity
{
    private boolean bridgeAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DravoVikPrivacy.ensure(this, new AttachBridgeContinue(this));
    }

    private void attachBridge()
    {
        // The flag makes repeated onContinue calls harmless, so attach runs at most once per
        // instance.
        if (bridgeAttached) { return; }
        bridgeAttached = true;
        DravoVikBridge.attach(this);
    }

    private static final class AttachBridgeContinue implements DravoVikPrivacy.ContinueCallback
    {
        /**
         * A static class with an explicit host reference, whose onContinue only calls attachBridge
         * on that host.
         */
        private final DravoVikActivity host;

        AttachBridgeContinue(DravoVikActivity host)
        {
            this.host = host;
        }

        @Override
        public void onContinue()
        {
            host.attachBridge();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (bridgeAttached) { DravoVikBridge.forwardStart(this); }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (bridgeAttached) { DravoVikBridge.forwardRestart(this); }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (bridgeAttached) { DravoVikBridge.forwardResume(this); }
    }

    @Override
    protected void onPause()
    {
        if (bridgeAttached) { DravoVikBridge.forwardPause(this); }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        if (bridgeAttached) { DravoVikBridge.forwardStop(this); }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        if (bridgeAttached) { DravoVikBridge.forwardDestroy(this); }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (bridgeAttached) { DravoVikBridge.forwardNewIntent(this, intent); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (bridgeAttached) { DravoVikBridge.forwardResult(this, requestCode, resultCode, data); }
    }
}
