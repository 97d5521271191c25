/*
 * One node of a singly linked frame list: bitmap, delay in milliseconds, next.
 */
package com.evteria.walisms.ui.components;

import android.graphics.Bitmap;

public class GifFrame {
    public Bitmap image;
    public int delay;
    public GifFrame next = null;

    public GifFrame(Bitmap im, int del) {
        this.image = im;
        this.delay = del;
    }
}
