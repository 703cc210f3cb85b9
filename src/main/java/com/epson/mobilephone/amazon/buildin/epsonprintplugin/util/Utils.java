/*
 * Creates the three CommonDefine working folders, as EpsonPrint's job does at its start, and
 * deletes a folder tree depth-first.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.util;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;

import java.io.File;

public class Utils {

    /**
     * Makes the media table, print and temp folders.
     */
    public static void initTempFolder() {
        // The mkdirs results are ignored, and an existing folder is left as is.
        new File(CommonDefine.SUPPORT_MEDIA_FOLDER).mkdirs();
        new File(CommonDefine.PRINT_FOLDER).mkdirs();
        new File(CommonDefine.TEMP_VIEW_FOLDER).mkdirs();
    }

    /**
     * Removes the folder with all it holds.
     */
    public static void deleteTempFoler(String path) {
        File folder = new File(path);
        // listFiles gives null for a missing path or a plain file, which goes straight to the
        // final delete. Children are removed first because a folder must be empty before it can be
        // deleted.
        File[] files = folder.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteTempFoler(files[i].getPath());
                } else {
                    files[i].delete();
                }
            }
        }
        folder.delete();
    }
}
