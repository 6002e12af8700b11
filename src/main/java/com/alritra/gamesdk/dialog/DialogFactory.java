package com.alritra.gamesdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.dialog.view.AlriTraDialog;

/** The SDK's dialogs, made and shown over the game's activity. */
public final class DialogFactory {
    private DialogFactory() {
    }

    /** Shows a loading dialog and returns it; null while there is no activity to show it on. */
    public static Dialog loading() {
        Activity act = SDKWrapper.getInstance().getAct();
        if (act == null || act.isFinishing()) {
            return null;
        }
        Dialog dialog = new Loading(act);
        dialog.show();
        return dialog;
    }

    /** A spinner while a request runs (layout alritra_loading). */
    static class Loading extends AlriTraDialog {
        Loading(Activity act) {
            super(act);
        }

        @Override
        protected void bindView() {
        }

        @Override
        protected View getContentView() {
            return LayoutInflater.from(getContext()).inflate(getLayoutId("alritra_loading"), null);
        }
    }
}
