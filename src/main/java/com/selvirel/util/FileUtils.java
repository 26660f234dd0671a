/*
 * Builds the app's storage paths under the external storage root, and writes streams and a bundled
 * raw resource to files there. The directory getters only join strings (root/pkg/course/lesson,
 * then single or recorder) and create nothing. ensureDir, saveStreamToDir and extractModelFile
 * create directories on demand. isFileMd5Match compares a file with an expected digest from
 * Md5Util and deletes a file that does not match. Write failures are logged through SelvirelLog
 * while the target path is still returned, so callers can tell success only by checking the file.
 */
package com.selvirel.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.selvirel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件
 *
 */

public class FileUtils {
    private static final String TAG = "com.selvirel.util.f";

    public static boolean isFileExists(String fileName) {
        // A null or empty name returns false without touching the file system.
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        File file = new File(fileName);
        return file.exists();
    }

    public static boolean isFileMd5Match(String filePath, String serverMd5) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // Without an expected digest, the file's existence alone counts as a match.
        if (TextUtils.isEmpty(serverMd5)) {
            return new File(filePath).exists();
        }
        // getFileMd5 returns lowercase hex or null, and TextUtils.equals is case-sensitive. So an
        // uppercase expected value never matches, and a null local digest fails against any
        // non-empty expected value.
        String localMd5 = Md5Util.getFileMd5(filePath);
        SelvirelLog.debug(TAG, "smd5:" + serverMd5 + " lmd5:" + localMd5);
        if (TextUtils.equals(serverMd5, localMd5)) {
            return true;
        }
        // A file that does not match is removed, so a later isFileExists on the same path returns
        // false.
        new File(filePath).delete();
        return false;
    }

    public static void ensureDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * provide a dir for course files  such as  /mnt/sdcard/selvirel/pkg
     */
    public static String getPkgDir() {
        return getRootDir() + "/pkg";
    }

    /**
     * provide a dir for course files  such as  /mnt/sdcard/selvirel/pkg/course
     */
    public static String getCourseDir() {
        return getPkgDir() + "/course";
    }

    /**
     * provide a dir for lesson files  such as  /mnt/sdcard/selvirel/pkg/course/lesson
     */
    public static String getLessonDir() {
        return getCourseDir() + "/lesson";
    }

    /**
     * provide a dir for single files  such as /mnt/sdcard/selvirel/pkg/course/lesson/single
     */
    public static String getSingleDir() {
        // single and recorder are sibling directories under the lesson directory.
        return getLessonDir() + "/single";
    }

    /**
     * provide a dir for recorder files  such as  /mnt/sdcard/selvirel/pkg/course/lesson/recorder
     */
    public static String getRecorderDir() {
        return getLessonDir() + "/recorder";
    }

    /**
     * 获取SD卡根路径
     */
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/selvirel";
    }

    /**
     * 获取sd卡的首页xml文件路径
     */
    public static String getMainXmlPath() {
        return getRootDir() + "/" + getMainXmlName();
    }

    public static String getMainXmlName() {
        return "main.xml";
    }

    public static String getHeadXmlName() {
        return "selvirel_head.xml";
    }

    /**
     * Creates dirPath and any parents before writing fileName inside it.
     */
    public static String saveStreamToDir(String dirPath, String fileName, InputStream inputStream) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return saveStreamToFile(file.getAbsolutePath() + "/" + fileName, inputStream);
    }

    public static String saveStreamToFile(String filePath, InputStream inputStream) {
        File file = new File(filePath);
        // The old file is deleted first so that createNewFile can succeed and no old bytes remain
        // past the new content.
        if (file.exists()) {
            file.delete();
        }
        OutputStream os = null;
        try {
            // When createNewFile returns false, for example because the delete did not happen,
            // nothing is written but the path is still returned.
            if (file.createNewFile()) {
                os = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(b, 0, b.length)) != -1) {
                    os.write(b, 0, len);
                }
            }
        } catch (Exception ee) {
            SelvirelLog.error(TAG, "saveDataToSdcard exception =" + ee.toString());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // The caller's input stream is closed here too, so the caller must not reuse it
                // after this call.
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ioe) {
                SelvirelLog.error(TAG, "saveDataToSdcard close  =" + ioe.toString());
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies the raw model resource to getRootDir()/model.dat only when that file is absent. An
     * existing file is returned as it is, without checking its content; a failed copy leaves no
     * file, so the next call copies again. Synchronized, so a caller waits for a copy another
     * thread has begun.
     */
    public static synchronized String extractModelFile(Context context) {
        String rootDir = FileUtils.getRootDir();
        String modelPath = null;
        File file = new File(rootDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File target = new File(file.getAbsolutePath() + "/model.dat");
        if (target.exists()) {
            modelPath = target.getAbsolutePath();
        } else {
            FileOutputStream os = null;
            InputStream is = null;
            try {
                is = context.getResources().openRawResource(R.raw.model);
                // Opening the stream creates the target file, which is why a copy that fails part
                // way must delete it in the catch.
                os = new FileOutputStream(target);
                byte[] b = new byte[1024];
                int len;
                while ((len = is.read(b, 0, b.length)) != -1) {
                    os.write(b, 0, len);
                }
                os.flush();
            } catch (Exception e) {
                SelvirelLog.error("SelviRelService", "saveFile exception=" + e.toString());
                target.delete();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception ex) {
                    SelvirelLog.error("SelviRelService", "close exception=" + ex.toString());
                }
            }
            modelPath = target.getAbsolutePath();
        }

        return modelPath;
    }
}
