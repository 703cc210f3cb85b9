/*
 * Tests EPImageCreator, a shared instance that makes page-sized images from a source file.
 * createJpegImage and rotate are called only after createImage has run on the same EPImage. The
 * pixel checks use the red band at the top of page.jpg and the green one at its foot to tell the
 * image's orientation. Utils.initTempFolder runs before each test, ahead of getInstance.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data.EPImage;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EPImageCreatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EPImageCreator creator;

    @Before
    public void setUp() {
        Utils.initTempFolder();
        // getInstance gives one shared creator, so state such as a pending stop request carries
        // from test to test.
        creator = EPImageCreator.getInstance();
    }

    @Test
    public void createJpegImageAfterCreateImageWritesAJpegOfThePage() throws Exception {
        EPImage image = new EPImage("stubs/page.jpg", 0);
        assertNotNull(creator.createImage(image, 200, 300, 10, 2, 0));
        String jpeg = new File(folder.getRoot(), "page.jpg").getPath();

        // The value returned for this 200x300 page equals its height, 300.
        assertEquals(300, creator.createJpegImage(image, 90, jpeg));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap page = BitmapFactory.decodeFile(jpeg, opts);
        assertEquals("image/jpeg", opts.outMimeType);
        assertEquals(200, page.getWidth());
        assertEquals(300, page.getHeight());
        // The red band at the top of the page, the green one at its foot.
        assertEquals(0xd0, Color.red(page.getPixel(100, 40)), 12);
        // The tolerance of 12 allows for JPEG's lossy encoding.
        assertEquals(0x80, Color.green(page.getPixel(100, 276)), 12);
        // createJpegImage records the path it wrote on the EPImage.
        assertEquals(jpeg, image.decodeImageFileName);
    }

    @Test
    public void rotateTurnsTheDecodedImageAndSwapsItsSides() throws Exception {
        EPImage image = new EPImage("stubs/page.jpg", 0);
        creator.createImage(image, 100, 150, 10, 2, 0);
        // The decoded size and a 270 degree turn are set by hand, so rotate starts from a known
        // 100x150 image.
        image.decodeWidth = 100;
        image.decodeHeight = 150;
        image.rotate = 270;

        // rotate returns the turned image's file and swaps decodeWidth and decodeHeight, so
        // 100x150 becomes 150x100.
        String turned = creator.rotate(image, 150, 100);
        Bitmap bitmap = BitmapFactory.decodeFile(turned);
        assertEquals(150, image.decodeWidth);
        assertEquals(100, image.decodeHeight);
        assertEquals(150, bitmap.getWidth());
        // A quarter anticlockwise: the red top band is now on the left, the green foot band on
        // the right.
        assertEquals(0xd0, Color.red(bitmap.getPixel(15, 50)), 12);
        assertEquals(0x80, Color.green(bitmap.getPixel(138, 50)), 12);
    }

    @Test
    public void requestStopStopsTheNextImageOnly() {
        // The first createImage after requestStop gives null and the second succeeds, so one call
        // uses up the stop request.
        creator.requestStop();
        assertNull(creator.createImage(new EPImage("stubs/page.png", 0), 100, 150, 10, 2, 0));
        assertNotNull(creator.createImage(new EPImage("stubs/page.png", 0), 100, 150, 10, 2, 0));
    }
}
