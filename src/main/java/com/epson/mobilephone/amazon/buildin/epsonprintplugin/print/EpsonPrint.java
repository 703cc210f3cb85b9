/*
 * Runs printer work over PrinterNetwork on background threads and reports it as messages to the
 * init() handler. A successful search for one address sets mPrinterAddress. getSupportedMedia,
 * getStatus, getInkLevel and print all read it, and fail with ERR_COMMUNICATION or RemoteException
 * while it is null. The media table goes from the printer to media.dat through getSupportedMedia,
 * then from the file to mSizes and mMedia through getPaperSize; after that, getPaperType,
 * getLayout, getQuality and getDuplex answer by list position. Search and print each run on one
 * thread, and a volatile flag that their loops check between steps stops each one.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data.EPImage;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data.EPImageList;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.escpr.Info_paper;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.escpr.MediaInfo;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.util.EPLog;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import printer.PrinterNetwork;

/**
 * The print library: finds printers, reads their media and status, and runs print jobs. Its
 * callbacks go to the handler given to init() as what / arg1 / obj.
 */
public class EpsonPrint implements CommonDefine {
    private static final String TAG = "EpsonPrint";

    /**
     * Message codes for notify(). With NOTIFY_FIND_PRINTER, obj holds two search fields joined by
     * "||", or "FINISH". With NOTIFY_ERROR, arg1 holds the error code, and 0 means the error has
     * cleared.
     */
    public static final int NOTIFY_JOB_START = 1;
    public static final int NOTIFY_PAGE_PRINTED = 2;
    public static final int NOTIFY_JOB_END = 5;
    public static final int NOTIFY_JOB_CANCELLED = 6;
    public static final int NOTIFY_ERROR = 7;
    public static final int NOTIFY_FIND_PRINTER = 10;
    public static final int NOTIFY_CONTINUEABLE = 11;

    /**
     * Returned by getSupportedMedia and getStatus when no printer answers, and sent as
     * NOTIFY_ERROR's arg1 when an address search finds nothing.
     */
    public static final int ERR_COMMUNICATION = -1100;

    /**
     * getSupportedMedia writes this file into SUPPORT_MEDIA_FOLDER, and getPaperSize reads it from
     * the folder it is given, so that call must name the same folder to see the table just
     * fetched.
     */
    private static final String MEDIA_FILE_NAME = "media.dat";

    /** How often a job waiting on a printer error asks for the status again, in ms. */
    private static final int STATUS_POLL_INTERVAL = 500;

    /**
     * Both are set only by init(). printJob reads preferences through mContext, so init() must
     * come before print(); with no handler, notify() drops every message.
     */
    private Context mContext = null;
    private Handler mHandler = null;

    /** The address of the printer found by the last search for an address. */
    private volatile String mPrinterAddress = null;

    /**
     * The thread is kept so cancelSearchPrinter can join it. The flag is volatile because the
     * caller's thread sets it while the search thread reads it.
     */
    private Thread mSearchThread = null;
    private volatile boolean mSearchCancelled = false;

    /**
     * The print thread is only checked for liveness, never joined. The job thread reads the flag
     * between pages, copies, retries and status polls.
     */
    private Thread mPrintThread = null;
    private volatile boolean mPrintCancelled = false;

    /** The media table read by getPaperSize(): the size ids, and each size's media. */
    private int[] mSizes = null;
    /**
     * mMedia.get(i) holds, in file order, every entry whose size is mSizes[i]; getPaperSize
     * replaces the two together.
     */
    private List<List<Media>> mMedia = null;

    /**
     * One table entry: a type id, the layout and quality codes it allows, and its duplex value.
     */
    private static class Media {
        int type;
        int[] layouts;
        int[] qualities;
        int duplex;
    }

    public void init(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Stops the search loop from reporting and asks a running job to cancel, without joining
     * either thread, so a message already being sent may still arrive.
     */
    public void release() {
        mSearchCancelled = true;
        confirmCancel(true);
    }

    /**
     * The handler is read once into a local. arg2 is always 0, and the message runs later on the
     * handler's own thread, not on the caller's.
     */
    private void notify(int what, int arg1, Object obj) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    /**
     * Searches in the background for all printers (null) or the one at the address, which then
     * becomes the current printer.
     */
    public void searchPrinters(final String address) throws RemoteException {
        // Joining the old search first, and only then clearing the flag, keeps an old thread from
        // seeing the reset flag and posting results into the new search.
        cancelSearchPrinter();
        mSearchCancelled = false;
        // Only a search for an address forgets the current printer, so a search for all printers
        // keeps it. During an address search, calls that need a printer fail.
        if (address != null) {
            mPrinterAddress = null;
        }
        mSearchThread = new Thread(new Runnable() {
            public void run() {
                // Cancelling does not interrupt the search call itself. The flag is checked only
                // between found entries, so cancelSearchPrinter may wait for the whole search.
                List<String[]> found = PrinterNetwork.search(address);
                for (int i = 0; i < found.size() && !mSearchCancelled; i++) {
                    EPLog.d(TAG, "found " + found.get(i)[0]);
                    EpsonPrint.this.notify(NOTIFY_FIND_PRINTER, 0, found.get(i)[0] + "||" + found.get(i)[1]);
                }
                // A cancelled search sends neither FINISH nor an address result.
                if (mSearchCancelled) {
                    return;
                }
                // FINISH comes after the last entry and before the address result, so a receiver
                // sees FINISH followed by either NOTIFY_ERROR with ERR_COMMUNICATION or
                // NOTIFY_CONTINUEABLE.
                EpsonPrint.this.notify(NOTIFY_FIND_PRINTER, 0, "FINISH");
                if (address != null) {
                    if (found.isEmpty()) {
                        EpsonPrint.this.notify(NOTIFY_ERROR, ERR_COMMUNICATION, null);
                    } else {
                        // When several printers answer, the first entry's second field becomes the
                        // current printer.
                        mPrinterAddress = found.get(0)[1];
                        EpsonPrint.this.notify(NOTIFY_CONTINUEABLE, 0, null);
                    }
                }
            }
        });
        mSearchThread.start();
    }

    /**
     * Blocks the caller until the search thread has ended. A finished thread joins at once, and an
     * interrupted wait is reported as RemoteException.
     */
    public void cancelSearchPrinter() throws RemoteException {
        mSearchCancelled = true;
        Thread thread = mSearchThread;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new RemoteException();
            }
        }
    }

    public boolean isSearchingPrinter() {
        Thread thread = mSearchThread;
        return thread != null && thread.isAlive();
    }

    /**
     * Asks the current printer for its media table and keeps it in SUPPORT_MEDIA_FOLDER.
     *
     * @return 0, or ERR_COMMUNICATION when no printer answers.
     */
    public int getSupportedMedia() {
        // The volatile field is read once, so the null check and the request use the same address.
        String address = mPrinterAddress;
        String media = (address == null) ? null : PrinterNetwork.getMedia(address);
        if (media == null) {
            return ERR_COMMUNICATION;
        }
        // If mkdirs fails, FileWriter throws, and that is reported as ERR_COMMUNICATION just like
        // a silent printer. An existing file is overwritten.
        File file = new File(SUPPORT_MEDIA_FOLDER, MEDIA_FILE_NAME);
        file.getParentFile().mkdirs();
        try {
            FileWriter writer = new FileWriter(file);
            writer.write(media);
            writer.close();
        } catch (IOException e) {
            EPLog.e(TAG, "getSupportedMedia() " + e);
            return ERR_COMMUNICATION;
        }
        return 0;
    }

    /**
     * Reads the media table kept in the folder.
     *
     * @return the size ids, in the printer's order.
     */
    public int[] getPaperSize(String folder) throws RemoteException {
        String media;
        try {
            // Only the first line is read, so the whole table must sit on one line. A missing file
            // becomes RemoteException; an empty file gives null and so an empty size list.
            BufferedReader reader = new BufferedReader(new FileReader(new File(folder, MEDIA_FILE_NAME)));
            media = reader.readLine();
            reader.close();
        } catch (IOException e) {
            EPLog.e(TAG, "getPaperSize() " + e);
            throw new RemoteException();
        }

        // Entries are size:type/layouts/qualities/duplex, one per size and type.
        List<Integer> sizes = new ArrayList<Integer>();
        List<List<Media>> mediaList = new ArrayList<List<Media>>();
        // Example: "0:0/1,2/2,4/1 0:4/1/4/0 10:4/1,2/2/0" gives sizes [0, 10], with two entries
        // (types 0 and 4) under size 0 and one entry (type 4) under size 10.
        String[] entries = (media == null) ? new String[0] : media.trim().split("\\s+");
        for (int i = 0; i < entries.length; i++) {
            // Splitting an empty line yields one empty string, which is skipped here.
            if (entries[i].length() == 0) {
                continue;
            }
            // An entry without a colon, or with fewer than four slash fields, throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException; both
            // happen before mSizes and mMedia are touched.
            String[] sizeAndRest = entries[i].split(":");
            String[] fields = sizeAndRest[1].split("/");
            Integer size = Integer.valueOf(sizeAndRest[0]);
            Media entry = new Media();
            entry.type = Integer.parseInt(fields[0]);
            entry.layouts = toInts(fields[1]);
            entry.qualities = toInts(fields[2]);
            entry.duplex = Integer.parseInt(fields[3]);
            // indexOf keeps sizes in first-seen order and appends a repeated size's entries to its
            // existing list. A repeated size and type pair is kept twice.
            int sizeIndex = sizes.indexOf(size);
            if (sizeIndex < 0) {
                sizes.add(size);
                mediaList.add(new ArrayList<Media>());
                sizeIndex = sizes.size() - 1;
            }
            mediaList.get(sizeIndex).add(entry);
        }
        // Both fields are assigned only after the whole line has parsed, so readers never see
        // sizes from one table and media from another.
        mSizes = new int[sizes.size()];
        for (int i = 0; i < mSizes.length; i++) {
            mSizes[i] = sizes.get(i).intValue();
        }
        mMedia = mediaList;
        return mSizes;
    }

    /**
     * Example: "1, 2" gives [1, 2]. An empty list gives one empty item, which parseInt rejects.
     */
    private static int[] toInts(String list) {
        String[] items = list.split(",");
        int[] values = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = Integer.parseInt(items[i].trim());
        }
        return values;
    }

    /** The media of the size at the index in getPaperSize's list, null before a table. */
    private List<Media> typesOf(int sizeIndex) {
        // An out-of-range index gives null rather than an exception, the same as a missing table.
        return (mMedia == null || sizeIndex < 0 || sizeIndex >= mMedia.size()) ? null : mMedia.get(sizeIndex);
    }

    /**
     * Both arguments are positions, not ids: sizeIndex in the getPaperSize array, and typeIndex in
     * the getPaperType array for that size.
     */
    private Media media(int sizeIndex, int typeIndex) {
        List<Media> types = typesOf(sizeIndex);
        return (types == null || typeIndex < 0 || typeIndex >= types.size()) ? null : types.get(typeIndex);
    }

    /**
     * @return the type ids of the size at the index in getPaperSize's list, null before a table.
     */
    public int[] getPaperType(int sizeIndex) throws RemoteException {
        List<Media> types = typesOf(sizeIndex);
        if (types == null) {
            return null;
        }
        int[] typeIds = new int[types.size()];
        for (int i = 0; i < typeIds.length; i++) {
            typeIds[i] = types.get(i).type;
        }
        return typeIds;
    }

    /** @return the layouts (1 borderless, 2 borders) for the size and type, or null. */
    public int[] getLayout(int sizeIndex, int typeIndex) throws RemoteException {
        Media entry = media(sizeIndex, typeIndex);
        return (entry == null) ? null : entry.layouts;
    }

    /** @return the qualities (1 draft, 2 standard, 4 best) for the size and type, or null. */
    public int[] getQuality(int sizeIndex, int typeIndex) throws RemoteException {
        Media entry = media(sizeIndex, typeIndex);
        return (entry == null) ? null : entry.qualities;
    }

    /** @return nonzero when the size and type can be printed on both sides, else 0. */
    public int getDuplex(int sizeIndex, int typeIndex) throws RemoteException {
        Media entry = media(sizeIndex, typeIndex);
        // An unknown position answers 0, the same as a medium that cannot print both sides.
        return (entry == null) ? 0 : entry.duplex;
    }

    /**
     * status[0]: 0 ready, 2 printing, else blocked with the printer's error code in status[1].
     *
     * @return 0, or ERR_COMMUNICATION when the printer cannot be reached.
     */
    public int getStatus(int[] status) {
        return getStatus(mPrinterAddress, status);
    }

    /**
     * Static and given the address, so the job thread can poll the printer it started with even
     * after a new search clears mPrinterAddress. status needs two slots and is left untouched on
     * failure.
     */
    private static int getStatus(String address, int[] status) {
        int[] answer = (address == null) ? null : PrinterNetwork.getStatus(address);
        if (answer == null) {
            return ERR_COMMUNICATION;
        }
        status[0] = answer[0];
        status[1] = answer[1];
        return 0;
    }

    /**
     * @return [0] the ink count, [1..20] their colours, [21..40] their levels in percent.
     */
    public int[] getInkLevel() {
        // The array starts all zero and is returned as is when there is no printer or no answer.
        int[] info = new int[EPS_INK_NUM_ARRAY_ELEMENT];
        String address = mPrinterAddress;
        String inks = (address == null) ? null : PrinterNetwork.getInk(address);
        if (inks == null || inks.length() == 0) {
            return info;
        }
        // Example: "1:70 2:5" sets info[0] to 2, info[1] and info[2] to colours 1 and 2, and
        // info[1 + EPS_INK_NUM] and info[2 + EPS_INK_NUM] to 70 and 5. Items past EPS_INK_NUM are
        // ignored.
        String[] items = inks.split("\\s+");
        for (int i = 0; i < items.length && i < EPS_INK_NUM; i++) {
            String[] colourAndLevel = items[i].split(":");
            info[1 + i] = Integer.parseInt(colourAndLevel[0]);
            info[1 + EPS_INK_NUM + i] = Integer.parseInt(colourAndLevel[1]);
            info[0]++;
        }
        return info;
    }

    /**
     * Prints the images on the current printer with the settings stored in the "PrintSetting"
     * preferences, in a job thread.
     */
    public void print(final EPImageList imageList) throws RemoteException {
        // The address is captured now, so the job keeps printing to this printer even if a later
        // search changes the current one.
        final String address = mPrinterAddress;
        if (address == null) {
            throw new RemoteException();
        }
        // Cleared before the thread starts, so an earlier cancel cannot stop this job.
        mPrintCancelled = false;
        mPrintThread = new Thread(new Runnable() {
            public void run() {
                printJob(address, imageList);
            }
        });
        mPrintThread.start();
    }

    public boolean isPrinting() {
        Thread thread = mPrintThread;
        return thread != null && thread.isAlive();
    }

    /**
     * Does nothing when cancel is false or no job thread is alive, so a late cancel cannot carry
     * over into the next job.
     */
    public void confirmCancel(boolean cancel) {
        if (cancel && isPrinting()) {
            mPrintCancelled = true;
            EPImageCreator.getInstance().requestStop();
        }
    }

    private void printJob(String address, EPImageList imageList) {
        // Unset preferences fall back to size 0, layout 2, colour 0, type 0, quality 2 and duplex
        // 0; copies below 1 become 1.
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_INFO_PRINT, Context.MODE_PRIVATE);
        int paperSize = pref.getInt(PREFS_INFO_PAPER_SIZE, 0);
        int layout = pref.getInt(PREFS_INFO_LAYOUT, 2);
        int color = pref.getInt(PREFS_INFO_COLOR, 0);
        int copies = Math.max(1, pref.getInt(PREFS_INFO_COPIES, 1));

        Utils.initTempFolder();
        // getInstance() also clears a stop left over from an earlier job.
        EPImageCreator creator = EPImageCreator.getInstance();
        // JOB_START is sent before the paper is looked up. Once the loop ends, endJob runs and
        // then one of JOB_END or JOB_CANCELLED is sent.
        notify(NOTIFY_JOB_START, 0, null);

        Info_paper paper = new MediaInfo.PaperSize_constants().getPaperInfo(paperSize);
        // Layout 1 takes the whole sheet, and any other value takes the sheet less its borders;
        // for A4 that is 2976 x 4209 or 2891 x 4124 pixels.
        int width = (layout == 1) ? paper.getPaper_width_boderless() : paper.getPaper_width_boder();
        int height = (layout == 1) ? paper.getPaper_height_boderless() : paper.getPaper_height_boder();
        // The settings go as space-separated key=value pairs, ending with, for example,
        // pixels=2976x4209.
        PrinterNetwork.startJob(address, "size=" + paperSize
                + " type=" + pref.getInt(PREFS_INFO_PAPER_TYPE, 0)
                + " layout=" + layout
                + " quality=" + pref.getInt(PREFS_INFO_QUALITY, 2)
                + " color=" + color
                + " duplex=" + pref.getInt(PREFS_INFO_DUPLEX, 0)
                + " copies=" + copies
                + " pixels=" + width + "x" + height);

        // Cancel is checked before each image. An image that yields no page is only logged, with
        // no message sent.
        for (int i = 0; i < imageList.size() && !mPrintCancelled; i++) {
            EPImage image = imageList.get(i);
            // A landscape image is turned a quarter to fill a portrait page.
            image.rotate = (image.srcWidth > image.srcHeight && width < height) ? 90 : 0;
            String page = creator.createImage(image, width, height, paperSize, layout, color);
            if (page == null) {
                EPLog.e(TAG, "no page made of " + image.loadImageFileName);
                continue;
            }
            // Every copy sends the same page file again.
            for (int copy = 0; copy < copies && !mPrintCancelled; copy++) {
                int error;
                // Retries without limit. For example, a send that fails with code e sends
                // NOTIFY_ERROR e, waits until the printer leaves the error state, sends
                // NOTIFY_ERROR 0, then sends the page again. A cancel during the wait skips both
                // the 0 notice and the page-printed notice.
                while (!mPrintCancelled && (error = PrinterNetwork.sendPage(address, page)) != 0) {
                    notify(NOTIFY_ERROR, error, null);
                    waitUntilReady(address);
                    if (!mPrintCancelled) {
                        // 0: no error any more, the job goes on.
                        notify(NOTIFY_ERROR, 0, null);
                    }
                }
                if (!mPrintCancelled) {
                    notify(NOTIFY_PAGE_PRINTED, 0, null);
                }
            }
        }
        // endJob is called even when the job was cancelled or no page was made.
        PrinterNetwork.endJob(address);
        notify(mPrintCancelled ? NOTIFY_JOB_CANCELLED : NOTIFY_JOB_END, 0, null);
    }

    /**
     * Sleeps before each poll, so the status right after the error is never read. An unreachable
     * printer keeps it waiting. A cancel ends it within one interval, and an interrupt ends it at
     * once, after which the caller resends unless cancelled.
     */
    private void waitUntilReady(String address) {
        int[] status = new int[3];
        while (!mPrintCancelled) {
            try {
                Thread.sleep(STATUS_POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            if (getStatus(address, status) == 0 && status[0] != PrinterNetwork.STATE_ERROR) {
                return;
            }
        }
    }
}
