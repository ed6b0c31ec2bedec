package com.dravovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dravovik.channel.ChannelImpl;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 (app start), 2 (activity start and consent) and 10 (host messages). */
public class AppTest extends SdkTest
{
    private static final String URLS = "{\"code\":\"c1\",\"app_id\":\"A1\",\"privacy_url\":\"https://p.example/privacy\",\"user_agreement_url\":\"https://p.example/user\"}";

    @Test
    public void appStartHandsTheApplicationToTheChannel() throws Exception
    {
        DravoVikApplication app = (DravoVikApplication) RuntimeEnvironment.getApplication();
        accept("{\"code\":\"c1\",\"app_id\":\"A1\"}");
        app.onCreate();
        assertEquals("[onApplication DravoVikApplication]", ChannelImpl.calls.toString());
    }

    @Test
    public void activityAttachesAtOnceWithoutConfigOrWithConsent() throws Exception
    {
        DravoVikActivity a = Robolectric.buildActivity(DravoVikActivity.class).setup().get();
        assertEquals(a, DravoVikBridge.host());
        accept(URLS);
        DravoVikPrivacy.setAgreed(a, true);
        DravoVikActivity b = Robolectric.buildActivity(DravoVikActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(b, DravoVikBridge.host());
    }

    @Test
    public void consentDialogAgreeStoresConsentAndAttaches() throws Exception
    {
        accept(URLS);
        DravoVikActivity a = Robolectric.buildActivity(DravoVikActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(DravoVikBridge.host());

        Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (ClickableSpan span : spans)
        {
            span.onClick(null);
            String label = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(label.equals("《用户协议》") ? "https://p.example/user" : "https://p.example/privacy", opened.getDataString());
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DravoVikPrivacy.isAgreed(a));
        assertEquals(a, DravoVikBridge.host());
        assertEquals("attach DravoVikActivity", ChannelImpl.calls.get(0));
    }

    @Test
    public void consentDialogExitFinishesTheActivity() throws Exception
    {
        accept(URLS);
        DravoVikActivity a = Robolectric.buildActivity(DravoVikActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // 退出 ends the process after finishing; the test keeps its JVM by refusing that exit.
        System.setSecurityManager(new SecurityManager()
        {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try
        {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (SecurityException expected) {}
        finally { System.setSecurityManager(null); }
        assertTrue(a.isFinishing());
        assertNull(DravoVikBridge.host());
        assertFalse(DravoVikPrivacy.isAgreed(a));
    }

    @Test
    public void hostMessagesCarryTypeAndJson()
    {
        DravoVikBridge.post("pay", "{\"a\":1}");
        DravoVikBridge.post("exit", (String) null);
        DravoVikBridge.emitTokenFail("boom");
        assertEquals("[pay {\"a\":1}, exit {}, login {\"code\":-1,\"json\":\"{\\\"message\\\":\\\"boom\\\"}\"}]", messages.toString());
    }
}
