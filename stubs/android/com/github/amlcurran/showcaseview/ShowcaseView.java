package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * Stand-in for the coach-mark library that the app was built with (an extended copy of an
 * open-source showcase view whose extensions no registry serves). A coach mark here is a dimmed
 * layer over the activity with a title, a text and an optional arrow icon near the target; a touch
 * hides it when hideOnTouchOutside was asked for, and the listener hears show, hide and did-hide.
 * The drawing options of the original (radius, erase region, material style) are accepted and not
 * drawn.
 */
public class ShowcaseView extends LinearLayout {
    private OnShowcaseEventListener listener = new SimpleShowcaseEventListener();
    private final TextView title;
    private final TextView text;
    private final ImageView indicator;
    private ViewTarget target;
    private boolean hideOnTouch = false;

    ShowcaseView(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
        setClickable(true);
        indicator = new ImageView(activity);
        title = new TextView(activity);
        text = new TextView(activity);
        title.setTextColor(Color.WHITE);
        text.setTextColor(Color.WHITE);
        title.setTextSize(20);
        addView(indicator);
        addView(title);
        addView(text);
        setOnClickListener(v -> {
            if (hideOnTouch) {
                hide();
            }
        });
    }

    public void hideButton() {
    }

    /** Places the text block: 3 puts it below the target, other values centre it. */
    public void forceTextPosition(int position) {
        if (position == 3 && target != null) {
            Point point = target.getPoint();
            setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            setPadding(0, point.y, 0, 0);
        }
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    public void hide() {
        if (getParent() == null) {
            return;
        }
        listener.onShowcaseViewHide(this);
        ((ViewGroup) getParent()).removeView(this);
        listener.onShowcaseViewDidHide(this);
    }

    public static class Builder {
        private final Activity activity;
        private final ShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new ShowcaseView(activity);
        }

        public Builder setTarget(ViewTarget target) {
            view.target = target;
            return this;
        }

        public Builder setContentTitle(int resId) {
            view.title.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.text.setText(resId);
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            view.listener = listener;
            return this;
        }

        public Builder setCenterText(boolean center) {
            int gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.START;
            view.title.setGravity(gravity);
            view.text.setGravity(gravity);
            return this;
        }

        /** The arrow drawn beside the text; the position (1 above, 3 below) orders it. */
        public Builder setIndicateIcon(int resId, int position) {
            view.indicator.setImageResource(resId);
            if (position == 1) {
                view.removeView(view.indicator);
                view.addView(view.indicator);
            }
            return this;
        }

        public Builder hideOnTouchOutside() {
            view.hideOnTouch = true;
            return this;
        }

        public Builder withMaterialShowcase() {
            return this;
        }

        public Builder determineShowcaseRadiusByTargetView(boolean byTarget) {
            return this;
        }

        public Builder avoidClickPenetrate(boolean avoid) {
            return this;
        }

        public Builder showEraseRegion(boolean show) {
            return this;
        }

        /** Adds the coach mark over the activity's content and tells the listener it shows. */
        public ShowcaseView build() {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.listener.onShowcaseViewShow(view);
            return view;
        }
    }
}
