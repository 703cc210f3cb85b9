/*
 * Runs one full session against the plug-in and prints every reply as one line through describe.
 * The session covers discovery, capabilities, final settings, an optional print and cancel, and
 * printer-status monitoring, then opens the settings screen. System properties choose the address,
 * media, type, copies, colour, files, cancel, row and item; a default is used for each one left
 * out. Each step waits for its reply before the next request, because PrintSystem.await only looks
 * forward from the last reply taken. It asserts nothing, and a reply that never comes makes await
 * fail after its timeout.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * The start: plays the print system against the plug-in and prints every reply, then opens the
 * settings screen. Left out of the test run; README.md tells how to start it and its options.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSystemExample {

    @Test
    public void run() throws Exception {
        // Overriding onReply prints each reply as it arrives, including replies that no await asks
        // for.
        PrintSystem printSystem = new PrintSystem() {
            @Override
            protected void onReply(Intent reply) {
                System.out.println(describe(reply));
            }
        };

        printSystem.send("ACTION_START_DEVICE_DISCOVERY", new Bundle());
        Intent found = printSystem.await("ACTION_RETURN_DEVICE_RESOLVED");
        // The pause and the idle let more devices be resolved and printed before discovery stops;
        // only the first one found is used.
        PrintSystem.sleep(1000);
        printSystem.idle();
        printSystem.send("ACTION_STOP_DEVICE_DISCOVERY", new Bundle());
        // The address property overrides the discovered address; without it, the first resolved
        // device is used.
        String address = System.getProperty("address", found.getStringExtra("device.discovery.device_address"));

        Bundle options = new Bundle();
        options.putString("printer-address", address);
        printSystem.send("ACTION_GET_PRINT_OPTIONS", options);
        // Either reply ends the wait, so a printer that gives an error does not hold the run until
        // the timeout.
        printSystem.await("ACTION_RETURN_PRINT_CAPABILITIES", "ACTION_RETURN_PRINT_ERROR");

        Bundle job = new Bundle();
        job.putString("printer-address", address);
        job.putString("print-job-handle", "job-1");
        job.putString("media-size-name", System.getProperty("media", "na_index-4x6_4x6in"));
        job.putString("media-type", System.getProperty("type", "photographic-glossy"));
        // copies must be a whole number, because Integer.parseInt throws on anything else.
        job.putInt("copies", Integer.parseInt(System.getProperty("copies", "1")));
        job.putString("print-quality", "normal");
        job.putString("print-color-mode", System.getProperty("color", "color"));
        // These settings go out without file-list, which is added below only when files are given.
        printSystem.send("ACTION_GET_FINAL_PRINT_SETTINGS", new Bundle(job));
        printSystem.await("ACTION_RETURN_FINAL_PARAMS");

        // files is a comma-separated list; when it is empty, nothing is printed and the run goes
        // straight to monitoring.
        String files = System.getProperty("files", "");
        if (files.length() > 0) {
            job.putStringArray("file-list", files.split(","));
            printSystem.send("ACTION_PRINT", job);
            // Boolean.getBoolean is true only when the property reads true. The loop then waits
            // for the first status that carries current-page, so the cancel follows page progress.
            if (Boolean.getBoolean("cancel")) {
                Intent page;
                do {
                    page = printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");
                } while (!page.hasExtra("current-page"));
                printSystem.send("ACTION_CANCEL_PRINT_JOB", new Bundle(job));
            }
            // Waits for the done result of the completed or cancelled job before monitoring
            // starts.
            printSystem.awaitJobDone();
        }

        Bundle monitor = new Bundle();
        monitor.putString("printer-address", address);
        printSystem.send("ACTION_START_MONITORING_PRINTER_STATUS", monitor);
        // Two status replies are awaited so monitoring is seen to report more than once before it
        // is stopped.
        printSystem.await("ACTION_RETURN_GET_PRINTER_STATUS");
        printSystem.await("ACTION_RETURN_GET_PRINTER_STATUS");
        printSystem.send("ACTION_STOP_MONITORING_PRINTER_STATUS", new Bundle());
        printSystem.unbind();

        // setup takes the activity through create, start and resume, so the list is filled from
        // the stored settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.listView);
        printRows(list);
        // With row set, this clicks that row and prints each item of the dialog it opens; item
        // chooses one (0 by default), and the rows are printed again to show the change.
        if (System.getProperty("row") != null) {
            int row = Integer.parseInt(System.getProperty("row"));
            list.performItemClick(null, row, row);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter items = dialog.getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                System.out.println("dialog item " + i + ": " + items.getItem(i));
            }
            shadowOf(dialog).clickOnItem(Integer.parseInt(System.getProperty("item", "0")));
            printRows(list);
        }
        // Back is what saves the choice, so the values printed after it are the stored ones.
        settings.onBackPressed();
        SharedPreferences stored = settings.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        // -1 marks a key that was never stored.
        System.out.println("stored QUALITY_DUMMY=" + stored.getInt("QUALITY_DUMMY", -1)
                + " LAYOUT_DUMMY=" + stored.getInt("LAYOUT_DUMMY", -1)
                + " DUPLEX_DUMMY=" + stored.getInt("DUPLEX_DUMMY", -1));
    }

    /**
     * Builds each row fresh from the adapter, with no view to reuse, and prints its name and
     * selected value.
     */
    private static void printRows(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("settings row " + i + ": "
                    + ((android.widget.TextView) row.findViewById(R.id.item_name_text)).getText() + " = "
                    + ((android.widget.TextView) row.findViewById(R.id.selected_item_text)).getText());
        }
    }

    /**
     * Drops the common prefix from the action and lists the extras sorted by key, so lines from
     * different runs compare. String arrays are printed by content rather than as array
     * references.
     */
    private static String describe(Intent reply) {
        StringBuilder line = new StringBuilder(reply.getAction().replace(PrintSystem.INTENT, ""));
        Bundle extras = reply.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<String>(extras.keySet())) {
                Object value = extras.get(key);
                line.append(' ').append(key).append('=')
                    .append(value instanceof String[] ? Arrays.toString((String[]) value) : String.valueOf(value));
            }
        }
        return line.toString();
    }
}
