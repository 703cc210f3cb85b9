/*
 * Loads images from files or streams as bitmaps scaled to a target box, converts PNG files to
 * JPEG, and declares native file-based image routines. The loaders decode twice: first only the
 * bounds, to pick a sample size, then the pixels at that sample size. Each loader then resizes the
 * result to the target box, and the file-path Exif loader also rotates it by the file's Exif
 * orientation. rotateImage sends the angles 90, 180 and 270 to the native rotate routines. The
 * loaders log and rethrow OutOfMemoryError, while png2jpeg retries with coarser sampling instead.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EPImageUtil {
	
	public static final int RETURN_CODE_CANCLE	= -257;
	
	static {
		// Loads the native library "image" when the class initializes; it backs the native methods
		// declared below.
		try {
			System.loadLibrary("image");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the angles 90, 180 and 270 call native code. Any other value, including 0 and negative
	 * angles, returns 0 and writes nothing. Otherwise the native result code is returned.
	 */
	public static int rotateImage(String inFile, String outFile, int angle)
	{
		int	return_code = 0;

		switch (angle) {
		 case EPS_ROTATE_90:
			 return_code = rotateR90Image(inFile, outFile);
			 break;
			
		case EPS_ROTATE_180:
			return_code = rotate180Image(inFile, outFile);
			break;
			
		case EPS_ROTATE_270:
			return_code = rotateR270Image(inFile, outFile);
			break;
			
		default:
			break;
		}
	
		return return_code;
	}
	
	
	/**
	 * Returns a rotated copy when the file's Exif orientation is 90, 180 or 270. Any other
	 * orientation, including mirrored ones, returns bm unchanged. If the Exif read throws
	 * IOException, the error is logged and bm is returned. The input bitmap is not recycled here.
	 */
	public static Bitmap check_rotate(String url, Bitmap bm)
	{
		try {
			 ExifInterface exif = new ExifInterface(url);    
			 int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,    
			 ExifInterface.ORIENTATION_UNDEFINED);    
			 
			 if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
					  (orientation == ExifInterface.ORIENTATION_ROTATE_180) ||
					  (orientation == ExifInterface.ORIENTATION_ROTATE_270))
			 {
			            Matrix matrix = new Matrix();
			            switch (orientation) {
			            case ExifInterface.ORIENTATION_ROTATE_180:
			                matrix.setRotate(180);
			                break;
			            case ExifInterface.ORIENTATION_ROTATE_90:
			                matrix.setRotate(90);
			                break;
			            case ExifInterface.ORIENTATION_ROTATE_270:
			                matrix.setRotate(270);
			                break;
			            default:
			                matrix.setRotate(0);
			                break;
			            }
			            
			            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
			 }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	
	/**
	 * <ul>
	 * 	<li>1.	第一パラメータ(width/scaleX)とheightの関係から、解像度の低いBitmapが生成される</li>
	 * 	<li>2.	サンプリングしたbitmapを原物として回転処理を行う。</li>
	 * </ul>
	 * @param filepath (in)ファイルパス.
	 * @param width (in)横幅. 解像度を制限.
	 * @param height (in)縦幅. 解像度を制限.
	 * @param inDither (in) unused.
	 * @param scaletype (in) 0:Bitmap（読み込み元）の高さ or 幅、widthもしくはheight のどちらかを基準に、画像が縮小されるようにする。
	 * @return the scaled bitmap, or null if the image or its Exif data cannot be read.
	 * @exception OutOfMemoryError
	 */
	public static Bitmap loadBitmapWithExif(String filepath, int width, int height, int inDither, int scaletype)  throws OutOfMemoryError, IOException {

		try{
			Bitmap srcBmp  = null;
			Bitmap bitmap  = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into outWidth and outHeight, without pixel
			// memory.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options);
			// The sample size is the longer side divided by its matching target, plus 1. For a
			// 4000x3000 image and width 1000, that gives 5, which BitmapFactory rounds down to a
			// power of two (4), so the decode is 1000x750. A target side equal to the image side
			// still gives 2. A target of 0 throws ArithmeticException.
			if (options.outWidth > options.outHeight)
			{
				options.inSampleSize = options.outWidth / width + 1;
			}
			else
			{
				options.inSampleSize = options.outHeight / height + 1;
			}
			
			options.inJustDecodeBounds = false;
			srcBmp = BitmapFactory.decodeFile(filepath, options);
			if(srcBmp != null){
				//
				// 一旦サンプリングした画像を基準に変換を行う。
				//
				int scaleWidth = 0;
				// SCALE_TYPE_INSIDE fits the longer side to its target, and any other scaletype
				// fits the shorter side. For a 4000x3000 image with a 1000x800 target, inside
				// gives 1000x750 and outside gives 1066x800.
				int scaleHeight = 0;
				if (scaletype == SCALE_TYPE_INSIDE) {
					if (options.outWidth < options.outHeight) {
						scaleWidth = (int)(height * ((float)options.outWidth / (float)options.outHeight));
						scaleHeight = height;
					}
					else {
						scaleWidth = width;
						scaleHeight = (int)(width * ((float)options.outHeight / (float)options.outWidth));
					}
				}
				else {
					if (options.outWidth > options.outHeight) {
						scaleWidth = (int)(height * ((float)options.outWidth / (float)options.outHeight));
						scaleHeight = height;
					}
					else {
						scaleWidth = width;
						scaleHeight = (int)(width * ((float)options.outHeight / (float)options.outWidth));
					}
				}

				//
				// 回転角を取得し、縦に撮影されている場合には回転させる。
				//
				int orientation = new ExifInterface(filepath).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED); 
				// The rotation is posted before the scale, so the scale factors then act on the
				// rotated axes.
				Matrix matrix = new Matrix();  
				switch(orientation) {   
				case ExifInterface.ORIENTATION_ROTATE_90:  
				    matrix.postRotate(90);  
				    break;  
				case ExifInterface. ORIENTATION_ROTATE_180:  
				    matrix.postRotate(180);  
				    break;  
				case ExifInterface.ORIENTATION_ROTATE_270:  
				    matrix.postRotate(270);  
				    break;
				default :
					break;
				} 

				// These factors map the sampled bitmap onto the computed size; for example,
				// 1000/1000 = 1.0 when the sample already fits.
				float scaleX = (float) scaleWidth / (float) srcBmp.getWidth();
				float scaleY = (float) scaleHeight / (float) srcBmp.getHeight();
				matrix.postScale(scaleX, scaleY);
				bitmap = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, false);

				//bitmapをrecycle()しても解放が終わっているとは限らないのでgc() call.
				srcBmp.recycle();
				System.gc();
			}
			// Null when the pixel decode failed, for example when the file is not an image.
			return bitmap;
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
			throw(error);
		} catch(IOException error) {
			error.printStackTrace();
			return null;
		}
	}
	
	
	public static Bitmap loadBitmapWithExif(InputStream stream, int width, int height, int inDither, int scaletype)  throws OutOfMemoryError {

		try{
			Bitmap srcBmp  = null;
			Bitmap bitmap  = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Rect rect = new Rect() ; 
			// The bounds pass reads the stream: buffer and mark it, so that the second pass can
			// read it again from the start.
			stream = new BufferedInputStream(stream);
			// Integer.MAX_VALUE as the mark limit lets the whole stream be buffered, so reset()
			// works whatever the image size.
			stream.mark(Integer.MAX_VALUE);
			BitmapFactory.decodeStream(stream, rect, options); 
			if (options.outWidth > options.outHeight)
			{
				options.inSampleSize = options.outWidth / width + 1;
			}
			else
			{
				options.inSampleSize = options.outHeight / height + 1;
			}
			options.inJustDecodeBounds = false;
			stream.reset();
			srcBmp = BitmapFactory.decodeStream(stream, rect, options); 
			
			if(srcBmp != null){
				//
				// 一旦サンプリングした画像を基準に変換を行う。
				//
				int scaleWidth = 0;
				// Same sizing rules and example as the file-path version.
				int scaleHeight = 0;
				if (scaletype == SCALE_TYPE_INSIDE) {
					if (options.outWidth < options.outHeight) {
						scaleWidth = (int)(height * ((float)options.outWidth / (float)options.outHeight));
						scaleHeight = height;
					}
					else {
						scaleWidth = width;
						scaleHeight = (int)(width * ((float)options.outHeight / (float)options.outWidth));
					}
				}
				else {
					if (options.outWidth > options.outHeight) {
						scaleWidth = (int)(height * ((float)options.outWidth / (float)options.outHeight));
						scaleHeight = height;
					}
					else {
						scaleWidth = width;
						scaleHeight = (int)(width * ((float)options.outHeight / (float)options.outWidth));
					}
				}

				// Scaling only: a stream gives no Exif orientation here, so no rotation is
				// applied.
				Matrix matrix = new Matrix();  
				float scaleX = (float) scaleWidth / (float) srcBmp.getWidth();
				float scaleY = (float) scaleHeight / (float) srcBmp.getHeight();
				matrix.postScale(scaleX, scaleY);
				bitmap = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, false);

				//bitmapをrecycle()しても解放が終わっているとは限らないのでgc() call.
				srcBmp.recycle();
				System.gc();
			}
			return bitmap;
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
			throw(error);
		} catch(IOException error) {
			// IOException, such as a failed reset(), yields null.
			error.printStackTrace();
			return null;
		}
	}

	/**
	 * <ul>
	 * 	<li>1.	第一パラメータ(width/scaleX)とheightの関係から、解像度の低いBitmapが生成される</li>
	 * 	<li>2.	サンプリングしたbitmapを拡大縮小する。</li>
	 * </ul>
	 * @param filepath (in)ファイルパス.
	 * @param width (in)横幅. 解像度を制限.
	 * @param height (in)縦幅. 解像度を制限.
	 * @param inDither (in) unused.
	 * @exception OutOfMemoryError
	 */
	public static Bitmap loadScaledBitmap(String filepath, int width, int height, int inDither) throws OutOfMemoryError{
		// Samples like loadBitmapWithExif, then always sizes by the outside rule.
		try{
			Bitmap srcBmp  = null;
			Bitmap bitmap  = null;

			final BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, option);
			if (option.outWidth > option.outHeight)
			{
				option.inSampleSize = option.outWidth / width + 1;
			}
			else
			{
				option.inSampleSize = option.outHeight / height + 1;
			}
			option.inJustDecodeBounds = false;
			srcBmp = BitmapFactory.decodeFile(filepath, option);
			
			if(srcBmp != null){
				int scaleWidth = 0;
				int scaleHeight = 0;
				// Fits the shorter side: a 4000x3000 image with a 1000x800 target becomes 1066x800
				// via createScaledBitmap.
				if (option.outWidth > option.outHeight)
				{
					scaleWidth = (int)(height * ((float)option.outWidth / (float)option.outHeight));
					scaleHeight = height;
				}
				else
				{
					scaleWidth = width;
					scaleHeight = (int)(width * ((float)option.outHeight / (float)option.outWidth));
				}
				
				bitmap = Bitmap.createScaledBitmap(srcBmp, scaleWidth, scaleHeight, false);

				//bitmapをrecycle()しても解放が終わっているとは限らないのでgc() call.
				srcBmp.recycle();
				System.gc();
			}
			return bitmap;
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
			throw(error);
		}
	}

	/**
	 * @param filepath (in)ファイルパス.
	 * @param width (in)横幅. 解像度を制限.
	 * @param height (in)縦幅. 解像度を制限.
	 * @param inDither (in) unused.
	 * @exception OutOfMemoryError
	 */
	public static Bitmap loadBitmap(String filepath, int width, int height, int inDither) throws OutOfMemoryError{
		// Returns the sampled decode with no further resize, so its size only comes near the
		// target. For example, 4000x3000 with width 1000 gives sample 5, rounded to 4, for
		// 1000x750.
		try{
			final BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, option);
			if (option.outWidth > option.outHeight)
			{
				option.inSampleSize = option.outWidth / width + 1;
			}
			else
			{
				option.inSampleSize = option.outHeight / height + 1;
			}
			option.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(filepath, option);
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
			throw(error);
		}
	}

	// 変換後のファイルの拡張子.
	private static final  String	IMAGE_EXTENSIVE_1		= ".jpg";
	
	/**
	 * Converts a PNG to a JPEG in CommonDefine.TEMP_VIEW_FOLDER and returns only the file name.
	 * Returns null on file errors or when the file is no image. On OutOfMemoryError both bitmaps
	 * are freed and decoding is retried with sampleSize one higher.
	 */
	public static String png2jpeg(String pngname, int sampleSize) {

		// Declared outside the loop so the OutOfMemoryError handler can recycle whatever was
		// allocated before the retry.
		Bitmap org = null;
		Bitmap bmp = null;
		// on OutOfMemoryError, retry with a coarser sampling
		while (true)
			try
			{
			    File input = new File(pngname);
			    FileInputStream fs = new FileInputStream(input);
			    BitmapFactory.Options opt = new BitmapFactory.Options();
			    opt.inSampleSize = sampleSize;
			    try {
			        org = BitmapFactory.decodeStream(fs, null, opt);
			    } finally {
			        fs.close();
			    }
			    if (org == null) {
			        return null;
			    }
			    // Draws the image over opaque white, so transparent PNG pixels come out white in
			    // the JPEG, which has no alpha.
			    bmp = Bitmap.createBitmap(org.getWidth(), org.getHeight(), Bitmap.Config.ARGB_8888);
			    Canvas c = new Canvas(bmp);
			    c.drawColor(Color.WHITE);
			    c.drawBitmap(org, 0, 0, null);

			    // The name comes from the current time in milliseconds, so two calls in the same
			    // millisecond produce the same name.
			    String jpegname = String.valueOf(System.currentTimeMillis()) + IMAGE_EXTENSIVE_1;
			    File output = new File(CommonDefine.TEMP_VIEW_FOLDER, jpegname);
			    if (input.exists()) {
			        output.delete();
				}
			    // If createNewFile returns false because the file exists, nothing is written but
			    // the name is still returned.
			    if (output.createNewFile())
			    {
				    OutputStream os = new FileOutputStream(output);
				    
				    // The whole JPEG is compressed into memory at quality 100 before being
				    // written.
				    os.write(bmp2data(bmp,
									   Bitmap.CompressFormat.JPEG,
									   100));
				    os.close();
			    }
			    return jpegname;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// The loop has no retry limit; it ends only through a return, once decoding and
				// writing fit in memory or a file error occurs.
				sampleSize++;
			    if(org != null)
				{
			    	org.recycle();
			    	org = null;
				}
			    if(bmp != null)
				{
			    	bmp.recycle();
			    	bmp = null;
				}
			    System.gc();
			}
	}

	/**
	 * Compresses into a byte array, which the caller writes out in one piece.
	 */
	private static byte[] bmp2data(Bitmap bmp, Bitmap.CompressFormat format, int quality) {
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    bmp.compress(format, quality, os);
	    return os.toByteArray();
	}
	
	/**
	 * Implemented in the native library loaded above. Each takes file paths and returns an int
	 * result code.
	 */
	public static native int		getBitCount(String filePath);
	public static native int		jpg2bmp(String inJpegFile, String outBmpFile, int sampleSize);
	public static native int 		bmp2jpg(String inBmpFile, String outJpegFile, int quality);
	public static native int 		resizeImage(String inBmpFile, String outBmpFile, int width, int height, int srcLeft, int srcTop, int srcRight, int srcBottom, int dstLeft, int dstTop, int dstRight, int dstBottom);

	public static native int  		rotateR90Image(String inBmpFile, String outBmpFile);
	public static native int  		rotate180Image(String inBmpFile, String outBmpFile);
	public static native int  		rotateR270Image(String inBmpFile, String outBmpFile);


	public static native int	  	writeDate(String outPath, String inFile, int num, int isPng);	
	public static native int	  	color2grayscale(String inBmpFile, String outBmpFile);	
	public static native int 		create3DImage(String outPath, String inFile, String inPngFor3D, String outFile4Print, float[] offset, String axlePath);

	/**
	 * The angles rotateImage accepts. Passing EPS_ROTATE_0 matches no case there, so it returns 0.
	 */
	private final static int EPS_ROTATE_0 		= 0;
	private final static int EPS_ROTATE_90 		= 90;
	private final static int EPS_ROTATE_180 	= 180;
	private final static int EPS_ROTATE_270 	= 270;

	public static final String CANCEL_FILE_BASE_NAME = "cancel.dat";

	/**
	 * Values for the scaletype parameter of loadBitmapWithExif; any value other than
	 * SCALE_TYPE_INSIDE is sized the outside way.
	 */
	public static final int SCALE_TYPE_INSIDE = 0;
	public static final int SCALE_TYPE_OUTSIDE = 1;
}
