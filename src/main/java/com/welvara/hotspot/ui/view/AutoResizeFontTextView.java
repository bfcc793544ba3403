/*
 * Text view that extends AutoResizeTextView and, on every construction path, swaps its typeface
 * for one from FontsUtil: bold when the inflated typeface is bold, normal otherwise. The layout
 * editor preview skips the swap.
 */
package com.welvara.hotspot.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.welvara.hotspot.utils.FontsUtil;

public class AutoResizeFontTextView extends AutoResizeTextView {

    public AutoResizeFontTextView(Context context) {
        super(context);
        selInit();
    }

    public AutoResizeFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selInit();
    }

    public AutoResizeFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selInit();
    }

    private void selInit() {
        if (!isInEditMode()) {
            // A null typeface, when no style was set, counts as not bold and gets the normal font.
            if (getTypeface() != null && getTypeface().isBold()) {
                setTypeface(FontsUtil.getInstance().getTypeface(getContext(), FontsUtil.Fonts.BOLD));
            } else {
                setTypeface(FontsUtil.getInstance().getTypeface(getContext(), FontsUtil.Fonts.NORMAL));
            }
        }
    }

}
