// Replacement for FancyShowCaseView (library me.toptas.fancyshowcase, not served here): an overlay over the activity
// in the given colour that rings the focused view and shows the custom layout; a tap or removeView() takes it away
// and tells the DismissListener.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * Coloured overlay added to the activity's window that outlines one focused view and holds an
 * optional custom layout; the Builder sets its fields before show(), and a tap or removeView()
 * detaches it and calls onDismiss.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private View focus;
    private int color = Color.BLACK, layout;
    private double radiusFactor = 1;
    private OnViewInflateListener inflateListener;
    private DismissListener dismissListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private FancyShowCaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setOnClickListener(v -> removeView());
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /** Puts the overlay over the activity; the custom view's listener runs once the overlay is in the window. */
    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (layout != 0) {
            final View custom = LayoutInflater.from(activity).inflate(layout, this, false);
            addView(custom);
            if (inflateListener != null) post(() -> inflateListener.onViewInflated(custom));
        }
    }

    /** Takes the overlay away (once) and tells the dismiss listener. */
    public void removeView() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (dismissListener != null) dismissListener.onDismiss(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Unlike the library, which leaves the focused area clear, this stub paints the colour
        // over everything and only outlines the focused view in white.
        canvas.drawColor(color);
        if (focus == null || !focus.isShown()) return;
        int[] f = new int[2], o = new int[2];
        focus.getLocationInWindow(f);
        getLocationInWindow(o);
        float l = f[0] - o[0], t = f[1] - o[1], w = focus.getWidth(), h = focus.getHeight();
        if (radiusFactor > 0)
            canvas.drawCircle(l + w / 2, t + h / 2, (float) (radiusFactor * Math.max(w, h) / 2) + paint.getStrokeWidth(), paint);
        else
            canvas.drawRect(l, t, l + w, t + h, paint);
    }

    public static class Builder {
        private final FancyShowCaseView view;

        public Builder(Activity activity) {
            view = new FancyShowCaseView(activity);
        }

        public Builder focusOn(View focus) {
            view.focus = focus;
            return this;
        }

        public Builder backgroundColor(int color) {
            view.color = color;
            return this;
        }

        public Builder fitSystemWindows(boolean fit) {
            view.setFitsSystemWindows(fit);
            return this;
        }

        public Builder focusCircleRadiusFactor(double factor) {
            view.radiusFactor = factor;
            return this;
        }

        public Builder customView(int layout, OnViewInflateListener listener) {
            view.layout = layout;
            view.inflateListener = listener;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            view.dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return view;
        }
    }
}
