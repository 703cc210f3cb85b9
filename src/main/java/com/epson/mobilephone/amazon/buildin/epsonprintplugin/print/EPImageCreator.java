/*
 * Turns one source picture described by an EPImage into a BMP sized for printing: createImage
 * picks a decode shrink factor, LoadJpegFile decodes PNG, JPEG or other formats into a BMP, rotate
 * turns it, a centred crop matching the output aspect is computed, optional grayscale is applied,
 * and EPImageUtil.resizeImage writes the result to PRINT_FOLDER. The EPImage is shared state: each
 * step reads and overwrites its decodeImageFileName and decode sizes, so the steps must run in
 * this order, and createJpegImage only after createImage. Image work is serialised on lockObject,
 * while the stop flag and its cancel file on disk use the singleton's own monitor, so requestStop
 * can run during an image. Each getInstance call clears any pending stop.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.data.EPImage;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.util.EPImageUtil;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.util.EPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EPImageCreator implements CommonDefine {
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final EPImageCreator instance = new EPImageCreator();
    private static final Object lockObject = new Object();
    private static final String CANCEL_FILE_NAME = TEMP_VIEW_FOLDER + "/" + "cancel.dat";
    /**
     * Static, so the stop state is shared by all callers; only deleteCancelFile clears it.
     */
    private static boolean mStopREquested = false;

    private EPImageCreator() {
    }

    /**
     * インスタンスを取得する
     */
    public static EPImageCreator getInstance() {
        // Every call resets a pending stop, so a stop requested before this call is forgotten.
        deleteCancelFile();
        return instance;
    }

    /**
     * 停止ファイルを削除する
     */
    @Override
    protected void finalize() throws Throwable {
        deleteCancelFile();
    }

    /**
     * 停止要求
     */
    public synchronized void requestStop() {
        // Flag and cancel file are set together; the stop checks that call deleteCancelFile clear
        // both again.
        mStopREquested = true;
        makeCancelFile();
    }

    /**
     * 停止するべき状態かどうかを取得する
     *
     * @return true:停止状態になっている<BR>false:停止状態になっていない
     */
    public synchronized boolean stopRequested() {
        return mStopREquested;
    }

    /**
     * 画像ファイルをデコードしてBMPファイルを作成する
     *
     * @param image      画像情報
     * @param sampleSize デコード時の縮小率
     * @return デコード後のファイル名。エラーまたは停止時はnull
     */
    private String LoadJpegFile(EPImage image, int sampleSize) {
        // Stays null unless every step completes, so each failure or stop path returns null.
        String filename = null;

        // Checked before and between conversions, so a stop request ends the work at the next step
        // boundary.
        if (stopRequested()) {
            deleteCancelFile();
            return null;
        }
        try {
            // 画像詳細を取得する。
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Only header fields are read, no pixels; for a file the decoder can't read
            // outMimeType is null, the equals below throws, and the outer catch returns null with
            // decodeImageFileName cleared.
            BitmapFactory.decodeFile(image.loadImageFileName, opts);
            // 画像形式を判定する
            if (opts.outMimeType.equals("image/png")) {
                // PNG→BMP
                String jpgfilename = EPImageUtil.png2jpeg(image.loadImageFileName, sampleSize);
                // png2jpeg returns a name relative to TEMP_VIEW_FOLDER and has already applied
                // sampleSize, so jpg2bmp below uses 1 to avoid shrinking twice. It returns null
                // for a file it cannot read or decode.
                if (jpgfilename == null) {
                    // Returned before any decode name is set, so decodeImageFileName keeps its
                    // earlier value.
                    return null;
                }
                if (stopRequested()) {
                    deleteCancelFile();
                    return null;
                }
                // デコードデータのファイル
                jpgfilename = TEMP_VIEW_FOLDER + "/" + jpgfilename;
                // Output names use index + 1, so index 0 writes decode_1.bmp.
                image.decodeImageFileName = TEMP_VIEW_FOLDER + "/decode_" + (image.index + 1) + ".bmp";
                // サイズ変更→BMP
                EPImageUtil.jpg2bmp(jpgfilename, image.decodeImageFileName, 1);
                if (stopRequested()) {
                    deleteCancelFile();
                    return null;
                }
            } else if (opts.outMimeType.equals("image/jpeg")) {
                // デコードデータのファイル
                image.decodeImageFileName = TEMP_VIEW_FOLDER + "/decode_" + (image.index + 1) + ".bmp";
                // JPEG sources go straight to BMP, with the shrink factor applied during that
                // conversion.
                EPImageUtil.jpg2bmp(image.loadImageFileName, image.decodeImageFileName, sampleSize);
                if (stopRequested()) {
                    EPLog.e("EPImageCreator", "EPImageCreator::LoadJpegFile() jpg2bmp stoped.");
                    return null;
                }
            } else if (EPImageUtil.getBitCount(image.loadImageFileName) == 24) {
                // A file EPImageUtil reports as 24 bits per pixel is passed on as it is, with no
                // temporary copy.
                image.decodeImageFileName = image.loadImageFileName;
            } else {
                // デコードデータのファイル
                try {
                    image.decodeImageFileName = TEMP_VIEW_FOLDER + "/decode_" + (image.index + 1) + ".jpg";
                    // JPEG圧縮
                    FileOutputStream fos = new FileOutputStream(new File(image.decodeImageFileName));
                    try {
                        // Other formats are decoded at the shrink factor and re-encoded as
                        // quality-100 JPEG so jpg2bmp can read them.
                        BitmapFactory.Options lopts = new BitmapFactory.Options();
                        lopts.inSampleSize = sampleSize;
                        // デコードした後の画像を得る
                        Bitmap bitmap = BitmapFactory.decodeFile(image.loadImageFileName, lopts);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } finally {
                        fos.close();
                    }
                    // The EPImage's source path now points at the JPEG copy, so later calls with
                    // this EPImage read that file.
                    image.loadImageFileName = image.decodeImageFileName;
                } catch (OutOfMemoryError e) {
                    // 何もせずスルー
                    return null;
                } catch (Exception e) {
                    // 何もせずスルー
                    return null;
                }

                image.decodeImageFileName = TEMP_VIEW_FOLDER + "/decode_" + (image.index + 1) + ".bmp";
                // BMPに変換
                EPImageUtil.jpg2bmp(image.loadImageFileName, image.decodeImageFileName, sampleSize);
                if (stopRequested()) {
                    EPLog.e("EPImageCreator", "EPImageCreator::LoadJpegFile() jpg2bmp stoped.");
                    return null;
                }
            }
            {
                // 画像詳細を取得する。
                BitmapFactory.Options opts2 = new BitmapFactory.Options();
                opts2.inJustDecodeBounds = true;
                // The size is re-read from the finished file; if it can't be read, the earlier
                // decodeWidth and decodeHeight stay.
                BitmapFactory.decodeFile(image.decodeImageFileName, opts2);
                // サイズが取得できた場合
                if (opts2.outWidth > 0 && opts2.outHeight > 0) {
                    image.decodeWidth = opts2.outWidth;
                    image.decodeHeight = opts2.outHeight;
                }
            }
            filename = image.decodeImageFileName;
        } catch (Exception e) {
            e.printStackTrace();
            image.decodeImageFileName = null;
        }
        return filename;
    }

    /**
     * 画像データを作成する
     *
     * @param image     画像情報
     * @param width     出力用幅
     * @param height    出力用高さ
     * @param paperSize (現在は未使用)
     * @param layout    (現在は未使用)
     * @param color     1の場合はグレースケールに変換する
     * @return 作成した画像ファイル名。エラー時はnull
     */
    public String createImage(EPImage image, int width, int height, int paperSize,
                              int layout, int color) {
        String imagefilename = null;

        synchronized (lockObject) {
            EPLog.d("EPImageCreator", "Lcok function by createPrintImage().");
            // Checked inside the lock; a null image or path returns null without touching any
            // file.
            if (image == null || image.loadImageFileName == null) {
                return null;
            }

            try {
                // 縮小率を決める
                int sampleSize = 1;
                // The shrink factor follows the output's longer side by integer division, e.g.
                // output 1200x1800 with srcHeight 4000 gives 4000/1800 = 2; a source no larger
                // than the output keeps 1.
                if (width > height) {
                    if (image.srcWidth > width) {
                        sampleSize = image.srcWidth / width;
                    }
                } else {
                    if (image.srcHeight > height) {
                        sampleSize = image.srcHeight / height;
                    }
                }
                if (sampleSize < 1) {
                    sampleSize = 1;
                }

                // デコードを行う
                if (LoadJpegFile(image, sampleSize) == null) {
                    return null;
                }
                if (stopRequested()) {
                    deleteCancelFile();
                    return null;
                }

                // ローテーション
                rotate(image, width, height);
                // 切り出し範囲と配置範囲を求める
                int margingLen = image.margin;
                // image.src and image.dst hold fractions (0 to 1) of the image and the output,
                // these Rects their pixel form; the crop uses decode sizes after rotate has
                // swapped them for quarter turns.
                Rect src = new Rect(0, 0, 0, 0);
                Rect dst = new Rect(0, 0, 0, 0);

                // Before margins the destination always spans the whole output.
                image.dst.left = image.dst.top = 0;
                image.dst.right = image.dst.bottom = 1.0f;
                // Wider images keep full height and crop the sides evenly to the output aspect,
                // e.g. decoded 3000x2000 into 1200x1800: newWidth 2000*1200/1800 = 1333, left (1 -
                // 1333/3000)/2 ≈ 0.278, right ≈ 0.722.
                if (image.decodeWidth > image.decodeHeight) {
                    image.src.top = 0;
                    image.src.bottom = 1.0f;
                    int newWidth = (int) (((float) (image.decodeHeight * width)) / height);
                    image.src.left = (1.0f - ((float) newWidth / image.decodeWidth)) / 2.0f;
                    image.src.right = 1.0f - image.src.left;
                    // True when the crop width exceeds 1, i.e. the output is relatively wider than
                    // the image, so the crop switches to top and bottom; e.g. 3000x2000 into
                    // 1800x1000 gives newWidth 3600, left -0.1, width 1.2, then newHeight 1666 and
                    // top ≈ 0.083.
                    if (image.srcWidth < image.srcWidth * image.src.width() - 1.0f) {
                        // 再計算
                        int newHeight = (int) (((float) (image.decodeWidth * height)) / width);
                        image.src.top = (1.0f - ((float) newHeight / image.decodeHeight)) / 2.0f;
                        image.src.bottom = 1.0f - image.src.top;
                        // 固定
                        image.src.left = 0;
                        image.src.right = 1.0f;
                    }
                } else {
                    // Portrait or square images keep full width and crop top and bottom instead;
                    // the check below mirrors the one above, switching back to a side crop when
                    // the height fraction exceeds 1.
                    int newHeight = (int) (((float) (image.decodeWidth * height)) / width);
                    image.src.top = (1.0f - ((float) newHeight / image.decodeHeight)) / 2.0f;
                    image.src.bottom = 1.0f - image.src.top;
                    image.src.left = 0;
                    image.src.right = 1.0f;
                    if (image.srcHeight < image.srcHeight * image.src.height() - 1.0f) {
                        // 再計算
                        image.src.top = 0;
                        image.src.bottom = 1.0f;
                        int newWidth = (int) (((float) (image.decodeHeight * width)) / height);
                        image.src.left = (1.0f - ((float) newWidth / image.decodeWidth)) / 2.0f;
                        image.src.right = 1.0f - image.src.left;

                    }
                }

                // Fractions become pixel coordinates with 1 subtracted, e.g. 0.2778 of 3000 gives
                // 832; a fraction of 0 gives -1, which the clamps below raise to 0.
                src.left = (int) (image.decodeWidth * image.src.left - 1.0f);
                src.top = (int) (image.decodeHeight * image.src.top - 1.0f);
                src.right = (int) (image.decodeWidth * image.src.right - 1.0f);
                src.bottom = (int) (image.decodeHeight * image.src.bottom - 1.0f);
                dst.left = (int) (width * image.dst.left - 1.0f);
                dst.top = (int) (height * image.dst.top - 1.0f);
                dst.right = (int) (width * image.dst.right - 1.0f);
                dst.bottom = (int) (height * image.dst.bottom - 1.0f);
                // マージン処理(マージンが指定された場合)
                dst.left += margingLen;
                dst.top += margingLen;
                dst.right -= margingLen;
                dst.bottom -= margingLen;

                // 矩形の矯正
                src.left = Math.max(0, Math.min(src.left, image.decodeWidth - 1));
                src.top = Math.max(0, Math.min(src.top, image.decodeHeight - 1));
                src.right = Math.max(0, Math.min(src.right, image.decodeWidth - 1));
                src.bottom = Math.max(0, Math.min(src.bottom, image.decodeHeight - 1));

                // 矩形の矯正
                dst.left = Math.max(0, Math.min(dst.left, width - 1));
                dst.top = Math.max(0, Math.min(dst.top, height - 1));
                dst.right = Math.max(0, Math.min(dst.right, width - 1));
                dst.bottom = Math.max(0, Math.min(dst.bottom, height - 1));

                // Only a color of exactly 1 converts; the grayscale copy goes to a separate _gray
                // file and becomes the resize input.
                if (color == 1) {
                    String inputfilename = image.decodeImageFileName;
                    String outputfilename = TEMP_VIEW_FOLDER + "/decode_" + (image.index + 1) + "_gray.bmp";
                    EPImageUtil.color2grayscale(inputfilename, outputfilename);
                    image.decodeImageFileName = outputfilename;
                }

                // The final file goes to PRINT_FOLDER rather than the temp folder, named from
                // index + 1.
                imagefilename = PRINT_FOLDER + "/_" + (image.index + 1) + ".bmp";
                EPImageUtil.resizeImage(image.decodeImageFileName, imagefilename, width, height,
                        src.left, src.top, src.right, src.bottom, dst.left, dst.top, dst.right, dst.bottom);
                image.decodeImageFileName = imagefilename;
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception leaves decodeImageFileName null, so the value returned below is
                // null on failure.
                image.decodeImageFileName = null;
            }
            return image.decodeImageFileName;
        }
    }

    /**
     * JPEG画像を作成する
     *
     * @param image       画像情報
     * @param jpegQuality JPEG品質
     * @param filename    出力ファイル名
     * @return bmp2jpgの戻り値。エラー時は-1
     */
    public int createJpegImage(EPImage image, int jpegQuality, String filename) {
        synchronized (lockObject) {
            try {
                // Reads the BMP left in decodeImageFileName by createImage; on success that field
                // then points at the JPEG.
                int lines = EPImageUtil.bmp2jpg(image.decodeImageFileName,
                        filename, jpegQuality);
                image.decodeImageFileName = filename;
                return lines;
            } catch (Exception e) {
                e.printStackTrace();
                image.decodeImageFileName = null;
                return -1;
            }
        }
    }

    /**
     * @param image  画像情報
     * @param width  出力用幅
     * @param height 出力用高さ
     * @return 回転処理後の画像ファイル名
     */
    public String rotate(EPImage image, int width, int height) {
        // The temp name uses the angle before normalisation, e.g. 450 gives rotate_450_1.bmp
        // although 90 degrees is applied.
        String tmpFileName = image.decodeImageFileName;
        String filename = TEMP_VIEW_FOLDER + "/rotate_" + image.rotate + "_"
                + (image.index + 1) + ".bmp";
        // 正規化
        image.rotate %= 360;
        // 回転処理
        if (image.rotate == 0) {
            // 何もなし
        } else {
            // 90度・270度の場合は幅と高さを入れ替える
            if (image.rotate == 90 || image.rotate == 270) {
                // Quarter turns swap the stored decode sizes so the crop in createImage matches
                // the rotated file; other nonzero angles rotate without a swap.
                int idw = image.decodeWidth;
                image.decodeWidth = image.decodeHeight;
                image.decodeHeight = idw;
            }
            // 回転処理を行う
            switch (image.rotate) {
                case 0:// 何もなし
                    break;
                default:
                    // 指定角度で回転
                    EPImageUtil.rotateImage(tmpFileName, filename, image.rotate);
                    // Only a rotation moves decodeImageFileName to the rotate_ file; angle 0
                    // leaves the name and sizes unchanged.
                    image.decodeImageFileName = filename;
                    break;
            }
        }
        return image.decodeImageFileName;
    }

    /**
     * 停止ファイルを作成する
     */
    private synchronized void makeCancelFile() {
        try {
            File cancelFile = new File(CANCEL_FILE_NAME);
            // createNewFile does nothing if the file exists; an IOException, such as a missing
            // temp folder, is only logged and the flag stays set.
            cancelFile.createNewFile();
            EPLog.d("EPImageCreator", "EPImageCreator::makeCancelFile() create cancel file done.");
        } catch (IOException e) {
            EPLog.e("EPImageCreator", "error. can not create cancel_file. " + e);
        }
    }

    /**
     * 停止ファイルを削除する
     */
    private static void deleteCancelFile() {
        // The instance's lock, as requestStop and stopRequested take, guards the flag.
        synchronized (instance) {
            try {
                File cancelFile = new File(CANCEL_FILE_NAME);
                // File.delete returns false for a missing file without throwing, so the flag is
                // cleared either way.
                cancelFile.delete();
                mStopREquested = false;
            } catch (SecurityException e) {
                EPLog.e("EPImageCreator", e.toString());
            }
        }
    }

}
