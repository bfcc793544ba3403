/*
 * Holds the asset file names of the fonts FontsUtil loads.
 */
package com.welvara.hotspot.utils;

public class FontDefinition {
    public static final String NORMAL_FONT_FILE_NAME  = "ModernH-Light.ttf";
    public static final String BOLD_FONT_FILE_NAME = "ModernH-Bold.ttf";
}
