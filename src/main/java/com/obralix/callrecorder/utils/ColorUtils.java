package com.obralix.callrecorder.utils;

public class ColorUtils {

    /**
     * Scales the existing alpha channel, leaving RGB intact. For opaque 0xFF112233 and alpha 0.5:
     * the unsigned shift gives 255, and 255*0.5 truncates to 127, which yields 0x7F112233.
     */
    public static int applyAlpha(int color, float alpha) {
        int alphaBytes = (color & 0xFF000000) >>> 24;
        alphaBytes = (int)(alphaBytes * alpha);
        return (alphaBytes << 24) | (color & 0x00FFFFFF);
    }

}
