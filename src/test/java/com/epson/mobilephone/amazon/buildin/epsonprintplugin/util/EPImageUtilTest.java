/*
 * Tests EPImageUtil's loaders and its PNG conversion on the 300x450 page.jpg. The Exif-aware file
 * loader applies the orientation tag, so a quarter-turn tag swaps the sides before scaling. The
 * stream loader, loadScaledBitmap and loadBitmap size the image without turning it.
 * SCALE_TYPE_INSIDE fits the image within the box and SCALE_TYPE_OUTSIDE covers the box, as the
 * asserted sizes show.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EPImageUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exifLoadersTurnAPhotoTakenUpright() throws Exception {
        // The 300x450 page, marked as shot with the camera turned a quarter.
        File photo = new File(folder.getRoot(), "photo.jpg");
        // Works on a copy because saveAttributes rewrites the file's Exif in place.
        Files.copy(new File("stubs/page.jpg").toPath(), photo.toPath());
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Sampled sides round, so a side may be a pixel off.
        Bitmap inside = EPImageUtil.loadBitmapWithExif(photo.getPath(), 150, 150, 0, EPImageUtil.SCALE_TYPE_INSIDE);
        // Turned, the page is 450x300; INSIDE scales the long side to 150, so by a third, giving
        // 150x100.
        assertEquals(150, inside.getWidth(), 1);
        assertEquals(100, inside.getHeight(), 1);
        Bitmap outside = EPImageUtil.loadBitmapWithExif(photo.getPath(), 150, 150, 0, EPImageUtil.SCALE_TYPE_OUTSIDE);
        // OUTSIDE scales the short side, 300, to 150, so by half, giving 225x150.
        assertEquals(225, outside.getWidth(), 1);
        assertEquals(150, outside.getHeight(), 1);

        // check_rotate reads the tag from the file and turns the given bitmap by it, so 10x20
        // comes back 20x10.
        Bitmap turned = EPImageUtil.check_rotate(photo.getPath(), Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
        assertEquals(20, turned.getWidth());
        assertEquals(10, turned.getHeight());
    }

    @Test
    public void plainLoadersScaleAndPngBecomesJpegOnWhite() throws Exception {
        // The stream overload sizes as the file one does, with no Exif turn.
        FileInputStream stream = new FileInputStream("stubs/page.jpg");
        Bitmap streamed = EPImageUtil.loadBitmapWithExif(stream, 150, 150, 0, EPImageUtil.SCALE_TYPE_INSIDE);
        stream.close();
        // Unturned, 300x450 fitted inside 150x150 is 100x150.
        assertEquals(100, streamed.getWidth(), 1);
        assertEquals(150, streamed.getHeight(), 1);
        Bitmap scaled = EPImageUtil.loadScaledBitmap("stubs/page.jpg", 150, 150, 0);
        // loadScaledBitmap covers the box as OUTSIDE does: 300x450 becomes 150x225.
        assertEquals(150, scaled.getWidth(), 1);
        assertEquals(225, scaled.getHeight(), 1);
        Bitmap sampled = EPImageUtil.loadBitmap("stubs/page.jpg", 150, 150, 0);
        // loadBitmap gives 75 wide, a quarter of 300, so its result is not fitted to the box.
        assertEquals(75, sampled.getWidth());

        // png2jpeg writes into TEMP_VIEW_FOLDER and returns only the file name, so the folder is
        // made first and the name is joined to it when reading.
        new File(CommonDefine.TEMP_VIEW_FOLDER).mkdirs();
        String jpeg = EPImageUtil.png2jpeg("stubs/page.png", 2);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap page = BitmapFactory.decodeFile(CommonDefine.TEMP_VIEW_FOLDER + "/" + jpeg, opts);
        assertEquals("image/jpeg", opts.outMimeType);
        assertEquals(240, page.getWidth());
        // The PNG's transparent corner comes out white.
        assertEquals(Color.WHITE, page.getPixel(236, 2) | 0x0f0f0f);
        // A file that is no image gives no name.
        assertNull(EPImageUtil.png2jpeg("stubs/printers.properties", 1));
    }
}
