/*
 * Drawer row: a LinearLayout that inflates an icon-and-text layout into itself and, when built
 * from XML, fills both from the DrawerItemView styleable attributes. Only the constructors that
 * take an AttributeSet read attributes; the context-only one leaves icon and text as inflated.
 */
package com.welvara.hotspot.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvara.hotspot.R;

public class DrawerItemView extends LinearLayout {

    ImageView icon;
    TextView text;

    public DrawerItemView(Context context) {
        super(context);
        init();
    }

    public DrawerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first, because readAttrs writes into the views it looks up.
        init();
        readAttrs(attrs);
    }

    public DrawerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttrs(attrs);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_drawer, this);
        icon = findViewById(R.id.image);
        text = findViewById(R.id.text);
    }

    private void readAttrs(AttributeSet attrs) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DrawerItemView);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int index = typedArray.getIndex(i);
            // getIndex gives the position within R.styleable.DrawerItemView, so cases 0 and 1
            // depend on the order of attributes declared there; only attributes set in XML are
            // visited.
            switch (index) {
                case 0: // icon resource attribute
                    icon.setImageResource(typedArray.getResourceId(index, -1));
                    break;
                case 1: // text resource attribute
                    text.setText(typedArray.getResourceId(index, -1));
                    break;
            }
        }
        // recycle returns the TypedArray to the shared pool, so it must not be read after this.
        typedArray.recycle();
    }
}
