/*
 * RelativeLayout that places and shows a looping animated overlay icon found among its children.
 * Position and visibility can be set at any time. They are stored in fields and applied at once
 * only after the icon has been found, which happens in the first layout pass, where the stored
 * values are replayed.
 */
package com.welvara.hotspot.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvara.hotspot.R;

public class OverlayRelativeLayout extends RelativeLayout {

    private View overlayIcon;
    /**
     * Fractions of the layout size, kept so that calls made before the first layout are not lost.
     */
    private float x, y;
    private boolean visibility;

    public OverlayRelativeLayout(Context context) {
        super(context);
    }

    public OverlayRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only on the first layout; later passes reuse the found icon and its running
        // animation.
        if (overlayIcon == null) {
            overlayIcon = findViewById(R.id.overlay_icon);

            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting on end makes the animation loop whatever the repeat settings in
                    // the XML.
                    overlayIcon.startAnimation(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            overlayIcon.startAnimation(animation);

            // Replays values set before layout, now that getWidth and getHeight are valid.
            setPosition(x, y);
            setOverlayVisibility(visibility);
        }
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        if (overlayIcon == null) {
            return;
        }
        TextView pageText = findViewById(R.id.page_text);

        RelativeLayout.LayoutParams lp = (LayoutParams) overlayIcon.getLayoutParams();
        lp.leftMargin = (int) (getWidth() * x);
        // The vertical range leaves out the page text height: height 1000, text 100 and y 0.5 give
        // a top margin of 450; width 1080 and x 0.25 give a left margin of 270.
        lp.topMargin = (int) ((getHeight() - pageText.getHeight()) * y);
        overlayIcon.setLayoutParams(lp);
    }

    public void setOverlayVisibility(boolean visibility) {
        this.visibility = visibility;
        if (overlayIcon == null) {
            return;
        }
        overlayIcon.setVisibility(visibility ? VISIBLE : GONE);
    }

}
