// Stand-in for MaterialShowcaseView: an overlay on the activity's decor view.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    private final Activity activity;
    private final LinearLayout content;
    private final TextView contentText;
    private final TextView dismissText;
    private final List<IShowcaseListener> listeners = new ArrayList<IShowcaseListener>();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private View target;
    private int maskColour = Color.parseColor("#dd335075");
    private int delay;
    private String singleUseId;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setClickable(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int pad = dp(24);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        contentText = new TextView(activity);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        content.addView(contentText);
        dismissText = new TextView(activity);
        dismissText.setTextColor(Color.WHITE);
        dismissText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        dismissText.setTypeface(Typeface.DEFAULT_BOLD);
        dismissText.setPadding(0, pad / 2, pad, pad / 2);
        dismissText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(dismissText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void addShowcaseListener(IShowcaseListener listener) {
        listeners.add(listener);
    }

    private boolean hasFired() {
        return singleUseId != null
                && activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean("fired_" + singleUseId, false);
    }

    private void show() {
        if (hasFired()) {
            return;
        }
        // The overlay is added at once when the delay ends, with none of the fade-in the library's
        // showcase plays.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || getParent() != null) {
                    return;
                }
                ((ViewGroup) activity.getWindow().getDecorView()).addView(MaterialShowcaseView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                for (IShowcaseListener listener : new ArrayList<IShowcaseListener>(listeners)) {
                    listener.onShowcaseDisplayed(MaterialShowcaseView.this);
                }
            }
        }, delay);
    }

    private void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (singleUseId != null) {
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                    .putBoolean("fired_" + singleUseId, true).apply();
        }
        for (IShowcaseListener listener : new ArrayList<IShowcaseListener>(listeners)) {
            listener.onShowcaseDismissed(this);
        }
    }

    /** Target bounds relative to this view: left, top, right, bottom; null without a target. */
    private int[] targetBounds() {
        if (target == null) {
            return null;
        }
        getLocationInWindow(location);
        int ox = location[0];
        int oy = location[1];
        target.getLocationInWindow(location);
        int left = location[0] - ox;
        int top = location[1] - oy;
        return new int[] {left, top, left + target.getWidth(), top + target.getHeight()};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] bounds = targetBounds();
        int height = bottom - top;
        int h = content.getMeasuredHeight();
        int y = height - h;
        if (bounds != null) {
            y = (bounds[1] + bounds[3]) / 2 < height / 2 ? bounds[3] + dp(16) : bounds[1] - dp(16) - h;
        }
        y = Math.max(0, Math.min(y, height - h));
        content.layout(0, y, right - left, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        int[] bounds = targetBounds();
        if (bounds != null) {
            float radius = Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]) / 2f + dp(10);
            canvas.drawCircle((bounds[0] + bounds[2]) / 2f, (bounds[1] + bounds[3]) / 2f, radius, clearPaint);
        }
        canvas.restoreToCount(saved);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissText.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        /** In milliseconds. */
        public Builder setDelay(int millis) {
            view.delay = millis;
            return this;
        }

        /** Once dismissed, a showcase with this id is never shown again. */
        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        /** Adds the overlay after the delay (unless its single-use id has fired) and returns it. */
        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
