/*
 * Image view that, once it has a drawable, measures itself at the full width its parent offers and
 * at a height that keeps the drawable's aspect ratio. While not selected, it dims its drawable.
 */
package com.welvara.hotspot.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class MatchWidthImageView extends AppCompatImageView
{

    public MatchWidthImageView(Context context) {
        super(context);
    }

    public MatchWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // keep the drawable's aspect ratio at the full available width
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Multiplying before dividing keeps integer precision: a 200x100 drawable at width
            // 1080 gives 100*1080/200 = 540. The intrinsic width must be nonzero here.
            int height = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // mutate gives this view its own drawable state, so the alpha change does not spread
            // to other users of the same drawable resource.
            drawable.mutate();
            if (selected) {
                drawable.setAlpha(255);
            } else {
                // 76 of 255 is about 30% opacity.
                drawable.setAlpha(76);
            }
        }
    }
}
