/*
 * Shows a one-button agreement dialog with terms and privacy links, hosted in its own activity,
 * and reports the choice to a caller. show stores the callback in static state, registers an
 * application-wide lifecycle listener and launches the activity. The activity writes the answer to
 * the static result and finishes. The listener then hands that answer, together with the next
 * non-dialog activity to resume, to the callback and unregisters itself. Because this state is
 * static, only one dialog can be in flight at a time.
 */
package com.garlelio.sdk.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlelio.sdk.infra.Logger;

import java.util.Locale;

public final class PrivacyDialogActivity extends Activity {
    /**
     * Receives the resumed activity that follows the dialog, which need not be the one that called
     * show, plus the user's answer.
     */
    interface Completion { void complete(Activity result, boolean accepted); }
    private static Completion completion;
    /**
     * Null means no answer yet; the listener waits for a non-null value before completing.
     */
    private static Boolean result;
    private AlertDialog dialog;

    static void show(Activity source, PrivacyPolicyConfig config, Completion callback) {
        // A call made while another dialog is pending returns at once, and its callback is never
        // invoked.
        if (completion != null) { Logger.w("PrivacyDialog", "Dialog already active"); return; }
        completion = callback; result = null;
        Application app = source.getApplication();
        Application.ActivityLifecycleCallbacks listener = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {
                // Waiting for a non-dialog activity to resume means the callback runs on the
                // screen the user returns to, after the dialog has gone.
                if (!(a instanceof PrivacyDialogActivity) && result != null) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    Completion c = completion; boolean accepted = result;
                    // The statics are cleared before calling back, so the callback may open a new
                    // dialog.
                    completion = null; result = null;
                    if (c != null) c.complete(a, accepted);
                }
            }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        };
        app.registerActivityLifecycleCallbacks(listener);
        // A blank or missing configured name falls back to the app's label.
        String name = config.gameName == null || config.gameName.trim().isEmpty() ? source.getApplicationInfo().loadLabel(source.getPackageManager()).toString() : config.gameName;
        Intent intent = new Intent(source, PrivacyDialogActivity.class)
            .putExtra("name", name).putExtra("terms", config.termsUrl)
            .putExtra("privacy", config.privacyUrl).putExtra("locale", config.locale);
        try {
            source.startActivity(intent);
            source.overridePendingTransition(0, 0);
        } catch (Exception e) {
            // A launch failure undoes the registration and the state, then reports a decline
            // synchronously on the calling activity.
            app.unregisterActivityLifecycleCallbacks(listener);
            completion = null; result = null;
            Logger.w("PrivacyDialog", "Cannot launch privacy dialog", e);
            callback.complete(source, false);
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a pending completion there is nobody to report to, so the activity closes
        // without showing anything.
        if (completion == null) { finish(); overridePendingTransition(0, 0); return; }
        overridePendingTransition(0, 0);
        String rawLocale = getIntent().getStringExtra("locale");
        // The device locale matters only when no explicit locale extra is set; see usePortuguese.
        String locale = getResources().getConfiguration().locale.toLanguageTag();
        if (locale == null || locale.isEmpty())
            locale = Locale.getDefault().toLanguageTag();
        boolean ptBr = PrivacyPolicyConfig.usePortuguese(rawLocale, locale);
        String terms = ptBr ? "Termos de Uso" : "Terms of Use";
        String privacy = ptBr ? "Política de Privacidade" : "Privacy Policy";
        String button = ptBr ? "Aceitar e continuar" : "Agree and Continue";
        String title = getIntent().getStringExtra("name");
        // The link labels are placed into the text itself so that addLink can find them by
        // searching.
        String text = ptBr ? "Boas-vindas a " + title + "!\nLeia e aceite nossos " + terms + " e nossa " + privacy + "."
            : "Welcome to " + title + "!\nPlease read and accept our " + terms + " and " + privacy + ".";
        SpannableString message = new SpannableString(text);
        addLink(message, terms, getIntent().getStringExtra("terms"));
        addLink(message, privacy, getIntent().getStringExtra("privacy"));

        // Design constants: translucent card with a blue action button
        final int iosBlue = Color.rgb(0, 122, 255);
        final int radiusDp = 32;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(32), dp(32), dp(32), dp(28));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.argb(230, 255, 255, 255));
        card.setCornerRadius(dp(radiusDp));
        root.setBackground(card);

        TextView body = new TextView(this);
        body.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 26) body.setDefaultFocusHighlightEnabled(false);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        body.setTextColor(Color.BLACK);
        body.setHighlightColor(Color.TRANSPARENT);
        body.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 28) body.setLineHeight(dp(26));
        else body.setLineSpacing(dp(6), 1.0f);
        body.setText(message);
        body.setMovementMethod(LinkMovementMethod.getInstance());
        // Caps the text at 55% of the screen height; the link movement method lets any overflow
        // scroll.
        body.setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.55f));
        root.addView(body, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cta = new Button(this);
        cta.setId(android.R.id.button1);
        cta.setText(button); cta.setAllCaps(false); cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cta.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        cta.setTextColor(Color.WHITE);
        cta.setMinHeight(dp(44));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(iosBlue);
        bg.setCornerRadius(dp(12));
        cta.setBackground(bg);
        cta.setStateListAnimator(null);
        cta.setElevation(0f);
        // Only this button reports acceptance; every other exit reports false.
        cta.setOnClickListener(v -> finishWith(true));
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        ctaParams.topMargin = dp(28);
        root.addView(cta, ctaParams);

        // Cancelling, for example with the back key while the dialog has focus, counts as
        // declining.
        dialog = new AlertDialog.Builder(this)
            .setView(root)
            .setOnCancelListener(d -> finishWith(false))
            .create();
        dialog.setCanceledOnTouchOutside(false); // touching outside must not dismiss it
        if (dialog.getWindow() != null) dialog.getWindow().setWindowAnimations(0);
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setWindowAnimations(0);
        cta.requestFocus();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.70f;
            window.setAttributes(attrs);
            // Width is the smaller of screen width minus 40dp and 328dp; a 720px screen at density
            // 2 gives min(640, 656) = 640px.
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(328)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void addLink(SpannableString text, String label, String url) {
        // Finds the first occurrence of the label, and the span covers exactly its characters.
        int start = text.toString().indexOf(label);
        text.setSpan(new ClickableSpan() { @Override public void onClick(View v) {
            // A failure to open the link, such as no app handling it, is logged and the dialog
            // stays open.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e) { Logger.w("PrivacyDialog", "Cannot open policy link", e); }
        } @Override public void updateDrawState(TextPaint p) { p.setColor(Color.rgb(0, 122, 255)); p.setUnderlineText(true); } }, start, start + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Rounds to the nearest pixel: 44dp at density 2.625 is 115.5, and adding 0.5 then truncating
     * gives 116.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Only records the answer; delivery waits until the lifecycle listener sees the next activity
     * resume.
     */
    private void finishWith(boolean accepted) { result = accepted; finish(); overridePendingTransition(0, 0); }
    @Override public void onBackPressed() { finishWith(false); }
    /**
     * A dialog finished by any other path without an answer counts as declined. A destroy that is
     * not finishing, such as a configuration change, leaves the answer unset. Dismissing the
     * AlertDialog avoids leaking its window.
     */
    @Override protected void onDestroy() { if (isFinishing() && completion != null && result == null) result = false; if (dialog != null) dialog.dismiss(); super.onDestroy(); }
}
