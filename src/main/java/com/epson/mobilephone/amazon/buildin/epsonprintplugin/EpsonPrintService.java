/*
 * Bridges a print system's Intent-based Messenger protocol to the EpsonPrint library. It covers
 * discovery, capability queries, final page settings, printing, cancellation and periodic status
 * reports. Requests arrive on RequestHandler, which records the sender's replyTo and dispatches on
 * the Intent action. The action methods start library work and the library reports back through
 * mHandler with NOTIFY_* messages. The isProbeCapabilities and isProbeStatus flags tell mHandler
 * whether a finished probe should answer a capabilities request or start the MaintainTask status
 * loop. Replies go out through sendMessageForPrintSystemModule to the latest mReplyMessenger, and
 * print settings pass to the library through SharedPreferences.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.EpsonPrint;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data.EPImage;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data.EPImageList;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.escpr.Info_paper;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.escpr.MediaInfo;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.util.EPLog;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Bound service with no thread of its own. RequestHandler and mHandler are both created without a
 * Looper argument during service creation, so both post to the main thread and handle messages one
 * at a time in queue order.
 */
public class EpsonPrintService extends Service {

    public static final String Tag = "EpsonPrintService";

    public static final String Manufacturer = "EPSON ";

    /**
     * Milliseconds MaintainTask sleeps between two status reports.
     */
    private static final int MAINTAIN_CHECK_INTERVAL = 4000;

    /**
     * Private message codes for mHandler. Both are negative, presumably so they stay clear of the
     * NOTIFY_* codes the library sends to the same handler.
     */
    public static final int MSG_INIT_LIB = -999;
    public static final int MSG_RELEASE_LIB = -998;

    /**
     * Static, so one library instance and its state are shared by every instance of this service
     * in the process. It is set and cleared only inside the mCallbackLock block of mHandler.
     */
    private static EpsonPrint mEpsonPrint = null;
    /**
     * Guards mEpsonPrint between the main thread (mHandler) and the MaintainTask background
     * thread, which both lock it before touching the library.
     */
    private static final Object mCallbackLock = new Object();
    private Messenger mPrintServiceMessenger = null;
    /**
     * Destination of every reply. RequestHandler overwrites it with the replyTo of each incoming
     * request, so replies and library notifications go to whoever sent the most recent request, or
     * nowhere if that request had no replyTo.
     */
    private Messenger mReplyMessenger = null;
    /**
     * The capabilities request waiting for its probe to finish. getPrinterCapabilties reads its
     * extras and action to build the reply.
     */
    private Intent mIntent  = null;
    /**
     * Extras of the current print job, or null when no job is pending. Each job notification
     * clones it, and the job-end and job-cancelled paths reset it to null.
     */
    private Bundle mBundle = null;
    private String mPrinterName = null;
    private String mPrinterIP = null;
    private String mJobHandleKey = null;
    /**
     * Paper size codes and distinct paper type codes reported by the printer, filled by
     * getPaperSizeType. Their order matters because writePrintSettings passes indices into this
     * array back to the library.
     */
    private int[] mPaperSizeList = null;
    private int[] mPaperTypeList = null;
    private MaintainTask mMaintainTask = null;
    /**
     * mTotalPages is the file count of the current job and mCurrentPage counts NOTIFY_PAGE_PRINTED
     * callbacks. Both feed the page progress report.
     */
    private int mTotalPages = 0;
    private int mCurrentPage = 0;
    private int mCopies = 1;
    /**
     * At most one of these is true after a probe request. They select what NOTIFY_CONTINUEABLE or
     * NOTIFY_ERROR does once the probe completes, and each handler clears its own flag.
     */
    private boolean isProbeCapabilities = false;
    private boolean isProbeStatus = false;
    private Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Requests from the print system arrive through this Messenger, whose binder onBind hands
        // out.
        mPrintServiceMessenger = new Messenger(new RequestHandler());
    }

    /**
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        EPLog.isDebuggable(this);
        EPLog.d(Tag, "onBind() call.");

        // Only queues MSG_INIT_LIB, so the binder is returned before the library exists. A request
        // handled before that message runs sees mEpsonPrint as null.
        initEpsonPrint();

        return mPrintServiceMessenger.getBinder();
    }

    /**
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        EPLog.d(Tag, "onUnbind() call");

        // Monitoring ends with the client; a new bind starts it again on request. Release is queued
        // the same way as init, so it runs after requests and callbacks already queued.
        actionStopMonitoringPrinterStatus();
        releaseEpsonPrint();

        return super.onUnbind(intent);
    }

    /**
     * init EpsonPrint.
     */
    protected void initEpsonPrint() {
        EPLog.d(Tag, "initEpsonPrint() call.");

        // Creation runs later on the main thread inside mHandler, under mCallbackLock, so it never
        // overlaps a MaintainTask library call.
        mHandler.sendEmptyMessage(MSG_INIT_LIB);

        EPLog.d(Tag, "initEpsonPrint() end.");
    }

    /**
     * release EpsonPrint.
     */
    protected void releaseEpsonPrint() {
        EPLog.d(Tag, "releaseEpsonPrint() call.");

        // Queued rather than done at once, so requests and library callbacks already in the main
        // queue run before the library is released.
        mHandler.sendEmptyMessage(MSG_RELEASE_LIB);

        EPLog.d(Tag, "releaseEpsonPrint() end.");
    }

    /**
     * Starts a broad printer search. On RemoteException or InterruptedException it sends a
     * communication-error reply that echoes the request's extras and action. With no library
     * nothing happens, because RequestHandler queues init and retries first.
     */
    private void actionStartDiscovery(Message msg, Intent receivedIntent, String action) {

        Intent intent;

        if (mEpsonPrint != null) {
            try {
                // Stops any search in progress and waits 500 ms, so the new search does not start
                // while the old one is winding down. The main thread blocks for that time.
                mEpsonPrint.cancelSearchPrinter();
                Thread.sleep(500);
                // A running status monitor is cancelled, so discovery and status polling never
                // share the library at the same time.
                if (mMaintainTask != null) {
                    mMaintainTask.cancel(true);
                    mMaintainTask = null;
                }
                // Passes null where probePrinter passes a single address.
                mEpsonPrint.searchPrinters(null);
            } catch (RemoteException e) {
                e.printStackTrace();
                intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("request-action", action);
                Bundle bundle = receivedIntent.getExtras();
                bundle.putString("print-error", "communication-error");
                intent.putExtras(bundle);
                mReplyMessenger = msg.replyTo;
                sendMessageForPrintSystemModule(intent);
            } catch (InterruptedException e) {
                e.printStackTrace();
                intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("request-action", action);
                Bundle bundle = receivedIntent.getExtras();
                bundle.putString("print-error", "communication-error");
                intent.putExtras(bundle);
                mReplyMessenger = msg.replyTo;
                sendMessageForPrintSystemModule(intent);
            }
        }
    }

    /**
     * Cancels the search only when one is running. Errors are logged and no reply is sent.
     */
    private void actionStopDiscovery() {

        if (mEpsonPrint != null) {
            try {
                if (mEpsonPrint.isSearchingPrinter()) {
                    mEpsonPrint.cancelSearchPrinter();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Capabilities are not returned here. This method only starts a probe of the given address,
     * and the reply is built later by getPrinterCapabilties when mHandler receives
     * NOTIFY_CONTINUEABLE or NOTIFY_ERROR.
     */
    private void actionGetPrinterCapabilties(Message msg, Intent receivedIntent, String action) {

        Intent intent;
        // When the library is missing this block is skipped and probePrinter throws
        // RemoteException below, which becomes a communication-error reply.
        if (mEpsonPrint != null) {
            try {
                if (mEpsonPrint.isSearchingPrinter()) {
                    mEpsonPrint.cancelSearchPrinter();
                    Thread.sleep(500);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("request-action", action);
                Bundle bundle = receivedIntent.getExtras();
                bundle.putString("print-error", "communication-error");
                intent.putExtras(bundle);
                mReplyMessenger = msg.replyTo;
                sendMessageForPrintSystemModule(intent);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("request-action", action);
                Bundle bundle = receivedIntent.getExtras();
                bundle.putString("print-error", "communication-error");
                intent.putExtras(bundle);
                mReplyMessenger = msg.replyTo;
                sendMessageForPrintSystemModule(intent);
                return;
            }
        }

        String printerIP = receivedIntent.getStringExtra("printer-address");
        mPrinterIP = printerIP;

        try {
            mReplyMessenger = msg.replyTo;
            // The request is kept in mIntent so the deferred reply can reuse its extras and
            // action.
            mIntent = receivedIntent;
            // Setting isProbeStatus false stops the probe's completion from also starting a status
            // monitor.
            isProbeCapabilities = true;
            isProbeStatus = false;
            probePrinter(printerIP);
        } catch (RemoteException e) {
            e.printStackTrace();
            intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
            intent.putExtra("request-action", action);
            Bundle bundle = receivedIntent.getExtras();
            bundle.putString("print-error", "communication-error");
            intent.putExtras(bundle);
            sendMessageForPrintSystemModule(intent);
        }
    }

    /**
     * Replaces any earlier monitor with a new MaintainTask but does not run it.
     * startMonitoringPrinterStatus executes it once the probe of the printer address completes.
     */
    private void actionStartMonitoringPrinterStatus(Message msg, Intent receivedIntent, String action) {

        Intent intent;
        try {
            String printerIP = receivedIntent.getStringExtra("printer-address");
            mPrinterIP = printerIP;
            if (mMaintainTask != null) {
                mMaintainTask.cancel(true);
                mMaintainTask = null;
            }
            mMaintainTask = new MaintainTask(receivedIntent, action);

            // Marks this probe as a status probe, so its completion starts monitoring rather than
            // answering a capabilities request.
            isProbeCapabilities = false;
            isProbeStatus = true;
            probePrinter(printerIP);
        } catch (RemoteException e) {
            e.printStackTrace();
            intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
            intent.putExtra("request-action", action);
            Bundle bundle = receivedIntent.getExtras();
            bundle.putString("print-error", "communication-error");
            intent.putExtras(bundle);
            sendMessageForPrintSystemModule(intent);
        }
    }

    /**
     * cancel(true) interrupts the task's sleep, and the loop then exits. Clearing the field lets a
     * later start create a fresh task, since an AsyncTask can run only once.
     */
    private void actionStopMonitoringPrinterStatus() {

        if (mMaintainTask != null) {
            mMaintainTask.cancel(true);
            mMaintainTask = null;
        }
    }

    /**
     * Answers the final-settings request at once from the chosen paper size and the stored layout,
     * without talking to the printer.
     */
    private void actionGetFinalPrintSettings(Message msg, Intent receivedIntent) {

        Bundle bundle = receivedIntent.getExtras();
        mPrinterIP = receivedIntent.getStringExtra("printer-address");

        // Writes defaults back into the bundle: copies 1 and quality "normal" when the request
        // omits them.
        bundle.putInt("copies", bundle.getInt("copies", 1));

        bundle.putString("print-quality",
                         bundle.getString("print-quality",
                                          "normal"));

        // Resolution is reported as a fixed 360, whatever the printer or quality.
        bundle.putInt("print-resolution", 360);

        // Maps a media name to the paper size code used by MediaInfo. An unrecognised name keeps
        // code 0, the same code as "iso_a4_210x297mm".
        int paperSize = 0;
        String paperSizeString = bundle.getString("media-size-name");
        if (paperSizeString.equals("iso_a4_210x297mm")) {
            paperSize = 0;
        } else if (paperSizeString.equals("na_letter_8.5x11in")) {
            paperSize = 1;
        } else if (paperSizeString.equals("na_legal_8.5x14in")) {
            paperSize = 2;
        } else if (paperSizeString.equals("na_index-4x6_4x6in")) {
            paperSize = 10;
        } else if (paperSizeString.equals("oe_l_3.5x5in")) {
            paperSize = 15;
        } else if (paperSizeString.equals("na_5x7_5x7in")) {
            paperSize = 28;
        }

        MediaInfo.PaperSize_constants mediaInfo = new MediaInfo.PaperSize_constants();
        Info_paper infoPaper = mediaInfo.getPaperInfo(paperSize);
        int width = infoPaper.getPaper_width_boder();
        int height = infoPaper.getPaper_height_boder();

        // layout: 2 = with border, 1 = borderless
        SharedPreferences sharedPref = getSharedPreferences(CommonDefine.PREFS_INFO_PRINT, Context.MODE_PRIVATE);
        // The layout preference defaults to 2. Any value other than 1 or 2 keeps the bordered
        // dimensions already read above.
        int layout = sharedPref.getInt(CommonDefine.PREFS_INFO_LAYOUT_DUMMY, 2);
        if (layout == 2) {
            width = infoPaper.getPaper_width_boder();
            height = infoPaper.getPaper_height_boder();
        } else if (layout == 1) {
            width = infoPaper.getPaper_width_boderless();
            height = infoPaper.getPaper_height_boderless();
        }
        // Page size equals the printable area and all margins are 0. Full pixel dimensions are
        // reported as page size, so the whole page counts as printable.
        bundle.putInt("printable-pixel-width", width);
        bundle.putInt("printable-pixel-height", height);

        bundle.putFloat("page-width", width);
        bundle.putFloat("page-height", height);
        bundle.putFloat("page-margin-top", 0);
        bundle.putFloat("page-margin-left", 0);
        bundle.putFloat("page-margin-right", 0);
        bundle.putFloat("page-margin-bottom", 0);

        Intent intent = new Intent();
        intent.putExtra("request-action", receivedIntent.getAction());
        intent.setAction("org.androidprinting.intent.ACTION_RETURN_FINAL_PARAMS");
        intent.putExtras(bundle);
        mReplyMessenger = msg.replyTo;
        sendMessageForPrintSystemModule(intent);
    }

    /**
     * Converts the request into stored preferences and an image list, then hands the list to the
     * library. Progress and the result arrive later as NOTIFY_JOB_* callbacks on mHandler, which
     * read mBundle, mPrinterIP and mJobHandleKey saved here.
     */
    private void actionPrint(Intent receivedIntent) {

        Bundle bundle = receivedIntent.getExtras();
        mBundle = receivedIntent.getExtras();
        mPrinterIP = receivedIntent.getStringExtra("printer-address");
        mJobHandleKey = receivedIntent.getStringExtra("print-job-handle");
        int paperSize, paperType, quality, color;

        Intent intent;
        // With no extras nothing is printed and no reply is sent.
        if (bundle != null) {
            // Same media-name mapping as actionGetFinalPrintSettings, with an explicit fallback to
            // 0 for unknown names.
            String paperSizeString = bundle.getString("media-size-name");
            if (paperSizeString.equals("iso_a4_210x297mm")) {
                paperSize = 0;
            } else if (paperSizeString.equals("na_letter_8.5x11in")) {
                paperSize = 1;
            } else if (paperSizeString.equals("na_legal_8.5x14in")) {
                paperSize = 2;
            } else if (paperSizeString.equals("na_index-4x6_4x6in")) {
                paperSize = 10;
            } else if (paperSizeString.equals("oe_l_3.5x5in")) {
                paperSize = 15;
            } else if (paperSizeString.equals("na_5x7_5x7in")) {
                paperSize = 28;
            } else {
                paperSize = 0;
            }

            String paperTypeString = bundle.getString("media-type");
            // Only "photographic-glossy" selects type 11. Every other media type, including
            // unknown ones, becomes 0.
            if (paperTypeString.equals("auto")) {
                paperType = 0;
            } else if (paperTypeString.equals("photographic-glossy")) {
                paperType = 11;
            } else {
                paperType = 0;
            }

            // Kept in a field because NOTIFY_PAGE_PRINTED multiplies the page count by it.
            mCopies = bundle.getInt("copies", 1);

            String qualityString = bundle.getString("print-quality",
                                                    "normal");
            // Quality codes: draft 1, high 4, anything else 2.
            if (qualityString.equals("draft")) {
                quality = 1;
            } else if (qualityString.equals("high")) {
                quality = 4;
            } else {
                quality = 2;
            }

            String colorString = bundle.getString("print-color-mode",
                                                  "normal");
            // Color code 0 for anything except "monochrome", which gives 1.
            if (colorString.equals("monochrome")) {
                color = 1;
            } else {
                color = 0;
            }

            // Must run before print, since the library is handed only the image list. The settings
            // go through SharedPreferences, adjusted by writePrintSettings to what the printer
            // supports.
            writePrintSettings(paperSize, paperType, quality, color, mCopies);

            EPImageList imageList = new EPImageList();
            // One image per file, indexed by position. For example, three files give images 0, 1
            // and 2, and mTotalPages becomes 3.
            String[] fileList = bundle.getStringArray("file-list");
            mTotalPages = fileList.length;
            for (int i = 0; i < fileList.length; i++) {
                EPImage image = new EPImage(fileList[i], i);
                if (image != null) {
                    // src and dst are unit rectangles, so each whole source image is mapped onto
                    // the whole destination area.
                    image.src = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
                    image.dst = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
                    imageList.add(image);
                }
            }
            try {
                // A RemoteException here sends a job-failed status at once, using the request's
                // extras.
                mEpsonPrint.print(imageList);
            } catch (RemoteException e) {
                e.printStackTrace();
                intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
                bundle = receivedIntent.getExtras();
                bundle.putString("print-job-done-result",
                                 "job-failed");
                bundle.putString("printer-address", mPrinterIP);
                bundle.putString("print-job-handle", mJobHandleKey);
                intent.putExtras(bundle);
                sendMessageForPrintSystemModule(intent);
            }
            EPLog.d(Tag, "print() end.");
        }
    }

    /**
     * Only records the status receiver. RequestHandler has already set the same value before
     * dispatching.
     */
    private void actionRegisterStatusReceiver(Message msg, String action) {

        mReplyMessenger = msg.replyTo;
    }

    private void actionUnregisterStatusReceiver() {

    }

    /**
     * Sends a job-cancelled status immediately, whether or not a job was running. When one is
     * running the library is asked to cancel and the main thread waits 1000 ms first.
     */
    private void actionCancelPrint(Message msg, Intent receivedIntent, String action) {

        Intent intent;

        if (mEpsonPrint != null) {
            try {
                if (mEpsonPrint.isPrinting()) {
                    mEpsonPrint.confirmCancel(true);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interruption an error reply is sent instead of the cancelled status, and the
                // temporary folder is kept.
                intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("request-action", receivedIntent.getAction());
                Bundle bundle = receivedIntent.getExtras();
                bundle.putString("print-job-handle", mJobHandleKey);
                intent.putExtras(bundle);
                mReplyMessenger = msg.replyTo;
                sendMessageForPrintSystemModule(intent);
                return;
            }
        }

        mPrinterIP = receivedIntent.getStringExtra("printer-address");
        mJobHandleKey = receivedIntent.getStringExtra("print-job-handle");

        intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
        Bundle bundle = receivedIntent.getExtras();
        bundle.putString("print-job-done-result",
                         "job-cancelled");
        bundle.putString("printer-address", mPrinterIP);
        bundle.putString("print-job-handle", mJobHandleKey);
        intent.putExtras(bundle);
        mReplyMessenger = msg.replyTo;
        sendMessageForPrintSystemModule(intent);

        // Removes the job's temporary files once cancellation is reported.
        Utils.deleteTempFoler(CommonDefine.DEFAULT_FOLDER);
    }

    /**
     * Starts searching for the printer at the given address.
     */
    protected boolean probePrinter(String printerAddress) throws RemoteException {

        // A missing library is reported as RemoteException, so callers handle it with the same
        // communication-error path as a failed call.
        if (mEpsonPrint == null) {
            throw new RemoteException();
        }

        // The result arrives asynchronously as NOTIFY_CONTINUEABLE or NOTIFY_ERROR on mHandler.
        // The return value is true whenever no exception is thrown.
        mEpsonPrint.searchPrinters(printerAddress);

        return true;
    }

    /**
     * Deferred half of actionGetPrinterCapabilties, run on mHandler when the probe completes. It
     * clears isProbeCapabilities first, so a second completion notification does not reply twice.
     */
    private void getPrinterCapabilties() {

        isProbeCapabilities = false;

        Intent intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES");
        // Reuses the extras of the stored request. On failure the same bundle, possibly already
        // partly filled, is sent with print-error set to communication-error.
        Bundle bundle = mIntent.getExtras();
        try {
            intent.putExtra("request-action", mIntent.getAction());
            bundle = getCapabilities(bundle);
            intent.putExtras(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();

            intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
            intent.putExtra("request-action", mIntent.getAction());
            bundle.putString("print-error", "communication-error");
            intent.putExtras(bundle);
        }
        sendMessageForPrintSystemModule(intent);

        // The printer name from the last NOTIFY_FIND_PRINTER is saved whether or not the
        // capability query succeeded.
        writePrinterInfo(mPrinterName);
    }

    /**
     * Clearing isProbeStatus before execute means a later completion notification skips this path,
     * which matters because AsyncTask rejects a second execute on the same task.
     */
    private void startMonitoringPrinterStatus() {

        isProbeStatus = false;

        if (mMaintainTask != null) {
            mMaintainTask.execute((Void) null);
        }
    }

    /**
     * Fills the bundle with the media and print options of the current printer.
     */
    public Bundle getCapabilities(Bundle bundle) throws RemoteException {

        // Results land in mPaperSizeList and mPaperTypeList as a side effect, and
        // writePrintSettings relies on them.
        EPLog.d(Tag, "getCapabilities() call.");

        // Both lists are cleared up front, so a failure below leaves them null rather than holding
        // the previous printer's values.
        Utils.initTempFolder();
        mPaperSizeList = null;
        mPaperTypeList = null;

        if (mEpsonPrint == null) {
            EPLog.e(Tag, "getCapabilities() end. (Handle is invalid.)");
            throw new RemoteException();
        }

        // The return codes checked here abort with RemoteException, which getPrinterCapabilties
        // turns into a communication-error reply. Other codes carry on to read sizes and types.
        int ret = mEpsonPrint.getSupportedMedia();
        if (ret == EpsonPrint.ERR_COMMUNICATION || ret == -1351
                || ret == -1000) {
        	EPLog.e(Tag, "getCapabilities() end. (Communication error.)");
            throw new RemoteException();
        }
        getPaperSizeType();

        if (mPaperSizeList != null) {
            ArrayList<Integer> paperSizeList = new ArrayList<Integer>();
            for (int i = 0; i < mPaperSizeList.length; i++) {
                paperSizeList.add(Integer.valueOf(mPaperSizeList[i]));
            }

            int[] checkSize = new int[3];
            checkSize[0] = 0;
            checkSize[1] = 15;
            checkSize[2] = 10;
            if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())
                    || Locale.getDefault().getCountry().equals(Locale.CANADA.getCountry())) {
                checkSize = new int[4];
                checkSize[0] = 1;
                checkSize[1] = 0;
                checkSize[2] = 10;
                checkSize[3] = 15;
            }

            for (int i = 0; i < checkSize.length; i++) {
                for (int j = 0; j < paperSizeList.size(); j++) {
                    if (paperSizeList.get(j).intValue() == checkSize[i]) {
                        paperSizeList.set(j, Integer.valueOf(-1));
                        break;
                    }
                }
            }
        }
        // Size names follow mPaperSizeList order, so position i in "media-size-name" is the name
        // of mPaperSizeList[i].
        ArrayList<String> sizeList = new ArrayList<String>();
        if (mPaperSizeList != null && mPaperSizeList.length > 0) {
            for (int i = 0; i < mPaperSizeList.length; i++) {
                String paperSizeName = getPaperSizeName(mPaperSizeList[i]);
                sizeList.add(paperSizeName);
            }
        }
        bundle.putStringArrayList("media-size-name", sizeList);

        if (mPaperTypeList != null) {
            ArrayList<Integer> paperTypeList = new ArrayList<Integer>();
            for (int i = 0; i < mPaperTypeList.length; i++) {
                paperTypeList.add(Integer.valueOf(mPaperTypeList[i]));
            }

            int[] checkType = new int[2];
            checkType[0] = 0;
            checkType[1] = 11;

            for (int i = 0; i < checkType.length; i++) {
                for (int j = 0; j < paperTypeList.size(); j++) {
                    if (paperTypeList.get(j).intValue() == checkType[i]) {
                        paperTypeList.set(j, Integer.valueOf(-1));
                        break;
                    }
                }
            }
        }
        // Type names come from mPaperTypeList in the order getPaperSizeType collected them.
        ArrayList<String> typeList = getReferencePaperTypeList();
        bundle.putStringArrayList("media-type", typeList);

        // The remaining options are fixed lists, not queried from the printer: one source, normal
        // and high quality, full bleed, color and monochrome, and one-sided only.
        ArrayList<String> sourceList = new ArrayList<String>();
        sourceList.add("photo");
        bundle.putStringArrayList("media-source", sourceList);

        ArrayList<String> qualityList = new ArrayList<String>();
        qualityList.add("normal");
        qualityList.add("high");
        bundle.putStringArrayList("print-quality", qualityList);

        bundle.putBoolean("full-bleed", true);

        ArrayList<String> colorList = new ArrayList<String>();
        colorList.add("color");
        colorList.add("monochrome");
        bundle.putStringArrayList("print-color-mode", colorList);

        ArrayList<String> duplexList = new ArrayList<String>();
        duplexList.add("one-sided");
        bundle.putStringArrayList("sides", duplexList);

        // The discovered name fills both the name and the make-and-model fields.
        bundle.putString("printer-name", mPrinterName);
        bundle.putString("printer-make-model", mPrinterName);

        EPLog.d(Tag, "getCapabilities() end.");

        return bundle;
    }

    /**
     * Loads the supported paper sizes and collects the distinct paper types over all of them.
     */
    protected void getPaperSizeType() throws RemoteException {

    	ArrayList<Integer>tmpTypeList = new ArrayList<Integer>();
        // Requires a non-null library. A null reply here or from getPaperType would throw
        // NullPointerException, which this method does not catch.
        mPaperSizeList = mEpsonPrint.getPaperSize(CommonDefine.SUPPORT_MEDIA_FOLDER);

        for(int i=0; i<mPaperSizeList.length; i++) {
            int[] typelist = mEpsonPrint.getPaperType(i);
            for(int j=0; j<typelist.length; j++) {
            	// Linear scan of the types collected so far, quadratic overall but the lists are
            	// short.
            	boolean bFound=false;
            	for(int k=0;k<tmpTypeList.size(); k++) {
            		if(typelist[j] == tmpTypeList.get(k).intValue()) {
            			bFound=true;
            			break;
            		}
            	}
            	if(bFound==false) {
            		tmpTypeList.add(Integer.valueOf(typelist[j]));
            	}
            }
        }
        // Copied into a fresh int array so mPaperTypeList always matches the collected list's
        // size.
        mPaperTypeList = new int[tmpTypeList.size()];
        for(int i=0; i<tmpTypeList.size(); i++) {
            mPaperTypeList[i] = tmpTypeList.get(i).intValue();
        }
    }

    /**
     * Same name mapping as the size list in getCapabilities. It returns an empty list when sizes
     * have not been loaded.
     */
    public ArrayList<String> getReferencePaperSizeList() throws RemoteException {

        EPLog.d(Tag, "getReferencePaperSizeList() call.");

        ArrayList<String> paperSizeList = new ArrayList<String>();
        if (mPaperSizeList != null) {
            if (mPaperSizeList.length > 0) {
                for (int i = 0; i < mPaperSizeList.length; i++) {
                    String paperSizeName = getPaperSizeName(mPaperSizeList[i]);
                    paperSizeList.add(paperSizeName);
                }
            }
        }

        EPLog.d(Tag, "getReferencePaperSizeList() end.");

        return paperSizeList;
    }

    public ArrayList<String> getReferencePaperTypeList() throws RemoteException {

        EPLog.d(Tag, "getReferencePaperTypeList() call.");

        ArrayList<String> paperTypeList = new ArrayList<String>();
        if (mPaperTypeList != null) {
            if (mPaperTypeList.length > 0) {
                for (int i = 0; i < mPaperTypeList.length; i++) {
                    // A type with no string resource adds an empty name rather than being skipped,
                    // so the list stays the same length as mPaperTypeList.
                    String paperTypeName = "";
                    try {
                        paperTypeName = getPaperTypeName(mPaperTypeList[i]);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    paperTypeList.add(paperTypeName);
                }
            }
        }

        EPLog.d(Tag, "getReferencePaperTypeList() end.");

        return paperTypeList;
    }

    /**
     * MediaInfo maps a size code to a string resource id. An unmapped code may make getString
     * throw Resources.NotFoundException.
     */
    private String getPaperSizeName(int size) {
        MediaInfo.PaperSize mediaInfo = new MediaInfo.PaperSize();
        return getString(mediaInfo.getStringId(size));
    }

    private String getPaperTypeName(int type) {
        MediaInfo.PaperType mediaInfo = new MediaInfo.PaperType();
        return getString(mediaInfo.getStringId(type));
    }

    /**
     * Stores the print settings, adjusted to what the printer supports for the chosen size and type.
     */
    private void writePrintSettings(int paperSize, int paperType, int quality, int color, int copies) {

        SharedPreferences sharedPref = getSharedPreferences(CommonDefine.PREFS_INFO_PRINT, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        int sizeIdx = 0;
        int typeIdx = 0;

        if (mPaperSizeList != null) {
	        if (mPaperSizeList.length > 0) {
	        	for (sizeIdx = 0; sizeIdx < mPaperSizeList.length; sizeIdx++) {
	        		// Finds the requested size in the printer's list. For example, with list
	        		// {1,0,10} and size 28 the loop ends at 3, so index 0 and size 1 are used
	        		// instead.
	        		if (mPaperSizeList[sizeIdx] == paperSize) {
	        			break;
	        		}
	        	}
	        	if (sizeIdx >= mPaperSizeList.length) {
	                sizeIdx = 0;
	                paperSize = mPaperSizeList[sizeIdx];
	            }
	        }
        }
        editor.putInt(CommonDefine.PREFS_INFO_PAPER_SIZE, paperSize);

        if (mPaperTypeList != null) {
	        if (mPaperTypeList.length > 0) {
	            try {
	                // Type support is checked against the types reported for this particular size
	                // index, not the union in mPaperTypeList.
	                int[] typeList = mEpsonPrint.getPaperType(sizeIdx);
	                if (typeList != null) {
	                    if (typeList.length > 0) {
			        		boolean bFound = false;
	                        for (int i = 0; i < typeList.length; i++) {
	                            if (paperType == typeList[i]) {
			        				bFound = true;
	                                break;
	                            }
	                        }
			        		// When the requested type is not offered for this size, a fallback
			        		// type is chosen from the size code. Sizes not listed fall back to 11.
			        		if (bFound == false) {
								// fall back to a default paper type for the paper size
								switch (paperSize) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 61:
								case 62:
								case 63:
								case 66:
								case 67:
									paperType = 0;
									break;
								case 16:
								case 17:
									paperType = 28;
									break;
								case 18:
								case 19:
								case 20:
								case 21:
								case 22:
								case 23:
								case 24:
								case 25:
								case 26:
								case 27:
								case 29:
								case 30:
								case 31:
								case 32:
								case 44:
								case 45:
									paperType = 37;
									break;
								default:
									paperType = 11;
									break;
								}
			        		}
						
			        		// Locates the final type's index for the later layout, quality and
			        		// duplex queries. If even the fallback is missing, the first offered
			        		// type is used; for example, list {28,37} with fallback 0 gives index
			        		// 0 and type 28.
			        		bFound = false;
	                        for (int i = 0; i < typeList.length; i++) {
	                            if (paperType == typeList[i]) {
	                                typeIdx = i;
			        				bFound = true;
	                                break;
	                            }
	                        }
			        		if (bFound == false) {
				                typeIdx = 0;
				                paperType = typeList[typeIdx];
			        		}
	                    }
	                }
	
	            } catch (RemoteException e) {
	                e.printStackTrace();
	            }
	        }
        }
        editor.putInt(CommonDefine.PREFS_INFO_PAPER_TYPE, paperType);

        // A stored layout of 1 survives only if the library lists 1 for this size and type. Any
        // non-empty list without 1 forces 2, while a null or empty list keeps 1.
        int layout = sharedPref.getInt(CommonDefine.PREFS_INFO_LAYOUT_DUMMY, 2);
        if (layout == 1) {
            try {
                int[] layoutList = mEpsonPrint.getLayout(sizeIdx, typeIdx);
                if (layoutList != null) {
                    if (layoutList.length > 0) {
                        layout = 2;
                        for (int i = 0; i < layoutList.length; i++) {
                            if (layoutList[i] == 1) {
                                layout = 1;
                                break;
                            }
                        }
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        editor.putInt(CommonDefine.PREFS_INFO_LAYOUT, layout);

        // The quality stored under the dummy key, default 2, is kept only if the library lists it.
        // A non-empty list that lacks it forces 2, and a null or empty list or an exception keeps
        // it.
        int quality_value = sharedPref.getInt(CommonDefine.PREFS_INFO_QUALITY_DUMMY, 2);
        try
        {
            int[] qualityList = mEpsonPrint.getQuality(sizeIdx, typeIdx);
            if (qualityList != null) {
            	if (qualityList.length > 0) {
            		boolean bCheckOK = false;
            		for (int i = 0; i < qualityList.length; i++) {
            			if (qualityList[i] == quality_value) {
            				bCheckOK = true;
            				break;
            			}
            		}
            		if (bCheckOK == false) {
            			// force NORMAL mode.
            			quality_value = 2;
            		}
            	}
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        editor.putInt(CommonDefine.PREFS_INFO_QUALITY, quality_value);

        // Paper source is always written as 0.
        editor.putInt(CommonDefine.PREFS_INFO_PAPER_SOURCE, 0);

        // A library result of 0 forces duplex off. Otherwise the stored dummy value is kept if it
        // is 1 or 2, and anything else becomes 0.
        int duplex = sharedPref.getInt(CommonDefine.PREFS_INFO_DUPLEX_DUMMY, 0);
        try {
            int dup = mEpsonPrint.getDuplex(sizeIdx, typeIdx);
            if (dup == 0) {
                duplex = 0;
            } else if (duplex == 1) {
                duplex = 1;
            } else if (duplex == 2) {
                duplex = 2;
            } else {
                duplex = 0;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        editor.putInt(CommonDefine.PREFS_INFO_DUPLEX, duplex);

        // Normalises color to 0 or 1: 0 stays 0 and any other value becomes 1.
        editor.putInt(CommonDefine.PREFS_INFO_COLOR, color == 0 ? 0 : 1);

        editor.putInt(CommonDefine.PREFS_INFO_COPIES, copies);

        editor.putInt(CommonDefine.PREFS_INFO_FEED_DIRECTION, 0);

        editor.putInt(CommonDefine.PREFS_INFO_PRINTDATE, 0);

        editor.putInt(CommonDefine.PREFS_INFO_BRIGHTNESS, 0);
        editor.putInt(CommonDefine.PREFS_INFO_CONTRAST, 0);
        editor.putInt(CommonDefine.PREFS_INFO_SATURATION, 0);
        // commit writes synchronously, so the settings are stored before actionPrint calls print.
        editor.commit();
    }

    /**
     * @param intent input param.
     */
    public void sendMessageForPrintSystemModule(Intent intent) {

        try {
            if (mReplyMessenger != null) {
                Message mesg = Message.obtain(null, 0, intent);

                try {
                    mReplyMessenger.send(mesg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the printer name into the same preference file as the print settings.
     */
    private void writePrinterInfo(String printerName) {

        SharedPreferences settings = getSharedPreferences(CommonDefine.PREFS_INFO_PRINT, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(CommonDefine.PRINTER_NAME, printerName);
                editor.commit();
            }
        }
    }

    /**
     * Periodically reports the printer status until cancelled.
     */
    public class MaintainTask extends AsyncTask<Void, Void, Void> {

        Intent recivedIntent = null;
        String action = null;
        public MaintainTask(Intent receivedIntent, String action) {
            this.recivedIntent = receivedIntent;
            this.action = action;
        }
        /**
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {

            Intent intent;
            // One bundle is reused for every report, so keys set in one pass remain in later ones
            // unless overwritten or removed.
            Bundle bundle = recivedIntent.getExtras();
            mPrinterIP = recivedIntent.getStringExtra("printer-address");

            intent = new Intent("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS");
            bundle.putString("printer-status", "print-state-idle");
            intent.putExtras(bundle);
            intent.putExtra("request-action", this.action);
            sendMessageForPrintSystemModule(intent);

            // Runs on the AsyncTask worker thread. Cancellation is checked once per pass, so a
            // cancel without interrupt can take up to one interval to stop the loop.
            while (!isCancelled()) {
                // The lock keeps a release on the main thread from clearing the library while it
                // is in use here.
                synchronized (mCallbackLock) { if (mEpsonPrint != null) {
                    intent = new Intent("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS");
                    // Blocked info is removed at the start of each pass so a cleared condition is
                    // not reported again.
                    bundle.remove("print-job-blocked-info");
                    bundle.putString("printer-address", mPrinterIP);
                    bundle.putString("print-job-handle", mJobHandleKey);

                    int[] status = new int[3];
                    int ret = mEpsonPrint.getStatus(status);
                    // A non-zero return from getStatus reports the state as unknown. When it
                    // returns 0, status[0] picks the state and, when blocked, status[1] holds the
                    // error code.
                    if (ret == 0) {
                        if (status[0] == 0) {
                            // info[0] is the ink count and levels start at index 21 (20 + 1). For
                            // example, info[0] = 4 reads info[21] to info[24].
                            int[] info = mEpsonPrint.getInkLevel();
                            int inkCnt = info[0];
                            int[] inkLvArray = new int[inkCnt];
                            int MAX_INK = 20;
                            int UNKNOWN_INK1 = 1;
                            for (int i = 0; i < inkLvArray.length; i++) {
                                inkLvArray[i] = info[MAX_INK + UNKNOWN_INK1 + i];
                            }

                            // Starts at 100 and takes the minimum, so with no inks the level stays
                            // 100 and the printer reads as idle.
                            int nInkLevel = 100;
                            for (int i = 0; i < inkLvArray.length; i++) {
                                if (inkLvArray[i] < nInkLevel) {
                                    nInkLevel = inkLvArray[i];
                                }
                            }
                            int INK_MIN = 0;
                            int INK_ALMOST_EMPTY = 5;
                            // Level 0 or below reports blocked and ink empty. Levels 1 to 5 add an
                            // almost-empty note and leave printer-status as the bundle already
                            // holds it. Above 5 the printer is idle.
                            if (nInkLevel <= INK_MIN) {
                                bundle.putString("printer-status", "print-state-blocked");
                                String[] printer_blocked_info = { "marker-ink-empty" };
                                bundle.putStringArray("print-job-blocked-info", printer_blocked_info);
                            } else if (nInkLevel <= INK_ALMOST_EMPTY) {
                                String[] printer_blocked_info = { "marker-ink-almost-empty" };
                                bundle.putStringArray("print-job-blocked-info", printer_blocked_info);
                            } else {
                                bundle.putString("printer-status", "print-state-idle");
                            }
                        } else if (status[0] == 2) {
                            bundle.putString("printer-status", "print-state-running");
                        } else {
                            bundle.putString("printer-status", "print-state-blocked");

                            String[] printer_blocked_info = new String[1];
                            // Same code-to-reason table as the NOTIFY_ERROR case of mHandler.
                            // Unlisted codes report "unknown".
                            switch (status[1]) {
                                case EpsonPrint.ERR_COMMUNICATION:
                                case 102:
                                    printer_blocked_info[0] = "device-offline";
                                    break;
                                case 4:
                                case 21:
                                    printer_blocked_info[0] = "cover-open";
                                    break;
                                case 5:
                                    printer_blocked_info[0] = "jam";
                                    break;
                                case 6:
                                case 103:
                                case 104:
                                    printer_blocked_info[0] = "marker-ink-empty";
                                    break;
                                case 7:
                                    printer_blocked_info[0] = "input-media-supply-empty";
                                    break;
                                case 100:
                                    printer_blocked_info[0] = "device-busy";
                                    break;
                                default:
                                    printer_blocked_info[0] = "unknown";
                                    break;
                            }
                            bundle.putStringArray("print-job-blocked-info", printer_blocked_info);
                        }
                    } else {
                        bundle.putString("printer-status", "print-state-unknown");
                    }
                    intent.putExtras(bundle);
                    intent.putExtra("request-action", this.action);
                    sendMessageForPrintSystemModule(intent);
                } }
                // The sleep runs outside the lock, so mHandler can take it between polls. An
                // interrupt from cancel(true) breaks out of the loop.
                try {
                    Thread.sleep(MAINTAIN_CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Dispatches requests from the print system.
     */
    private class RequestHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            Intent recivedIntent = null;
            if (msg != null) {
                recivedIntent = (Intent)msg.obj;
            }

            if (recivedIntent != null) {
                final String action = recivedIntent.getAction();
                EPLog.d(Tag, "action = " + action.toString());
                if (msg.replyTo != null) {
                	EPLog.d(Tag, "msg.replayTo = " + msg.replyTo.toString());
                }
                // Set before dispatch, so even actions that never reply retarget later library
                // notifications to this sender.
                mReplyMessenger = msg.replyTo;

                if (action.equals("org.androidprinting.intent.ACTION_START_DEVICE_DISCOVERY")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_START_DISCOVERY");
                    // Waits up to 30 s for a running print job before discovery. One second passes
                    // per loop, so the 30th pass reaches 30 × 1000 ≥ 30000 and stops waiting.
                    int timeoutCount = 0;
                    int FIND_PRINTER_TIME_OUT = 30000;

                    //1.Set timeout for check printing stopped.
                    //2.Call checking finish function, if printing stopped.
                    if (mEpsonPrint != null) {
                        // This wait blocks the main thread, so no other request or library
                        // notification is handled while it loops.
                        while (mEpsonPrint.isPrinting()) {
                        	try {
                                Thread.sleep(1000);
                                //increase timeoutCount with 1 per sec
                                timeoutCount++;
                                if ((timeoutCount * 1000) >= FIND_PRINTER_TIME_OUT) {
                                	// over check timeout.
                                	break;
                                }
                        	} catch (InterruptedException e) {
                        		e.printStackTrace();
                        	}
                        }
                        actionStartDiscovery(msg, recivedIntent, action);
                    } else {
                    	// Queues library init, then re-sends a copy of this request to itself.
                    	// Both go to the main queue in that order, so the retry finds the library
                    	// ready.
                    	mHandler.sendEmptyMessage(MSG_INIT_LIB);
                        try  {
                        	// retry after the library is initialized
                        	Message new_msg = new Message();
                        	new_msg.copyFrom(msg);
                            mPrintServiceMessenger.send(new_msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (action.equals("org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_STOP_DISCOVERY");
                    actionStopDiscovery();
                } else if (action.equals("org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILTIES");
                    actionGetPrinterCapabilties(msg, recivedIntent, action);
                } else if (action.equals("org.androidprinting.intent.ACTION_GET_FINAL_PRINT_SETTINGS")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_GET_FINAL_PRINT_SETTINGS");
                    actionGetFinalPrintSettings(msg, recivedIntent);
                } else if (action.equals("org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_START_MONITORING_PRINTER_STATUS");
                    actionStartMonitoringPrinterStatus(msg, recivedIntent, action);
                } else if (action.equals("org.androidprinting.intent.ACTION_STOP_MONITORING_PRINTER_STATUS")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_STOP_MONITORING_PRINTER_STATUS");
                    actionStopMonitoringPrinterStatus();
                } else if (action.equals("org.androidprinting.intent.ACTION_PRINT")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_PRINT");
                    actionPrint(recivedIntent);
                } else if (action.equals("org.androidprinting.intent.ACTION_REGISTER_STATUS_RECEIVER")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_REGISTER_STATUS_RECEIVER");
                    actionRegisterStatusReceiver(msg, action);
                } else if (action.equals("org.androidprinting.intent.ACTION_UNREGISTER_STATUS_RECEIVER")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_UNREGISTER_STATUS_RECEIVER");
                    actionUnregisterStatusReceiver();
                } else if (action.equals("org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB")) {

                    EPLog.e(Tag, "ACTION_PRINT_SERVICE_CANCEL_PRINT_JOB");
                    actionCancelPrint(msg, recivedIntent, action);
                }
            }
        }
    }

    /**
     * Receives library notifications as well as the init and release commands, because init passes
     * this handler to the library. Each case runs on the main thread under mCallbackLock.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        // The outer synchronized locks the Callback object, and the inner block locks the lock
        // shared with MaintainTask.
        public synchronized boolean handleMessage(Message msg) {
            synchronized (mCallbackLock) {
                Intent intent;
                Bundle bundle;

                switch (msg.what) {
                case MSG_INIT_LIB:
                    // Creates the library only once. A repeated init while an instance exists is
                    // ignored.
                    if (mEpsonPrint == null) {
                        mEpsonPrint = new EpsonPrint();
                        if (mEpsonPrint != null) {
                            mEpsonPrint.init(mContext, mHandler);
                            EPLog.d(Tag, "MSG_INIT_LIB");
                        }
                    }
                    break;

                case MSG_RELEASE_LIB:
                    // Stops any search, then releases the library and clears the field. A release
                    // with no library does nothing.
                    if (mEpsonPrint != null) {
                        try {
                            mEpsonPrint.cancelSearchPrinter();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        mEpsonPrint.release();
                        mEpsonPrint = null;
                        EPLog.d(Tag, "MSG_RELEASE_LIB");
                    }
                    break;

                case EpsonPrint.NOTIFY_FIND_PRINTER:
                    {
                        EPLog.d(Tag, "MSG_FIND_PRINTER_CALLBACK");
                        // Each found printer arrives as "name||address", and "FINISH" marks the
                        // end of a search, which sends nothing.
                        String callback = (String)msg.obj;

                        if (!callback.equals("FINISH")) {
                            // "name||address"
                            String[] printerInfo = callback.split("\\|\\|");

                            // split takes a regex, hence the escaped bars. For example "P1||host1"
                            // gives name "P1" and address "host1". Both are kept for later reports
                            // and capability replies.
                            String printerName = printerInfo[0];
                            String printerIP = printerInfo[1];
                            mPrinterName = printerName;
                            mPrinterIP = printerIP;
                            EPLog.d(Tag, "printerName = " + printerName + ", printerIP = " + printerIP);

                            intent = new Intent("org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED");
                            bundle = new Bundle();
                            // The reported device name is prefixed with Manufacturer.
                            bundle.putString("device.discovery.device_name",
                                                Manufacturer + printerName);
                            bundle.putString("device.discovery.device_address", printerIP);
                            intent.putExtras(bundle);
                            sendMessageForPrintSystemModule(intent);
                        }
                    }
                    break;

                // The probe started by probePrinter has finished. The flags choose whether to
                // answer the pending capabilities request or start status monitoring. With neither
                // set, nothing happens.
                case EpsonPrint.NOTIFY_CONTINUEABLE:
                    EPLog.d(Tag, "MSG_NOTIFY_CONTINUEABLE");
                    if (isProbeCapabilities)  {
                        getPrinterCapabilties();
                    } else if (isProbeStatus) {
                        startMonitoringPrinterStatus();
                    }
                    break;

                case EpsonPrint.NOTIFY_JOB_START:
                    // job started: report it as running
                    mCurrentPage = 0;
                    if (mBundle != null) {
                    	// Status extras are put on a clone, so the keys added here never pile up
                    	// in the job's saved extras.
                    	bundle = (Bundle)mBundle.clone();
                        intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
                        bundle.putString("printer-address", mPrinterIP);
                        bundle.putString("print-job-handle", mJobHandleKey);
                        bundle.putString("print-job-status", "print-job-running");
                        intent.putExtras(bundle);
                        sendMessageForPrintSystemModule(intent);
                    }
                    break;

                case EpsonPrint.NOTIFY_PAGE_PRINTED:
                    // page progress
                    mCurrentPage = mCurrentPage + 1;
                    bundle = (Bundle)mBundle.clone();
                    intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
                    bundle.putString("printer-address", mPrinterIP);
                    bundle.putString("print-job-handle", mJobHandleKey);
                    bundle.putString("print-job-status", "print-job-running");
                    bundle.putInt("current-page", mCurrentPage);
                    // Total counts every copy. For example, 3 files and 2 copies report page 1 of
                    // 6 after the first page.
                    bundle.putInt("total-pages", (mTotalPages * mCopies));
                    bundle.putInt("copy-num", mCopies);
                    intent.putExtras(bundle);
                    sendMessageForPrintSystemModule(intent);
                    break;

                case EpsonPrint.NOTIFY_JOB_END:
                    // job completed
                    Utils.deleteTempFoler(CommonDefine.DEFAULT_FOLDER);

                    if (mBundle != null) {
                    	bundle = (Bundle)mBundle.clone();
                        intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
                        bundle.putString("print-job-done-result", "print-job-complete");
                        bundle.putString("printer-address", mPrinterIP);
                        bundle.putString("print-job-handle", mJobHandleKey);
                        intent.putExtras(bundle);
                        sendMessageForPrintSystemModule(intent);

                        // Clearing the saved extras ends the job, so later job notifications are
                        // not reported for it.
                        mBundle = null;
                    }
                    break;

                case EpsonPrint.NOTIFY_JOB_CANCELLED:
                    if (mBundle != null) {
                        intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
                        // send job_cancelled result to print system.
                    	bundle = (Bundle)mBundle.clone();
                        bundle.putString("print-job-done-result", "job-cancelled");
                        bundle.putString("printer-address", mPrinterIP);
                        bundle.putString("print-job-handle", mJobHandleKey);
                        intent.putExtras(bundle);
                        sendMessageForPrintSystemModule(intent);
                    }
                    Utils.deleteTempFoler(CommonDefine.DEFAULT_FOLDER);
                    // Cancellation clears the job whether or not a status was sent.
                    mBundle = null;
                    break;

                case EpsonPrint.NOTIFY_ERROR:
                    {
                        EPLog.e(Tag, "MSG_NOTIFY_ERROR");

                        // The library error code arrives in arg1 and is reported as a blocked job
                        // status. When no job is pending, an Intent with only the action is sent.
                        int errorCode = msg.arg1;
                        intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
                        if (mBundle != null) {
                        	bundle = (Bundle)mBundle.clone();
                        	bundle.remove("print-job-blocked-info");
                            bundle.putString("printer-address", mPrinterIP);
                            bundle.putString("print-job-handle", mJobHandleKey);
                            bundle.putString("print-job-status", "print-job-blocked");

                            String[] printer_blocked_info = new String[1];
                            switch (errorCode) {
                            case EpsonPrint.ERR_COMMUNICATION:
                            case 102:
                                printer_blocked_info[0] = "device-offline";
                                break;
                            // Code 0 means no error and reports the job as running.
                            case 0:
                            	// No error.
                            	bundle.putString("print-job-status", "print-job-running");
                                break;
                            case 4:
                            case 21:
                                printer_blocked_info[0] = "cover-open";
                                break;
                            case 5:
                                printer_blocked_info[0] = "jam";
                                break;
                            case 6:
                            case 103:
                            case 104:
                                printer_blocked_info[0] = "marker-ink-empty";
                                break;
                            case 7:
                                printer_blocked_info[0] = "input-media-supply-empty";
                                break;
                            case 100:
                                printer_blocked_info[0] = "device-busy";
                                break;

                            default:
                                printer_blocked_info[0] = "unknown";
                                break;
                            }
                            bundle.putStringArray("print-job-blocked-info", printer_blocked_info);
                            intent.putExtras(bundle);
                        }
                        // An error also ends a pending probe. For a capabilities request,
                        // getPrinterCapabilties then runs and may send a communication-error
                        // reply. For a status probe, monitoring starts.
                        sendMessageForPrintSystemModule(intent);
                        if (isProbeCapabilities)  {
                            getPrinterCapabilties();
                        } else if (isProbeStatus) {
                            startMonitoringPrinterStatus();
                        }
                    }
                    break;

                default:
                    break;
                }
            }
            return true;
       }
    });
}
