/*
 * An unchanging pair of pixel sizes for one paper, built by MediaInfo.PaperSize_constants.
 * EpsonPrint picks the borderless pair for layout 1 and the border pair otherwise.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.escpr;

/**
 * A paper size in printer pixels: the whole sheet (borderless) and the sheet less its margins
 * (with borders).
 */
public class Info_paper {
    private int paper_width_boderless;
    private int paper_height_boderless;
    private int paper_width_boder;
    private int paper_height_boder;

    /**
     * The argument order is borderless width, borderless height, border width, border height; A4
     * gives 2976, 4209, 2891, 4124.
     */
    public Info_paper(int widthBoderless, int heightBoderless, int widthBoder, int heightBoder) {
        paper_width_boderless = widthBoderless;
        paper_height_boderless = heightBoderless;
        paper_width_boder = widthBoder;
        paper_height_boder = heightBoder;
    }

    public int getPaper_width_boderless() {
        return paper_width_boderless;
    }

    public int getPaper_height_boderless() {
        return paper_height_boderless;
    }

    public int getPaper_width_boder() {
        return paper_width_boder;
    }

    public int getPaper_height_boder() {
        return paper_height_boder;
    }
}
