/*
 * Holds one image of a print job. The constructor reads only the file's header to learn its pixel
 * size. The public fields then carry the angle, margin, crop and placement that the creator and
 * EpsonPrint's job set for it; the job sets rotate from srcWidth and srcHeight.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

/**
 * One page image: its source file, and the working state that EPImageCreator fills while it
 * turns the file into a printer bitmap.
 */
public class EPImage {
    /** Position in the job; names the temp and print files. */
    public int index;
    /** The file read; EPImageCreator may point it at a re-encoded copy. */
    public String loadImageFileName;
    /** The latest working file (decoded, rotated, grey, resized). */
    public String decodeImageFileName;
    /** The source size in pixels, 0 when the file cannot be read. */
    public int srcWidth;
    public int srcHeight;
    /** The size of decodeImageFileName. */
    public int decodeWidth;
    public int decodeHeight;
    /** Clockwise angle (0, 90, 180, 270) to turn the image before it is placed. */
    public int rotate = 0;
    /** Pixels kept blank on each side of the page. */
    public int margin = 0;
    /** The part of the image used and where it goes on the page, as fractions 0..1. */
    public RectF src = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    public RectF dst = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    public EPImage(String file, int index) {
        this.loadImageFileName = file;
        this.index = index;

        // inJustDecodeBounds fills only outWidth and outHeight, without allocating a bitmap. A
        // file that cannot be decoded leaves them negative, and Math.max turns that into 0, which
        // EpsonPrint's job then treats as not landscape.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, opts);
        srcWidth = Math.max(opts.outWidth, 0);
        srcHeight = Math.max(opts.outHeight, 0);
    }
}
