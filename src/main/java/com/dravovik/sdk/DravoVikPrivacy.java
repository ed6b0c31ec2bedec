/*
 * Holds the host back until the user gives one-time consent to the user agreement and privacy
 * policy, stored as a boolean in private shared preferences. ensure continues at once when consent
 * is already stored, when the config cannot be loaded, or when neither URL is configured.
 * Otherwise it shows a non-cancelable dialog on the UI thread, where each agreement label becomes
 * a tappable link to its URL. "Agree" saves consent and calls the callback; "exit" finishes the
 * activity and ends the process without calling it.
 */
package com.dravovik.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public final class DravoVikPrivacy {

    private DravoVikPrivacy() {}

    public static boolean isAgreed(Context ctx) {
        if (ctx == null) return false;
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREE, false);
    }

    public static void setAgreed(Context ctx, boolean agreed) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AGREE, agreed).apply();
    }

    /**
     * If the host or callback is null, this returns silently and the callback is never called.
     */
    public static void ensure(final Activity host, final ContinueCallback callback) {
        if (host == null || callback == null) return;

        if (isAgreed(host)) {
            callback.onContinue();
            return;
        }

        // A failed config load skips the dialog instead of blocking the host.
        if (!KeepConfig.load(host)) {
            callback.onContinue();
            return;
        }
        JSONObject cfg = KeepConfig.raw();
        // Missing or whitespace-only URLs become empty strings after the trim.
        final String privacyUrl = cfg == null ? "" : cfg.optString("privacy_url", "").trim();
        final String userUrl = cfg == null ? "" : cfg.optString("user_agreement_url", "").trim();
        // The dialog appears when at least one URL is set. For example, with privacy_url set and
        // user_agreement_url empty, it shows with only the privacy label linked.
        if (TextUtils.isEmpty(privacyUrl) && TextUtils.isEmpty(userUrl)) {
            callback.onContinue();
            return;
        }

        // The dialog is built on the UI thread, so ensure itself can be called off that thread.
        host.runOnUiThread(new Runnable() {
            @Override public void run() {
                showDialog(host, privacyUrl, userUrl, callback);
            }
        });
    }

    private static void showDialog(final Activity host,
                                   final String privacyUrl,
                                   final String userUrl,
                                   final ContinueCallback callback) {
        TextView message = new TextView(host);
        // Converts 16dp to pixels; for example, density 2.0 gives 32px of padding.
        int dp16 = (int) (16 * host.getResources().getDisplayMetrics().density);
        message.setPadding(dp16, dp16, dp16, dp16);
        message.setTextSize(15);
        // This is needed so that taps on the ClickableSpan ranges in the TextView are dispatched.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(buildMessage(host, privacyUrl, userUrl));

        // The dialog is not cancelable, so back presses and outside taps cannot dismiss it; only
        // the two buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("用户协议和隐私政策")
                .setView(message)
                .setCancelable(false)
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        host.finish();
                        // Ends the process after finishing the activity, so the callback is never
                        // reached on this path.
                        System.exit(0);
                    }
                })
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Consent is stored before continuing, so the next ensure call skips the
                        // dialog.
                        setAgreed(host, true);
                        callback.onContinue();
                    }
                })
                .create();
        dialog.show();
    }

    private static SpannableString buildMessage(Context ctx, String privacyUrl, String userUrl) {
        // The labels are also used to find the link ranges, so they must appear verbatim in body.
        String userLabel = "《用户协议》";
        String privacyLabel = "《隐私政策》";
        String body = "请认真阅读并同意" + userLabel + "和" + privacyLabel + "的全部内容。\n"
                + "点击“同意”即表示您已阅读并同意全部条款。\n"
                + "若您不同意，将无法继续使用本服务。";
        SpannableString span = new SpannableString(body);
        linkify(ctx, span, body, userLabel, userUrl);
        linkify(ctx, span, body, privacyLabel, privacyUrl);
        return span;
    }

    private static void linkify(final Context ctx, SpannableString span, String body,
                                final String label, final String url) {
        // An empty URL leaves its label as plain text.
        if (TextUtils.isEmpty(url)) return;
        // indexOf finds only the first occurrence. For the user label, which follows eight
        // characters of text, start is 8 and end is 14.
        int start = body.indexOf(label);
        if (start < 0) return;
        int end = start + label.length();
        span.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                try {
                    // Opens the URL with whatever activity handles ACTION_VIEW; failures, such as
                    // no handler being present, are swallowed.
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public interface ContinueCallback { void onContinue(); }

    /**
     * The preference file and key that hold the consent flag; renaming either one forgets earlier
     * consent.
     */
    private static final String PREFS = "dravovik_privacy";
    private static final String KEY_AGREE = "agreed";
}
