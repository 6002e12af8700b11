/*
 * Hosts one third-party banner View inside a FrameLayout that always measures itself to the
 * advertised dp size. The view tells a weakly held BannerController about every size and
 * visibility change, and each such call carries the generation number it was built with. The
 * controller works the other way through the package-private setters: it installs, resizes or
 * removes the child view, records metadata, and can queue a task to run after the next draw.
 * invalidateBanner retires the view for good: it clears the child views, the pending task and the
 * controller link.
 */
package com.garlelio.sdk.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * 横幅广告视图，使用 FrameLayout 作为容器，内部添加第三方广告 View
 */
public final class TDKBannerView extends FrameLayout {

    /**
     * Written only by setMetadata; volatile, like the other metadata fields, so the public getters
     * on any thread see the latest write.
     */
    private volatile String mid = "";

    /** 广告 ID */
    private volatile String adUnitId = "";

    /** 广告宽度（dp） */
    private volatile int adWidthDp;

    /** 广告高度（dp） */
    private volatile int adHeightDp;

    /**
     * Mirrors the last color given to setBackgroundColor, so getBannerBackgroundColor can report
     * it without reading the background drawable.
     */
    private int backgroundColor = Color.TRANSPARENT;
    /**
     * Cleared only by invalidateBanner and never set again, so a retired view reports itself as
     * not visible from then on.
     */
    private boolean active = true;
    /**
     * At most one pending task; dispatchDraw consumes it.
     */
    private Runnable afterNextDraw;

    /**
     * Held weakly so the view does not keep the controller alive; once it is collected or cleared,
     * every callback below becomes a no-op.
     */
    private final WeakReference<BannerController> controllerRef;
    private final int generation;

    TDKBannerView(Context context, BannerController controller, int generation) {
        super(context);
        this.controllerRef = new WeakReference<>(controller);
        this.generation = generation;
        setClipChildren(true);
        setClipToPadding(true);
        // Calls the super method directly, so the controller is not notified while the view is
        // still being built.
        super.setBackgroundColor(backgroundColor);
    }

    /**
     * 开始自动刷新
     */
    public void startAutoRefresh() {
        // Does nothing if the controller has been collected or invalidateBanner has already
        // cleared the reference.
        BannerController controller = controllerRef.get();
        if (controller != null) {
            controller.setAutoRefresh(this, generation, true);
        }
    }

    /**
     * 停止自动刷新
     */
    public void stopAutoRefresh() {
        BannerController controller = controllerRef.get();
        if (controller != null) {
            controller.setAutoRefresh(this, generation, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lifecycle, focus, scroll and size overrides all forward to notifyVisibilityChanged,
        // so the controller hears about every change that can alter isActuallyVisible.
        notifyVisibilityChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        notifyVisibilityChanged();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        notifyVisibilityChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        notifyVisibilityChanged();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        notifyVisibilityChanged();
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        notifyVisibilityChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        BannerController controller = controllerRef.get();
        // A zero width is skipped. Otherwise the width is passed on in dp: for example, 1080 px at
        // density 2.75 gives round(392.7) = 393 dp.
        if (controller != null && w > 0) {
            controller.onViewWidthChanged(this, generation, pxToDp(w));
        }
        notifyVisibilityChanged();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The task is read and cleared before it is posted, so it runs once per runAfterNextDraw
        // call. Posting it runs it after the current draw pass has finished.
        Runnable task = afterNextDraw;
        afterNextDraw = null;
        if (task != null) {
            post(task);
        }
    }

    public String getMid() {
        return mid;
    }

    /**
     * 广告位 ID
     */
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * 广告宽度（dp）
     */
    public int getAdWidthDp() {
        return adWidthDp;
    }

    /**
     * 广告高度（dp）
     */
    public int getAdHeightDp() {
        return adHeightDp;
    }

    /**
     * Negative sizes are clamped to 0; requestLayout is needed because onMeasure derives the
     * view's size from these fields.
     */
    void setMetadata(String mid, String adUnitId, int adWidthDp, int adHeightDp) {
        this.mid = mid;
        this.adUnitId = adUnitId;
        this.adWidthDp = Math.max(0, adWidthDp);
        this.adHeightDp = Math.max(0, adHeightDp);
        requestLayout();
    }

    /**
     * Replaces any current child. The child gets exact pixel params centered in the frame, and the
     * stored dp size is updated to match.
     */
    void setMediationView(View view, int widthDp, int heightDp) {
        removeAllViews();
        int widthPx = dpToPx(widthDp);
        int heightPx = dpToPx(heightDp);
        addView(view, new FrameLayout.LayoutParams(
                widthPx,
                heightPx,
                Gravity.CENTER));
        this.adWidthDp = Math.max(0, widthDp);
        this.adHeightDp = Math.max(0, heightDp);
        requestLayout();
    }

    void clearMediationView() {
        removeAllViews();
        requestLayout();
    }

    void updateMediationSize(int widthDp, int heightDp) {
        // Only the first child is resized. With no child, only the stored size changes.
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null) {
            LayoutParams params;
            // The child's existing FrameLayout params are reused and mutated; params of any other
            // type are replaced with new centered ones.
            if (child.getLayoutParams() instanceof LayoutParams) {
                params = (LayoutParams) child.getLayoutParams();
            } else {
                params = new LayoutParams(
                        dpToPx(widthDp),
                        dpToPx(heightDp),
                        Gravity.CENTER);
            }
            params.width = dpToPx(widthDp);
            params.height = dpToPx(heightDp);
            params.gravity = Gravity.CENTER;
            child.setLayoutParams(params);
        }
        this.adWidthDp = Math.max(0, widthDp);
        this.adHeightDp = Math.max(0, heightDp);
        requestLayout();
    }

    /**
     * A later call replaces a task that has not run yet. invalidate forces a draw, so dispatchDraw
     * fires even when nothing else has changed.
     */
    void runAfterNextDraw(Runnable task) {
        afterNextDraw = task;
        invalidate();
    }

    void invalidateBanner() {
        active = false;
        afterNextDraw = null;
        removeAllViews();
        controllerRef.clear();
    }

    /** Returns whether this BannerView is currently drawable in its top-level window. */
    boolean isActuallyVisible() {
        // Every cheap check comes first: retired view, detached, hidden window, no window focus,
        // not shown, or fully transparent.
        if (!active || !isAttachedToWindow() || getWindowVisibility() != VISIBLE
                || !hasWindowFocus() || !isShown() || getAlpha() <= 0f) {
            return false;
        }
        ViewParent parent = getParent();
        // Walks up to the first parent that is not a View, which is the window root, and fails on
        // any ancestor that is not VISIBLE or is fully transparent.
        while (parent instanceof View) {
            View ancestor = (View) parent;
            if (ancestor.getVisibility() != VISIBLE || ancestor.getAlpha() <= 0f) {
                return false;
            }
            parent = ancestor.getParent();
        }
        Rect rect = new Rect();
        // getGlobalVisibleRect returns false when the view is clipped away entirely. The
        // empty-area checks also reject a zero-sized rectangle.
        return getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0;
    }

    int getBannerBackgroundColor() {
        return backgroundColor;
    }

    private void notifyVisibilityChanged() {
        // The null check covers calls that arrive before the field is assigned, such as overridden
        // callbacks invoked during superclass construction.
        BannerController controller = controllerRef != null ? controllerRef.get() : null;
        if (controller != null) {
            controller.onViewVisibilityChanged(this, generation);
        }
    }

    private int pxToDp(int px) {
        // The density is floored at 0.1 so the division cannot blow up, and the result is at least
        // 1.
        return Math.max(1, Math.round(px / Math.max(0.1f, getResources().getDisplayMetrics().density)));
    }

    private int dpToPx(int dp) {
        // Rounded and never below 1 px. For example, 320 dp at density 2.75 gives 880 px.
        return Math.max(1, Math.round(dp * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored for the children: each child is measured at exactly the
        // ad size. A size of 0 dp is treated as 1 dp, which gives 3 px at density 2.75.
        int fixedWidthPx = dpToPx(Math.max(1, adWidthDp));
        int fixedHeightPx = dpToPx(Math.max(1, adHeightDp));
        int exactWidthSpec = MeasureSpec.makeMeasureSpec(fixedWidthPx, MeasureSpec.EXACTLY);
        int exactHeightSpec = MeasureSpec.makeMeasureSpec(fixedHeightPx, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(exactWidthSpec, exactHeightSpec);
        }
        int width = Math.max(getSuggestedMinimumWidth(),
                fixedWidthPx + getPaddingLeft() + getPaddingRight());
        int height = Math.max(getSuggestedMinimumHeight(),
                fixedHeightPx + getPaddingTop() + getPaddingBottom());
        // resolveSize still honors the parent's constraints. An AT_MOST spec smaller than the ad
        // plus padding clamps the measured size, and an EXACTLY spec wins outright.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is stored, applied locally and then forwarded to the controller, if one
        // remains, with this view's generation.
        backgroundColor = color;
        super.setBackgroundColor(color);
        BannerController controller = controllerRef != null ? controllerRef.get() : null;
        if (controller != null) {
            controller.setBackgroundColor(this, generation, color);
        }
    }

}
