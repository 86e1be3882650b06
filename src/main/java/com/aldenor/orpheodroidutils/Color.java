package com.aldenor.orpheodroidutils;

/**
 * Colour helpers on ARGB ints (not android.graphics.Color).
 */
public class Color {

    /**
     * Multiplies the red, green and blue channels by factor and keeps the alpha, so a factor
     * below 1 darkens the colour (0.8 for a pressed state).
     */
    public static int alterColor(int color, float factor) {
        int a = android.graphics.Color.alpha(color);
        int r = Math.min(255, Math.round(android.graphics.Color.red(color) * factor));
        int g = Math.min(255, Math.round(android.graphics.Color.green(color) * factor));
        int b = Math.min(255, Math.round(android.graphics.Color.blue(color) * factor));
        return android.graphics.Color.argb(a, r, g, b);
    }

    /**
     * Same red, green and blue, with the alpha multiplied by factor: opaque black with 0.3 gives
     * a translucent black.
     */
    public static int alterAlpha(int color, float factor) {
        int a = Math.min(255, Math.round(android.graphics.Color.alpha(color) * factor));
        return android.graphics.Color.argb(a, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color));
    }
}
