/*
 * Base class for SDK dialogs that look up views and layouts by resource name. onCreate makes the
 * dialog non-cancelable, untitled and fullscreen, and on newer devices can extend it into the
 * short-edge display cutout. It then sets the subclass's content view and calls bindView, where
 * subclasses wire up their views. A close button bound with bindCloseBtn notifies its listener and
 * dismisses the dialog when clicked. setSize and setDefaultSize center the window at a fixed size.
 */
package com.alritra.gamesdk.dialog.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.dialog.SDKDialog;
import com.alritra.gamesdk.util.ResourceUtil;

/**
 * 对话框
 */
public abstract class AlriTraDialog extends Dialog implements View.OnClickListener {
    private ImageView closeBtn = null;
    private SDKDialog.Base listener = null;
    private String closeBtnId = null;

    public AlriTraDialog(Context context) {
        super(context);
    }

    public AlriTraDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AlriTraDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Looks the button up in the given dialog by resource name. The id must exist there, since
     * setClickListener calls setOnClickListener on the result.
     */
    protected void bindCloseBtn(Dialog dialog, String close_btn_id, SDKDialog.Base listener) {
        this.listener = listener;
        this.closeBtnId = close_btn_id;
        this.closeBtn = dialog.findViewById(getId(closeBtnId));
        setClickListener(closeBtn);
    }

    protected abstract void bindView();

    /**
     * Subclasses return false to keep the window out of the display cutout area.
     */
    protected boolean enableShortEdge() {
        return true;
    }

    public View findViewById(String id) {
        return findViewById(getId(id));
    }

    protected abstract View getContentView();

    protected int getId(String name) {
        return ResourceUtil.getId(getContext(), name);
    }

    protected int getLayoutId(String name) {
        return ResourceUtil.getLayoutId(getContext(), name);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored here. The listener's onClose runs before dismiss.
        if (!TextUtils.isEmpty(closeBtnId) && v.getId() == getId(closeBtnId)) {
            if (null != listener) {
                listener.onClose();
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        Window window = getWindow();
        // requestFeature has to come before setContentView below, because Android rejects it once
        // content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cutout mode field only exists from Android P, hence the version check.
        if(enableShortEdge() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        setContentView(getContentView());
        bindView();
    }

    protected void setClickListener(View view) {
        view.setOnClickListener(AlriTraDialog.this);
    }

    protected void setDefaultSize() {
        Activity act = SDKWrapper.getInstance().getAct();
        Display display = act.getWindowManager().getDefaultDisplay();
        // Uses 80% of the width and 70% of the height of the SDK activity's display, not the
        // dialog's own context. For example, 1920 by 1080 gives 1536 by 756.
        int width = (int) (display.getWidth() * 0.8);
        int height = (int) (display.getHeight() * 0.7);
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        Window dialogWindow = getWindow();
        // Gravity and size are written into the window's layout params, and setAttributes applies
        // them even when the dialog is already showing.
        if (null != dialogWindow) {
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.height = height;
            lp.width = width;
            dialogWindow.setAttributes(lp);
        }
    }
}
