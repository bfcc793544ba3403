/*
 * Plain TextView that, on every construction path, replaces its typeface with one from FontsUtil:
 * bold when the inflated typeface is bold, normal otherwise. The layout editor preview keeps the
 * default.
 */
package com.welvara.hotspot.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welvara.hotspot.utils.FontsUtil;

public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        selInit();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selInit();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selInit();
    }

    private void selInit() {
        if (!isInEditMode()) {
            // A null typeface counts as not bold.
            if (getTypeface() != null && getTypeface().isBold()) {
                setTypeface(FontsUtil.getInstance().getTypeface(getContext(), FontsUtil.Fonts.BOLD));
            } else {
                setTypeface(FontsUtil.getInstance().getTypeface(getContext(), FontsUtil.Fonts.NORMAL));
            }
        }
    }

}
