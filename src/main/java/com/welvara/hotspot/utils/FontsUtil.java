/*
 * Loads typefaces from the app's assets fonts folder through one shared instance, caching each by
 * its Fonts ordinal so repeated getTypeface calls for the same font reuse one Typeface.
 */
package com.welvara.hotspot.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.WeakHashMap;

public class FontsUtil {

    private static final String FONTS_FOLDER = "fonts/";
    /**
     * Size multiplier applied to the bold part in Utils.getSpannableWithBoldValue, making it 1.2
     * times the base size.
     */
    public static final float RELATIVE_SPAN_TEXT_SIZE = 1.2f;

    private static final FontsUtil instance = new FontsUtil();
    private WeakHashMap<Integer, Typeface> mFontsMap;

    private FontsUtil() {
        mFontsMap = new WeakHashMap<>();
    }

    public static FontsUtil getInstance() {
        return instance;
    }

    public enum Fonts {
        NORMAL(FontDefinition.NORMAL_FONT_FILE_NAME),
        BOLD(FontDefinition.BOLD_FONT_FILE_NAME),
        UNDEFINED("");

        private String fontPath;

        Fonts(String fontPath) {
            this.fontPath = fontPath;
        }

        public String getPath() {
            return fontPath;
        }
    }

    public Typeface getTypeface(Context ctx, Fonts fontId) {
        if(mFontsMap == null)
            mFontsMap = new WeakHashMap<>();

        // A cache miss reads the font file from assets and stores it under the same ordinal.
        Typeface typeface = mFontsMap.get(fontId.ordinal());
        if(typeface == null) {
            typeface = Typeface.createFromAsset(ctx.getAssets(), FONTS_FOLDER + fontId.getPath());
            mFontsMap.put(fontId.ordinal(), typeface);
        }
        return typeface;
    }

}
