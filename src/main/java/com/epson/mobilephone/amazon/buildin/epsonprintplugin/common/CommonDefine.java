/*
 * Shared constants: the app package name, folder paths under external storage for working, print
 * and temporary files, the names used as SharedPreferences keys for print settings, a printer name
 * key and two integer ink constants. Classes get them by implementing the interface, as
 * EPImageCreator does to build its TEMP_VIEW_FOLDER and PRINT_FOLDER file names.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.common;

import android.os.Environment;

public interface CommonDefine {
    public static final String PACKAGE_NAME = "com.epson.mobilephone.amazon.buildin.epsonprintplugin";

    /**
     * Evaluated once, when the interface is first initialised, from the device's primary external
     * storage path; every folder below is a fixed string built on it.
     */
    public static final String ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The app's own directory under Android/data, named by PACKAGE_NAME; the files, print and temp
     * folders are subfolders of it.
     */
    public static final String DEFAULT_FOLDER = ROOT_FOLDER + "/Android/data/" + PACKAGE_NAME;
    public static final String SUPPORT_MEDIA_FOLDER = DEFAULT_FOLDER + "/files";
    public static final String PRINT_FOLDER = DEFAULT_FOLDER + "/print";
    public static final String TEMP_VIEW_FOLDER = DEFAULT_FOLDER + "/temp";

    //SharedPreferences
    public static final String PREFS_INFO_PRINT = "PrintSetting";

    public static final String PREFS_INFO_PAPER_TYPE = "PAPER_TYPE";
    public static final String PREFS_INFO_PAPER_SIZE = "PAPER_SIZE";
    public static final String PREFS_INFO_PAPER_SOURCE = "PAPER_SOURCE";
    public static final String PREFS_INFO_COPIES = "COPIES";
    public static final String PREFS_INFO_LAYOUT = "LAYOUT";
    public static final String PREFS_INFO_COLOR = "COLOR";
    public static final String PREFS_INFO_QUALITY = "QUALITY";
    public static final String PREFS_INFO_DUPLEX = "DUPLEX";
    public static final String PREFS_INFO_FEED_DIRECTION = "FEED_DIRECTION";

    public static final String PREFS_INFO_LANG = "LANG";
    public static final String PREFS_INFO_BRIGHTNESS = "BRIGHTNESS";
    public static final String PREFS_INFO_CONTRAST = "CONTRAST";
    public static final String PREFS_INFO_SATURATION = "SATURATION";
    public static final String PREFS_INFO_PRINTDATE = "PRINTDATE";

    public static final String PREFS_INFO_LAYOUT_DUMMY = "LAYOUT_DUMMY";
    public static final String PREFS_INFO_QUALITY_DUMMY = "QUALITY_DUMMY";
    public static final String PREFS_INFO_DUPLEX_DUMMY = "DUPLEX_DUMMY";

    //Printer Information
    public static final String PRINTER_NAME = "PRINTER_NAME";

    public static final int EPS_INK_NUM = 20;
    public static final int EPS_INK_NUM_ARRAY_ELEMENT = 41;
}
