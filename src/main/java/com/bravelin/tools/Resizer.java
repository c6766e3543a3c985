/*
 * Every resize method delegates to original, so a change there changes all sizes at once; callers
 * choose a method by the size they will display.
 */
package com.bravelin.tools;

/**
 * Picks the image URL to load for a display size. No resizing image service is set up for this
 * build (the image loader's url adjusters also keep the original address), so every size gives
 * the original URL and Picasso scales the image on the device.
 */
public class Resizer {
    public static String original(String url) {
        return url;
    }

    public static String resizeSquare200(String url) {
        return original(url);
    }

    public static String resizeSquare250(String url) {
        return original(url);
    }

    public static String resizeSquare400(String url) {
        return original(url);
    }

    public static String resizeSquare1000(String url) {
        return original(url);
    }

    public static String resizeAspect1000(String url) {
        return original(url);
    }
}
