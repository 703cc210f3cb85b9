/*
 * Maps the printer's numeric codes to string resource ids, and its size ids to pixel sizes.
 * Quality, Layout, Duplex, PaperSize and PaperType each fill an AbstractInfo table in their
 * constructor. PaperSize and PaperSize_constants walk the same position-ordered arrays through
 * sizeId, so SIZE_STRINGS and SIZE_DIMENSIONS must stay equal in length and order, and likewise
 * TYPE_STRINGS and TYPE_CODES. Pixel sizes come from the SIZE_DIMENSIONS text at RESOLUTION, less
 * BORDER_MARGIN_MM on each side for the border variant.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.escpr;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.R;

import java.util.HashMap;

/**
 * Lookup tables from the printer's media codes to their string resources, and the paper sizes in
 * printer pixels.
 */
public class MediaInfo {

    /** Printer pixels per inch. */
    public static final int RESOLUTION = 360;

    /** Margin on each side of a page printed with borders, in millimetres. */
    public static final float BORDER_MARGIN_MM = 3.0f;

    /**
     * A table from a code to a string resource id.
     */
    public static abstract class AbstractInfo {
        /**
         * Filled only by subclass constructors through put(), keyed by code and valued by resource
         * id.
         */
        protected HashMap<Integer, Integer> mHash = new HashMap<Integer, Integer>();

        /**
         * @return the string resource id of the code, or 0 when the table has none.
         */
        public int getStringId(int code) {
            // The null check lets a table still answer, with 0, after destructor().
            Integer id = (mHash == null) ? null : mHash.get(Integer.valueOf(code));
            return (id == null) ? 0 : id.intValue();
        }

        /**
         * After this, every lookup answers 0. put() is called only from constructors, so it never
         * meets the null table.
         */
        public void destructor() {
            mHash = null;
        }

        protected void put(int code, int stringId) {
            mHash.put(Integer.valueOf(code), Integer.valueOf(stringId));
        }
    }

    /**
     * Codes 1, 2 and 4 are the quality values getQuality reports, as 1 and 2 in Layout are the
     * values getLayout reports.
     */
    public static class Quality extends AbstractInfo {
        public Quality() {
            put(1, R.string.EPS_MQID_DRAFT);
            put(2, R.string.EPS_MQID_STANDARD);
            put(4, R.string.EPS_MQID_BEST);
        }
    }

    public static class Layout extends AbstractInfo {
        public Layout() {
            put(1, R.string.EPS_MLID_BORDERLESS);
            put(2, R.string.EPS_MLID_BORDERS);
        }
    }

    public static class Duplex extends AbstractInfo {
        public Duplex() {
            put(0, R.string.EPS_DUPLEX_NONE);
            put(1, R.string.EPS_DUPLEX_LONG);
            put(2, R.string.EPS_DUPLEX_SHORT);
        }
    }

    /**
     * Size ids run from 0 (A4) to 45 (ENV_C4_P) and go on at 61 (A3NOBI) to 70 (12X12).
     */
    private static final int[] SIZE_STRINGS = {
            R.string.EPS_MSID_A4, R.string.EPS_MSID_LETTER, R.string.EPS_MSID_LEGAL,
            R.string.EPS_MSID_A5, R.string.EPS_MSID_A6, R.string.EPS_MSID_B5,
            R.string.EPS_MSID_EXECUTIVE, R.string.EPS_MSID_HALFLETTER, R.string.EPS_MSID_PANORAMIC,
            R.string.EPS_MSID_TRIM_4X6, R.string.EPS_MSID_4X6, R.string.EPS_MSID_5X8,
            R.string.EPS_MSID_8X10, R.string.EPS_MSID_10X15, R.string.EPS_MSID_200X300,
            R.string.EPS_MSID_L, R.string.EPS_MSID_POSTCARD, R.string.EPS_MSID_DBLPOSTCARD,
            R.string.EPS_MSID_ENV_10_L, R.string.EPS_MSID_ENV_C6_L, R.string.EPS_MSID_ENV_DL_L,
            R.string.EPS_MSID_NEWEVN_L, R.string.EPS_MSID_CHOKEI_3, R.string.EPS_MSID_CHOKEI_4,
            R.string.EPS_MSID_YOKEI_1, R.string.EPS_MSID_YOKEI_2, R.string.EPS_MSID_YOKEI_3,
            R.string.EPS_MSID_YOKEI_4, R.string.EPS_MSID_2L, R.string.EPS_MSID_ENV_10_P,
            R.string.EPS_MSID_ENV_C6_P, R.string.EPS_MSID_ENV_DL_P, R.string.EPS_MSID_NEWENV_P,
            R.string.EPS_MSID_MEISHI, R.string.EPS_MSID_BUZCARD_89X50, R.string.EPS_MSID_CARD_54X86,
            R.string.EPS_MSID_BUZCARD_55X91, R.string.EPS_MSID_ALBUM_L, R.string.EPS_MSID_ALBUM_A5,
            R.string.EPS_MSID_PALBUM_L_L, R.string.EPS_MSID_PALBUM_2L, R.string.EPS_MSID_PALBUM_A5_L,
            R.string.EPS_MSID_PALBUM_A4, R.string.EPS_MSID_HIVISION, R.string.EPS_MSID_KAKU_2,
            R.string.EPS_MSID_ENV_C4_P, R.string.EPS_MSID_A3NOBI, R.string.EPS_MSID_A3,
            R.string.EPS_MSID_B4, R.string.EPS_MSID_USB, R.string.EPS_MSID_11X14,
            R.string.EPS_MSID_B3, R.string.EPS_MSID_A2, R.string.EPS_MSID_USC,
            R.string.EPS_MSID_10X12, R.string.EPS_MSID_12X12
    };

    /** The sheet of each size in SIZE_STRINGS, width x height, in mm or in. */
    private static final String[] SIZE_DIMENSIONS = {
            "210x297mm", "8.5x11in", "8.5x14in", "148x210mm", "105x148mm", "182x257mm",
            "7.25x10.5in", "5.5x8.5in", "210x594mm", "4x6in", "4x6in", "5x8in",
            "8x10in", "100x150mm", "200x300mm", "3.5x5in", "100x148mm", "200x148mm",
            "9.5x4.125in", "162x114mm", "220x110mm", "220x110mm", "120x235mm", "90x205mm",
            "120x176mm", "114x162mm", "98x148mm", "105x235mm", "5x7in", "4.125x9.5in",
            "114x162mm", "110x220mm", "110x220mm", "55x91mm", "89x50mm", "54x86mm",
            "55x91mm", "127x198mm", "210x321mm", "127x89mm", "178x127mm", "210x148mm",
            "210x297mm", "101.6x180.6mm", "240x332mm", "229x324mm", "13x19in", "297x420mm",
            "257x364mm", "11x17in", "11x14in", "364x515mm", "420x594mm", "17x22in",
            "10x12in", "12x12in"
    };

    /**
     * Positions 0 to 45 of both size arrays are ids 0 to 45. From position 46 on, ids restart at
     * 61, so ids 46 to 60 have neither a string nor a sheet.
     */
    private static final int LARGE_SIZE_FIRST_INDEX = 46;
    private static final int LARGE_SIZE_FIRST_ID = 61;

    /**
     * Example: position 47 gives 47 - 46 + 61 = 62, and position 55 gives 70.
     */
    private static int sizeId(int index) {
        return (index < LARGE_SIZE_FIRST_INDEX) ? index : index - LARGE_SIZE_FIRST_INDEX + LARGE_SIZE_FIRST_ID;
    }

    /**
     * An id without an entry, such as 50, gets 0 from getStringId.
     */
    public static class PaperSize extends AbstractInfo {
        public PaperSize() {
            for (int i = 0; i < SIZE_STRINGS.length; i++) {
                put(sizeId(i), SIZE_STRINGS[i]);
            }
        }
    }

    private static final int[] TYPE_STRINGS = {
            R.string.EPS_MTID_PLAIN, R.string.EPS_MTID_IRON, R.string.EPS_MTID_PHOTOINKJET,
            R.string.EPS_MTID_MATTE, R.string.EPS_MTID_PHOTO, R.string.EPS_MTID_MINIPHOTO,
            R.string.EPS_MTID_PGPHOTO, R.string.EPS_MTID_PSPHOTO, R.string.EPS_MTID_PLPHOTO,
            R.string.EPS_MTID_ECOPHOTO, R.string.EPS_MTID_VELVETFINEART, R.string.EPS_MTID_HAGAKIRECL,
            R.string.EPS_MTID_HAGAKIINKJET, R.string.EPS_MTID_PHOTOINKJET2, R.string.EPS_MTID_MATTEMEISHI,
            R.string.EPS_MTID_ENVELOPE, R.string.EPS_MTID_PLATINA, R.string.EPS_MTID_PHOTOSTD,
            R.string.EPS_MTID_GLOSSYHAGAKI, R.string.EPS_MTID_GLOSSYPHOTO, R.string.EPS_MTID_GLOSSYCAST,
            R.string.EPS_MTID_THICKPAPER, R.string.EPS_MTID_3D, R.string.EPS_MTID_CDDVD,
            R.string.EPS_MTID_CDDVDHIGH
    };

    /**
     * Position i holds the code for TYPE_STRINGS[i]. The codes skip values, so position 6 is code
     * 11 and position 12 is code 28.
     */
    private static final int[] TYPE_CODES = {
            0, 1, 2, 3, 4, 5, 11, 12, 13, 14, 15, 16, 28,
            29, 30, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46
    };

    public static class PaperType extends AbstractInfo {
        public PaperType() {
            for (int i = 0; i < TYPE_STRINGS.length; i++) {
                put(TYPE_CODES[i], TYPE_STRINGS[i]);
            }
        }
    }

    /**
     * The paper sizes in printer pixels.
     */
    public static class PaperSize_constants {

        /**
         * @return the size's pixels at RESOLUTION, or null for a size id it has no sheet for.
         */
        public Info_paper getPaperInfo(int size) {
            // A linear search by position, mapping each position through sizeId. For example, 61
            // stops at position 46 ("13x19in"), while 50 never matches because positions 46 and up
            // map to 61 and up.
            int index = 0;
            while (index < SIZE_DIMENSIONS.length && sizeId(index) != size) {
                index++;
            }
            if (index == SIZE_DIMENSIONS.length) {
                return null;
            }
            String dimension = SIZE_DIMENSIONS[index];
            // Inches are turned into millimetres, so both units go through the same pixel formula.
            float mmPerUnit = dimension.endsWith("in") ? 25.4f : 1.0f;
            // Both unit suffixes are two characters, so dropping two leaves, for example,
            // "8.5x11".
            String[] sides = dimension.substring(0, dimension.length() - 2).split("x");
            float width = Float.parseFloat(sides[0]) * mmPerUnit;
            float height = Float.parseFloat(sides[1]) * mmPerUnit;
            // The border size loses BORDER_MARGIN_MM on each side, 6 mm per dimension: 4x6 in is
            // 101.6 x 152.4 mm whole and 95.6 x 146.4 mm with borders.
            return new Info_paper(pixels(width), pixels(height),
                                  pixels(width - 2 * BORDER_MARGIN_MM), pixels(height - 2 * BORDER_MARGIN_MM));
        }

        private static int pixels(float mm) {
            // Rounds to the nearest pixel: 95.6 mm gives 95.6 * 360 / 25.4 ≈ 1354.96, so 1355, and
            // 210 mm gives ≈ 2976.38, so 2976.
            return Math.round(mm * RESOLUTION / 25.4f);
        }
    }
}
