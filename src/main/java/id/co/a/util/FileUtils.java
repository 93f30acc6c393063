/*
 * Reads and writes the app's private files by name. Failures come back as a ResultCode, empty text
 * or false rather than as exceptions. write and read both use UTF-8, so text written by one reads
 * back unchanged through the other.
 */
package id.co.a.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Operations on the private files of a context (its getFilesDir()).
 */
public final class FileUtils {

    public static ResultCode write(Context aContext, String aName, String aContent, boolean aAppend) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier content and MODE_APPEND adds to the end. A null
            // aContent writes nothing, which leaves an empty file when not appending.
            out = aContext.openFileOutput(aName, aAppend ? Context.MODE_APPEND : Context.MODE_PRIVATE);
            out.write((aContent == null ? "" : aContent).getBytes("UTF-8"));
            return ResultCode.KErrNone;
        } catch (Exception e) {
            Logger.log("JFileUtils", "write - exception: " + e.getMessage());
            return ResultCode.KErrGeneral;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                // no-op
            }
        }
    }

    /**
     * Appends only when aAppend is true; with false it replaces the file just as write does.
     */
    public static ResultCode append(Context aContext, String aName, String aText, boolean aAppend) {
        return write(aContext, aName, aText, aAppend);
    }

    /**
     * Returns "" when the file is missing or cannot be read.
     */
    public static String read(Context aContext, String aName) {
        FileInputStream in = null;
        try {
            in = aContext.openFileInput(aName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // Copies the file in 512-byte chunks and decodes only at the end, so a multi-byte
            // UTF-8 character split across two chunks still decodes whole.
            while ((n = in.read(buf)) != -1) {
                baos.write(buf, 0, n);
            }
            return baos.toString("UTF-8");
        } catch (Exception e) {
            // An empty file also gives "", so a caller cannot tell it apart from a missing one.
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                // no-op
            }
        }
    }

    /**
     * File.length() gives 0 for a missing file, so 0 covers both a missing file and an empty one.
     */
    public static long fileSize(Context aContext, String aName) {
        return aContext.getFileStreamPath(aName).length();
    }

    /**
     * Files whose whole name matches the regular expression, sorted by the comparator when one is
     * given; never null.
     */
    public static File[] listFiles(Context aContext, String aNameRegex, Comparator<File> aOrder) {
        List<File> matches = new ArrayList<File>();
        // listFiles() gives null when the directory cannot be read; in that case the result is an
        // empty array.
        File[] files = aContext.getFilesDir().listFiles();
        if (files != null) {
            for (File f : files) {
                // matches() needs the whole name to match: the pattern log_[0-9]+ matches log_12
                // but not old_log_12 or log_12.bak. Directories are skipped.
                if (f.isFile() && f.getName().matches(aNameRegex)) {
                    matches.add(f);
                }
            }
        }
        File[] result = matches.toArray(new File[matches.size()]);
        if (aOrder != null) {
            Arrays.sort(result, aOrder);
        }
        return result;
    }

    public static boolean deleteFile(Context aContext, String aName) {
        return aContext.deleteFile(aName);
    }

    public static boolean exists(Context aContext, String aName) {
        return aContext.getFileStreamPath(aName).exists();
    }

    /**
     * Both names resolve inside the files directory. Returns false when the rename fails, for
     * example when aFrom does not exist.
     */
    public static boolean renameFile(Context aContext, String aFrom, String aTo) {
        return aContext.getFileStreamPath(aFrom).renameTo(aContext.getFileStreamPath(aTo));
    }
}
