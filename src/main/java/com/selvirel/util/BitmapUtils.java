/*
 * Loads, crops, rotates and converts Android bitmaps, and builds paths under external storage.
 * decodeSampledBitmap reads a file's bounds first and picks a subsampling factor with
 * calculateSampleSize. It then decodes at RGB_565, reads the EXIF orientation and passes the
 * bitmap through rotateBitmap. Bitmap creation goes through createBitmapSafe and
 * createTransformedBitmap, which turn an OutOfMemoryError into a null result, so callers of these
 * helpers must handle null. The other helpers are independent conversions and file writers.
 */
package com.selvirel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bitmap的工具类
 *
 */
public class BitmapUtils {
    /**
     * Resolved once, when the class loads; the leading dot in .thumbnails makes it a hidden
     * directory name.
     */
    public static final String THUMBNAIL_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/SelectDialog/.thumbnails/";

    /**
     * Bitmap To byte
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        // A null bitmap yields null rather than an empty array.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 40 does not change the encoded image.
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, baos);
        return baos.toByteArray();
    }

    /**
     * bitmap to drawable
     */
    public static Drawable toDrawable(Bitmap bitmap) {
        // Built without Resources, so the drawable uses the default density rather than the
        // display's.
        return new BitmapDrawable(bitmap);
    }

    /**
     * 计算缩放比例
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth,
                                          int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;

        // An image that already fits both limits keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            // The ratio is taken along one side only. Example: 4000x3000 against 1000x1000 is
            // wider but less than twice as wide, so height gives 3000/1000 = 3. A 3000x4000
            // portrait falls to the else branch, where width gives 3000/1000 = 3.
            if ((width > height && width < 2 * height) || (height > 2 * width)) {
                // Math.round rounds halves up, so 1500/1000 gives 2 and 1400/1000 gives 1.
                sampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                sampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return sampleSize;
    }

    /**
     * check if the thumbnail is exist. if not exist, create the director.
     */
    public static void ensureThumbnailDir() {
        File dir = new File(THUMBNAIL_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {

        try {
            // Returns null instead of throwing when the heap cannot hold the pixels; a
            // non-positive width or height still throws IllegalArgumentException.
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap createTransformedBitmap(Bitmap bitmap, int x, int y, int width,
                                                int height, Matrix matrix, boolean filter) {
        try {
            return Bitmap.createBitmap(bitmap, x, y, width, height, matrix, filter);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static String generateImageFileName() {
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);
        // The quoted IMG is literal text. The result is IMG_ plus an eight-digit date, an
        // underscore and a six-digit 24-hour time in the default time zone, with no extension, so
        // two calls in the same second give equal names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");

        return dateFormat.format(date);
    }

    /**
     * crop a bitmap according to rect
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        int w = rect.right - rect.left;
        int h = rect.bottom - rect.top;
        // The output has exactly the rect's size, so source pixels map one to one; RGB_565 drops
        // any alpha channel.
        Bitmap ret = createBitmapSafe(w, h, Bitmap.Config.RGB_565);
        RectF dst = new RectF(0, 0, w, h);
        new Canvas(ret).drawBitmap(bitmap, rect, dst, new Paint());
        return ret;
    }

    /**
     * Decode and sample down a bitmap from a file to the requested width and
     * height.
     *
     * @param filePath  The full path of the file to decode
     * @param maxLength The maxLength is the longer(width or height) side you wanted after
     *                  resize; 0 keeps the original size.
     * @return A bitmap sampled down from the original with the same aspect
     * ratio and dimensions that are as close as possible to the
     * requested width and height.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int maxLength) {
        if (filePath == null) {
            return null;
        }
        try {
            Bitmap bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

            // With maxLength 0 no bounds pass runs and inSampleSize keeps its default, so the file
            // decodes at full size.
            if (maxLength != 0) {
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
                // outWidth and outHeight.
                BitmapFactory.decodeFile(filePath, options);

                // maxLength is passed as both limits, so the factor is computed against a square
                // box.
                options.inSampleSize = calculateSampleSize(options, maxLength, maxLength);
            }

            // Must be cleared, or the second decode would again return only bounds.
            options.inJustDecodeBounds = false;
            // RGB_565 takes two bytes per pixel instead of four and keeps no transparency.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bm = BitmapFactory.decodeFile(filePath, options);
            
            int orientation = readExifRotation(filePath);
            // A file that does not decode gives a null bm, which rotateBitmap returns unchanged as
            // null.
            return rotateBitmap(bm, orientation);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Yields 90, 180 or 270 for the matching EXIF orientation, and 0 otherwise. That includes a
     * file whose EXIF data cannot be read and any mirrored orientation.
     */
    private static int readExifRotation(String filePath) {
        ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(
					filePath);
		} catch (IOException e) {
		
		}
        int orientation = 0;
        if (exifInterface != null) {
            int temp = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, -1);
            if (temp != -1) {
                switch (temp) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                    default:
                        orientation = 0;
                }
            }
        }
        return orientation;
    }

    /**
     * 获取SD卡根路径
     */
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/selvirel";
    }

    public static Bitmap rotateBitmap(Bitmap src, float degrees) {
        Bitmap b = src;
        // A null source or zero degrees returns src itself, so the caller may get back the same
        // object it passed in.
        if (src != null && degrees != 0) {
            try {
                int w = src.getWidth();
                int h = src.getHeight();
                Matrix m = new Matrix();
                m.postRotate(degrees);
                // A 90 or 270 degree turn swaps the output's width and height.
                b = createTransformedBitmap(src, 0, 0, w, h, m, true);
            } catch (java.lang.OutOfMemoryError e) {
                b = null;
                Log.e("ImageUtil", e.toString(), e);

            }
        }

        return b;
    }

    /**
     * Overwrites getRootDir()/selvirel_user_head. The directory is not created here, and the path is
     * returned even if writing failed.
     */
    public static String saveUserHead(byte[] data) {
        FileOutputStream os = null;
        File file = new File(getRootDir() + "/selvirel_user_head");
        try {
            // FileOutputStream truncates an existing file, so the previous head image is replaced;
            // a missing root directory makes this throw, and the error is only logged.
            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
        } catch (Exception e1) {
            SelvirelLog.error("ImageUtil", "exception e1:" + e1);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e2) {
                    SelvirelLog.error("ImageUtil", "exception e2:" + e2);
                }
            }
        }
        return file.getAbsolutePath();
    }

}
