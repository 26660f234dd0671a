package com.selvirel.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and clearing of a cache folder (the downloaded courses, MeFragment).
 */
public class CacheUtils {

    /**
     * Total size in bytes of the files under dir; 0 when it does not exist.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return dir.isFile() ? dir.length() : 0;
        }
        for (File file : files) {
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    /**
     * Bytes as megabytes with one decimal, e.g. 1572864 gives "1.5MB".
     */
    public static String formatSize(long size) {
        return new DecimalFormat("0.0").format(size / 1024.0 / 1024.0) + "MB";
    }

    /**
     * Deletes everything under dir; dir itself stays.
     */
    public static void deleteFolder(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFolder(file);
            }
            file.delete();
        }
    }
}
