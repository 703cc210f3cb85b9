/*
 * An ordered list of EPImage pages that EpsonPrint's job walks by index; get throws
 * IndexOutOfBoundsException outside 0 to size() - 1.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data;

import java.util.ArrayList;

/**
 * The pages of one print job, in print order.
 */
public class EPImageList {
    private ArrayList<EPImage> mImageList = new ArrayList<EPImage>();

    public void add(EPImage image) {
        mImageList.add(image);
    }

    public EPImage get(int index) {
        return mImageList.get(index);
    }

    public int size() {
        return mImageList.size();
    }
}
