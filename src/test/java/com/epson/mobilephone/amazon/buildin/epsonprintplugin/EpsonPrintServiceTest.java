/*
 * Robolectric tests that drive the print service through PrintSystem, sending request actions and
 * awaiting the replies by action name. Printers for OFFICE and PHOTO are set up in a temporary
 * folder before each test, and monitor() sets them up again with key/value changes. The tests
 * cover discovery, options, final settings, status monitoring and its end on unbind, requests made
 * while the library is not ready, and delivery to a registered receiver.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpsonPrintServiceTest {
    private static final String OFFICE = "127.0.0.51";
    private static final String PHOTO = "127.0.0.52";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PrintSystem printSystem;

    /**
     * The printers are set up before PrintSystem is made, so the first request already finds them.
     */
    @Before
    public void setUp() throws Exception {
        PrintSystem.printers(folder.getRoot());
        printSystem = new PrintSystem();
    }

    /**
     * Monitoring is stopped before unbinding in every test, including those that never started it.
     */
    @After
    public void tearDown() throws Exception {
        printSystem.send("ACTION_STOP_MONITORING_PRINTER_STATUS", new Bundle());
        printSystem.unbind();
    }

    private static Bundle address(String address) {
        Bundle extras = new Bundle();
        extras.putString("printer-address", address);
        return extras;
    }

    /**
     * Discovery reports OFFICE, then PHOTO; after the stop and idle(), exactly those two replies
     * are recorded.
     */
    @Test
    public void discoveryFindsEveryPrinterAndStopsOnRequest() throws Exception {
        printSystem.send("ACTION_START_DEVICE_DISCOVERY", new Bundle());
        Intent office = printSystem.await("ACTION_RETURN_DEVICE_RESOLVED");
        Intent photo = printSystem.await("ACTION_RETURN_DEVICE_RESOLVED");
        printSystem.send("ACTION_STOP_DEVICE_DISCOVERY", new Bundle());
        printSystem.idle();

        assertEquals("EPSON Stand-In Office 100", office.getStringExtra("device.discovery.device_name"));
        assertEquals(OFFICE, office.getStringExtra("device.discovery.device_address"));
        assertEquals("EPSON Stand-In Photo 200", photo.getStringExtra("device.discovery.device_name"));
        assertEquals(PHOTO, photo.getStringExtra("device.discovery.device_address"));
        assertEquals(2, printSystem.replies.size());
    }

    /**
     * The option lists are the PHOTO printer's media sizes and types, checked in that order.
     */
    @Test
    public void optionsAreThePrintersOwnMedia() throws Exception {
        printSystem.send("ACTION_GET_PRINT_OPTIONS", address(PHOTO));
        Intent options = printSystem.await("ACTION_RETURN_PRINT_CAPABILITIES");

        assertEquals(Arrays.asList("na_index-4x6_4x6in", "oe_l_3.5x5in", "na_5x7_5x7in",
                                   "jpn_hagaki_100x148mm", "iso_a4_210x297mm"),
                     options.getStringArrayListExtra("media-size-name"));
        assertEquals(Arrays.asList("photographic-glossy", "photographic-semi-gloss", "postcard-inkjet",
                                   "stationery"),
                     options.getStringArrayListExtra("media-type"));
        assertEquals("Stand-In Photo 200", options.getStringExtra("printer-name"));
    }

    /**
     * An address with no printer gets an error reply naming the request's full action,
     * PrintSystem.INTENT plus the action name.
     */
    @Test
    public void optionsOfAnAddressWithoutPrinterAreACommunicationError() throws Exception {
        printSystem.send("ACTION_GET_PRINT_OPTIONS", address("127.0.0.99"));
        Intent error = printSystem.await("ACTION_RETURN_PRINT_ERROR");

        assertEquals("communication-error", error.getStringExtra("print-error"));
        assertEquals(PrintSystem.INTENT + "ACTION_GET_PRINT_OPTIONS", error.getStringExtra("request-action"));
    }

    /**
     * With no layout stored, the first request gives the 4x6 in border size, 95.6 x 146.4 mm, as
     * 1355 x 2075. Storing LAYOUT_DUMMY as 1 then gives the whole A4 sheet, 210 x 297 mm, as 2976
     * x 4209.
     */
    @Test
    public void finalSettingsGiveThePrintablePixelsOfTheStoredLayout() throws Exception {
        Bundle request = address(OFFICE);
        request.putString("media-size-name", "na_index-4x6_4x6in");
        printSystem.send("ACTION_GET_FINAL_PRINT_SETTINGS", request);
        Intent borders = printSystem.await("ACTION_RETURN_FINAL_PARAMS");

        // commit() writes synchronously, so the next request already reads layout 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrintSetting", Context.MODE_PRIVATE)
                .edit().putInt("LAYOUT_DUMMY", 1).commit();
        request.putString("media-size-name", "iso_a4_210x297mm");
        printSystem.send("ACTION_GET_FINAL_PRINT_SETTINGS", request);
        Intent borderless = printSystem.await("ACTION_RETURN_FINAL_PARAMS");

        // 4x6 in less 3 mm a side, and the whole A4 sheet, at 360 dpi.
        assertEquals(1355, borders.getIntExtra("printable-pixel-width", 0));
        assertEquals(2075, borders.getIntExtra("printable-pixel-height", 0));
        assertEquals(2976, borderless.getIntExtra("printable-pixel-width", 0));
        assertEquals(4209, borderless.getIntExtra("printable-pixel-height", 0));
        assertEquals(360, borderless.getIntExtra("print-resolution", 0));
    }

    /** Starts monitoring anew, so that the printer's state is reported at once; returns it. */
    private Intent monitor(String... changes) throws Exception {
        // The changes given here do not carry over to the next call, as the idle report after the
        // cover-open one shows.
        PrintSystem.printers(folder.getRoot(), changes);
        printSystem.send("ACTION_START_MONITORING_PRINTER_STATUS", address(OFFICE));
        // The first status reply after starting is dropped, and the second one is returned.
        printSystem.await("ACTION_RETURN_GET_PRINTER_STATUS");
        return printSystem.await("ACTION_RETURN_GET_PRINTER_STATUS");
    }

    /**
     * Error code 4 shows as blocked with cover-open, ink at 5% as idle with an almost-empty
     * warning, and ink at 0% as blocked. After the stop, a 4.5 s wait must add no reply.
     */
    @Test
    public void monitoringReportsIdleErrorsAndInkUntilStopped() throws Exception {
        Intent idle = monitor();
        Intent coverOpen = monitor("office.error", "4");
        Intent almostEmpty = monitor("office.ink", "1:70 2:5 3:55 4:80");
        Intent empty = monitor("office.ink", "1:70 2:0 3:55 4:80");
        printSystem.send("ACTION_STOP_MONITORING_PRINTER_STATUS", new Bundle());
        printSystem.idle();
        int replies = printSystem.replies.size();
        PrintSystem.sleep(4500);
        printSystem.idle();

        assertEquals("print-state-idle", idle.getStringExtra("printer-status"));
        assertNull(idle.getStringArrayExtra("print-job-blocked-info"));
        assertEquals("print-state-blocked", coverOpen.getStringExtra("printer-status"));
        assertArrayEquals(new String[] { "cover-open" }, coverOpen.getStringArrayExtra("print-job-blocked-info"));
        assertEquals("print-state-idle", almostEmpty.getStringExtra("printer-status"));
        assertArrayEquals(new String[] { "marker-ink-almost-empty" },
                          almostEmpty.getStringArrayExtra("print-job-blocked-info"));
        assertEquals("print-state-blocked", empty.getStringExtra("printer-status"));
        assertArrayEquals(new String[] { "marker-ink-empty" }, empty.getStringArrayExtra("print-job-blocked-info"));
        assertEquals(replies, printSystem.replies.size());
    }

    /**
     * Getting an idle report from monitor() on the new PrintSystem shows that the first monitor
     * ended with the unbind.
     */
    @Test
    public void unbindingEndsMonitoringSoTheNextBindCanMonitor() throws Exception {
        monitor();
        printSystem.unbind();
        // The monitors share one task thread: the new one runs only once the old one has ended.
        printSystem = new PrintSystem();
        assertEquals("print-state-idle", monitor().getStringExtra("printer-status"));
    }

    /**
     * Both requests are sent after unbind. The options request still gets communication-error, and
     * on a fresh PrintSystem unbound at once, discovery still resolves both printers.
     */
    @Test
    public void aRequestBeforeTheLibraryIsReadyIsStillAnswered() throws Exception {
        printSystem.unbind();
        printSystem.send("ACTION_GET_PRINT_OPTIONS", address(OFFICE));
        assertEquals("communication-error",
                     printSystem.await("ACTION_RETURN_PRINT_ERROR").getStringExtra("print-error"));

        // Released, then bound again: the discovery request is queued before the library exists.
        printSystem = new PrintSystem();
        printSystem.unbind();
        printSystem.send("ACTION_START_DEVICE_DISCOVERY", new Bundle());
        printSystem.await("ACTION_RETURN_DEVICE_RESOLVED");
        printSystem.await("ACTION_RETURN_DEVICE_RESOLVED");
    }

    @Test
    public void registeredReceiverGetsTheCallbacks() throws Exception {
        // Filled on the main looper's thread by the Messenger's handler.
        final List<Intent> received = new ArrayList<Intent>();
        Messenger receiver = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add((Intent) msg.obj);
            }
        });
        // Discovery starts before the receiver registers, and the receiver is unregistered right
        // away, yet both resolved intents reach it.
        printSystem.send("ACTION_START_DEVICE_DISCOVERY", new Bundle());
        printSystem.send("ACTION_REGISTER_STATUS_RECEIVER", new Bundle(), receiver);
        printSystem.send("ACTION_UNREGISTER_STATUS_RECEIVER", new Bundle(), receiver);
        // Polls up to 100 times at 20 ms, about 2 s in all, and stops once two intents have
        // arrived.
        for (int i = 0; i < 100 && received.size() < 2; i++) {
            PrintSystem.sleep(20);
            printSystem.idle();
        }

        // The callbacks reached only the receiver, no reply was recorded, and nothing named
        // "printed" was created in the temporary folder.
        assertEquals(2, received.size());
        assertFalse(new File(folder.getRoot(), "printed").exists());
        assertEquals(0, printSystem.replies.size());
    }
}
