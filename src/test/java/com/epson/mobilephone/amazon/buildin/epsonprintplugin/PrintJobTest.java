/*
 * Drives whole print jobs through PrintSystem against the plug-in's service and checks two things:
 * the status replies, and what PrinterNetwork wrote to its output folder. Before each test, setUp
 * points PrinterNetwork's output at a new temporary folder, writes a new printers file, binds the
 * service and waits for the printer's capabilities, so every job starts with the printer already
 * queried. Tests that need a printer fault rewrite the printers file through PrintSystem.printers.
 * PrinterNetwork reads that file again at every question, so the change takes effect while the job
 * runs.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** The print and cancel jobs, from ACTION_PRINT to the pages the printer stand-in received. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {
    /**
     * PrinterNetwork answers only an address that appears as some key.address in the printers
     * file, so every request here carries this one value.
     */
    private static final String OFFICE = "127.0.0.51";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File printed;
    private PrintSystem printSystem;

    @Before
    public void setUp() throws Exception {
        // Set before any job so PrinterNetwork.outputFolder writes jobs.txt and the page files
        // here. The folder is new for each test, so job numbering starts again at job1 and
        // printed.list() counts only this test's files.
        printed = folder.newFolder("printed");
        System.setProperty("printer.stub.out", printed.getPath());
        // Writes an unchanged copy of the printers file and sets printer.stub.file, which undoes
        // any error a previous test put into it.
        PrintSystem.printers(folder.getRoot());
        printSystem = new PrintSystem();
        Bundle options = new Bundle();
        options.putString("printer-address", OFFICE);
        // The capabilities reply must be taken before any test prints, so that later awaits scan
        // only the replies that follow it.
        printSystem.send("ACTION_GET_PRINT_OPTIONS", options);
        printSystem.await("ACTION_RETURN_PRINT_CAPABILITIES");
    }

    @After
    public void tearDown() {
        // Runs onUnbind and drains the main looper, so replies posted after the test's last await
        // are handled before the next test builds a new service.
        printSystem.unbind();
        // Without this, a later run that never sets the property would still write into this
        // test's temporary folder, which is deleted after the test.
        System.clearProperty("printer.stub.out");
    }

    /**
     * Sends one ACTION_PRINT with job handle job-1 and a fixed glossy photo media type; the file
     * paths are relative to the working directory, like stubs/page.jpg.
     */
    private void print(String media, int copies, String color, String... files) throws Exception {
        Bundle job = new Bundle();
        job.putString("printer-address", OFFICE);
        job.putString("print-job-handle", "job-1");
        job.putStringArray("file-list", files);
        job.putString("media-size-name", media);
        job.putString("media-type", "photographic-glossy");
        job.putInt("copies", copies);
        job.putString("print-color-mode", color);
        printSystem.send("ACTION_PRINT", job);
    }

    /**
     * Reads only the first line, which is this test's first job because the output folder is new.
     */
    private static String readLine(File file) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = reader.readLine();
        reader.close();
        return line;
    }

    /**
     * Takes the pixel at fractions of the page's width and height (0.5 and 0.25 on a 1440x2160
     * page is pixel 720, 540). It asserts that the three channels are equal, so the page really is
     * grey, and returns that level.
     */
    private static int grey(Bitmap page, float x, float y) {
        int pixel = page.getPixel((int) (page.getWidth() * x), (int) (page.getHeight() * y));
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
        return Color.red(pixel);
    }

    @Test
    public void printsEachSheetAtThePrintableSizeAndTurnsLandscapePages() throws Exception {
        // The jobs.txt line asserted below expects these stored values back as layout=1 and
        // quality=4.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrintSetting", Context.MODE_PRIVATE)
                .edit().putInt("LAYOUT_DUMMY", 1).putInt("QUALITY_DUMMY", 4).commit();
        // Two copies of two files make four sheets, which gives total-pages 4 and page numbers 1
        // to 4 below.
        print("na_index-4x6_4x6in", 2, "monochrome", "stubs/page.jpg", "stubs/page.png");

        assertEquals("print-job-running",
                     printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS").getStringExtra("print-job-status"));
        // Each sheet sends its own status reply, and they must come in order because await only
        // takes replies after the last one taken.
        for (int sheet = 1; sheet <= 4; sheet++) {
            Intent page = printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");
            assertEquals(sheet, page.getIntExtra("current-page", 0));
            assertEquals(4, page.getIntExtra("total-pages", 0));
        }
        // awaitJobDone passes over any further status replies until one carries a done result; by
        // then the plug-in's PRINT_FOLDER must be removed.
        assertEquals("print-job-complete", printSystem.awaitJobDone().getStringExtra("print-job-done-result"));
        assertFalse(new File(CommonDefine.PRINT_FOLDER).exists());

        // The whole settings string must match exactly, so any change in how the plug-in formats
        // its settings breaks this assertion.
        assertEquals("job1 " + OFFICE + " size=10 type=11 layout=1 quality=4 color=1 duplex=0 copies=2 pixels=1440x2160",
                     readLine(new File(printed, "jobs.txt")));
        // Five files: jobs.txt, plus one bmp per sheet, named jobN-pageM from sendPage's running
        // page count.
        assertEquals(5, printed.list().length);
        // Borderless 4x6 in at 360 dpi, in greys. The landscape PNG is turned clockwise: its
        // orange left half on top, its purple circle below.
        Bitmap jpeg = BitmapFactory.decodeFile(new File(printed, "job1-page2.bmp").getPath());
        // Sheets 1 and 2 are the two copies of the JPEG and sheets 3 and 4 those of the PNG, so
        // page2 and page3 give one of each.
        Bitmap png = BitmapFactory.decodeFile(new File(printed, "job1-page3.bmp").getPath());
        assertEquals(1440, png.getWidth());
        assertEquals(2160, png.getHeight());
        assertEquals(1440, jpeg.getWidth());
        // Checks only that the JPEG page is grey at this spot; its level is not asserted.
        grey(jpeg, 0.5f, 0.2f);
        assertEquals(166, grey(png, 0.5f, 0.25f), 3);
        assertEquals(65, grey(png, 0.5f, 0.75f), 3);
    }

    @Test
    public void aPrinterErrorBlocksTheJobUntilItIsGone() throws Exception {
        // A nonzero office.error makes PrinterNetwork.getStatus report STATE_ERROR, and makes
        // sendPage refuse every page with that code.
        PrintSystem.printers(folder.getRoot(), "office.error", "5");
        print("iso_a4_210x297mm", 1, "color", "stubs/page.jpg");
        // The first status is the running one, which is skipped.
        printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");
        Intent blocked = printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");
        // Restoring the file clears the error; PrinterNetwork reads the file again at its next
        // question, so the job goes on without a new request.
        PrintSystem.printers(folder.getRoot());
        Intent running = printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");
        Intent page = printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");

        assertEquals("print-job-blocked", blocked.getStringExtra("print-job-status"));
        assertArrayEquals(new String[] { "jam" }, blocked.getStringArrayExtra("print-job-blocked-info"));
        assertEquals("print-job-running", running.getStringExtra("print-job-status"));
        assertEquals(1, page.getIntExtra("current-page", 0));
        assertEquals("print-job-complete", printSystem.awaitJobDone().getStringExtra("print-job-done-result"));
        assertTrue(new File(printed, "job1-page1.bmp").exists());
        // Only the media fields are checked here, because the other settings need not match the
        // first test's.
        assertTrue(readLine(new File(printed, "jobs.txt")).contains(" size=0 type=11 "));
    }

    @Test
    public void cancelStopsTheJob() throws Exception {
        // The error keeps every page from being sent, so the cancel arrives while the job is still
        // waiting.
        PrintSystem.printers(folder.getRoot(), "office.error", "4");
        print("na_index-4x6_4x6in", 1, "color", "stubs/page.jpg");
        // These are the running and the blocked status, so the job is held by the error when the
        // cancel is sent.
        printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");
        printSystem.await("ACTION_RETURN_PRINT_JOB_STATUS");
        Bundle cancel = new Bundle();
        cancel.putString("printer-address", OFFICE);
        cancel.putString("print-job-handle", "job-1");
        printSystem.send("ACTION_CANCEL_PRINT_JOB", cancel);

        // Each awaitJobDone takes a separate reply, so two job-cancelled results must arrive for
        // this one cancel.
        assertEquals("job-cancelled", printSystem.awaitJobDone().getStringExtra("print-job-done-result"));
        assertEquals("job-cancelled", printSystem.awaitJobDone().getStringExtra("print-job-done-result"));
        assertFalse(new File(CommonDefine.DEFAULT_FOLDER).exists());
        // jobs.txt exists because startJob had run, yet no page got through.
        assertArrayEquals(new String[] { "jobs.txt" }, printed.list());
    }
}
