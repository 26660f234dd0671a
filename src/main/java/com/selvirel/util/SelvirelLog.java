/*
 * Sends leveled log lines to logcat under one fixed tag and to a Selvirel.log file in the app's
 * external cache directory. debug, info, warn and error each prefix the tag with the thread name
 * and the calling location, then hand off to writeLog. writeLog opens the file stream lazily
 * through initLogStream. All callers share the static logReady flag and logStream, and a stream
 * error clears the flag so the next write reopens the file. The writers never call rotateLogFile;
 * it must be called on its own to move an oversized file aside.
 */
package com.selvirel.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志
 *
 */
public class SelvirelLog {

    /**
     * True only after initLogStream has opened logStream; writeLog clears it when the stream
     * reports an error.
     */
    static boolean logReady;

    /**
     * Opened in append mode with auto-flush on, so each println reaches the file without an
     * explicit flush.
     */
    static PrintStream logStream;

    private static final String LOGTAG = "Selvirel";

    public static synchronized void rotateLogFile() {
        try {
            File logDir = getLogDir();
            if (logDir != null) {
                File fLog = new File(logDir, "Selvirel.log");
                // Rotation happens once the file exceeds 5 MB (5 * 1024 * 1024 = 5,242,880 bytes).
                // The old content is renamed to Selvirel_yyyyMMdd-HHmmss.log.
                if (fLog.length() > 1024 * 1024 * 5) {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    File fLogBackup = new File(logDir, "Selvirel_" + fmt.format(new Date()) + ".log");
                    fLog.renameTo(fLogBackup);
                    fLog.delete();
                    // Leaves an empty Selvirel.log in place so that the new stream starts
                    // appending at zero length.
                    fLog.createNewFile();
                    logBackupCreated(fLogBackup);
                    // The old stream still writes into the renamed backup, so it is closed and a
                    // new one is opened on the fresh Selvirel.log.
                    if (logStream != null)
                        logStream.close();
                    logStream = new PrintStream(new FileOutputStream(fLog, true), true);
                }
            }
        } catch (IOException e) {
            logException("Create back log file & init log stream failed", e);
        }
    }

    private static void logToFile(File logFile) {
        Log.d(LOGTAG, "Flog : Log to file : " + logFile);
    }

    public static void debug(String tag, String msg) {
        tag = Thread.currentThread().getName() + "[" + getCallerLocation() + "]:" + tag;
        Log.d(LOGTAG, tag + " : " + msg);
        writeLog("D", tag, msg, null);
    }

    private static void logException(String string, Exception e) {
        Log.e(LOGTAG, string, e);
    }

    public static void error(String tag, String msg) {
        tag = Thread.currentThread().getName() + "[" + getCallerLocation() + "]:" + tag;
        Log.e(LOGTAG, tag + " : " + msg);
        writeLog("E", tag, msg, null);
    }

    /**
     * Takes the first stack frame whose class is under com.selvirel and does not contain "SelvirelLog". It
     * is formatted as Class.method(line) with the "com.selvirel." prefix removed, or empty when no
     * frame qualifies.
     */
    public static String getCallerLocation() {
        // A new Throwable captures the current stack. The getCallerLocation and level-method
        // frames are skipped by the SelvirelLog filter, so the first remaining com.selvirel frame
        // is the caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StringBuffer buffer = new StringBuffer();
        for (StackTraceElement element : stack) {
            String classPath = element.getClassName();
            if (TextUtils.isEmpty(classPath) || !classPath.contains("com.selvirel")
                    || classPath.contains("SelvirelLog"))
                continue;
            buffer.append(classPath.replace("com.selvirel.", ""));
            buffer.append('.');
            buffer.append(element.getMethodName());
            buffer.append('(');
            buffer.append(element.getLineNumber());
            buffer.append(')');
            break;
        }
        return buffer.toString();
    }

    private static File getLogDir() {
        if (!isExternalStorageReady()) {
            return null;
        }
        File sdCardDir = Environment.getExternalStorageDirectory();
        // Builds the path <external root>/Android/data/com.selvirel/cache.
        File cacheDir = new File(new File(new File(sdCardDir, "Android"), "data"), "com.selvirel");
        cacheDir = new File(cacheDir, "cache");
        if (!cacheDir.exists()) {
            // A null result leaves file logging off for this call; the level methods have already
            // written to logcat.
            if (!cacheDir.mkdirs()) {
                logCacheDirFailure();
                return null;
            }
        }
        return cacheDir;
    }

    public static void info(String tag, String msg) {
        tag = Thread.currentThread().getName() + "[" + getCallerLocation() + "]:" + tag;
        Log.i(LOGTAG, tag + " : " + msg);
        writeLog("I", tag, msg, null);
    }

    /**
     * Opens Selvirel.log in append mode. On failure logReady stays false, so every later write
     * retries.
     */
    private static synchronized void initLogStream() {
        // Checked again under the class lock, so two threads that both saw logReady false open the
        // stream only once.
        if (logReady)
            return;
        try {
            File logDir = getLogDir();
            if (logDir != null) {
                File fLog = new File(logDir, "Selvirel.log");
                // createNewFile does nothing when the file already exists; the stream then appends
                // to it.
                fLog.createNewFile();
                logToFile(fLog);
                // A stream left from before, such as one that reported an error, is closed before
                // it is replaced.
                if (logStream != null)
                    logStream.close();
                logStream = new PrintStream(new FileOutputStream(fLog, true), true);
                logReady = true;
            }
        } catch (Exception ex) {
            logException("catch root error", ex);
        }
    }

    private static boolean isExternalStorageReady() {
        File sdCard = Environment.getExternalStorageDirectory();
        // Both the mounted state and the directory's existence must hold; a read-only mount is a
        // different state and does not count as ready.
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED) && sdCard != null && sdCard.exists();
    }

    private static void logBackupCreated(File fLogBackup) {
        Log.v(LOGTAG, "Flog : Create back log file : " + fLogBackup.getName());
    }

    private static void logCacheDirFailure() {
        Log.w(LOGTAG, "Unable to create external cache directory");
    }

    public static void warn(String tag, String msg) {
        tag = Thread.currentThread().getName() + "[" + getCallerLocation() + "]:" + tag;
        Log.w(LOGTAG, tag + " : " + msg);
        writeLog("W", tag, msg, null);
    }

    private static void writeLog(String type, String tag, String msg, Throwable stackTrace) {
        // This check runs without the lock; initLogStream repeats it under the class lock.
        if (!logReady) {
            initLogStream();
        }
        // PrintStream does not throw on write, so checkError, which flushes and reports any
        // earlier failure, is how a broken file is noticed.
        if (logStream != null && !logStream.checkError()) {
            Date time = new Date();
            // Writes a line such as [date time][D][tag] : msg, with %tF giving yyyy-MM-dd and %tT
            // giving HH:mm:ss.
            logStream.printf("[%tF %tT][%s][%s]%s", time, time, type, tag, " : " + msg);
            logStream.println();
            // Every caller passes null, so no stack trace is written through the level methods.
            if (stackTrace != null) {
                stackTrace.printStackTrace(logStream);
                logStream.println();
            }
        } else {
            // Clearing the flag makes the next write call initLogStream to reopen the file.
            logReady = false;
        }
    }

}
