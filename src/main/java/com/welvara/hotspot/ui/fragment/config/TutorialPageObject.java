/*
 * Holds one tutorial page's text resource, plus an optional image resource and overlay position.
 * Fields that a shorter constructor skips keep 0 or null.
 */
package com.welvara.hotspot.ui.fragment.config;

import android.support.v4.util.Pair;

public class TutorialPageObject {
    int img;
    int text;

    public int getImg() {
        return img;
    }

    public Pair<Float, Float> getOverlay() {
        return overlayPos;
    }

    public int getText() {
        return text;
    }

    Pair<Float, Float> overlayPos;

    /**
     * The text resource comes first, followed by the image resource.
     */
    public TutorialPageObject(int res, int imgRes, Pair<Float, Float> pos) {
        img = imgRes;
        overlayPos = pos;
        text = res;
    }

    public TutorialPageObject(int res, int imgRes) {
        img = imgRes;
        text = res;
    }

    public TutorialPageObject(int res) {
        text = res;
    }


}
