package com.evteria.walisms.ui.cache;

/**
 * Size records of the GIF smileys, kept by WHInfoCache under the smiley name.
 */
public class GifInfoCache {

    /** Width and height of one GIF image. */
    public static class WHInfo {
        public int width;
        public int height;

        public WHInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
