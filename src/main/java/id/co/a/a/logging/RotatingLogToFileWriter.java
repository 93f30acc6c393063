/*
 * After each write, rotates the log file once its size exceeds maxSize and records whether that
 * write rotated, which LogTracker reads to decide when to send. forceRotate rotates regardless of
 * size.
 */
package id.co.a.a.logging;

import android.content.Context;

import id.co.a.file.FileRotator;
import id.co.talmetec.event.payload.Event2;
import id.co.a.util.FileUtils;
import id.co.a.util.Logger;

import java.util.concurrent.Semaphore;

public class RotatingLogToFileWriter extends LogToFileWriter {

    /**
     * Static, so it is shared by every rotating writer.
     */
    private static Semaphore lock2 = new Semaphore(1);
    private long maxSize;
    private FileRotator rotator;
    /**
     * Reflects only the latest write; each write resets it.
     */
    private boolean rotated;

    public RotatingLogToFileWriter(Context context, String fileName, LogFormatter formatter, long maxSize, FileRotator rotator) {
        super(context, fileName, formatter);
        this.maxSize = maxSize;
        this.rotator = rotator;
        rotated = false;
    }

    @Override
    protected void write(Event2 event) {
        lock2.tryAcquire();
        super.write(event);
        // The comparison is strict: with maxSize 1000, a file of exactly 1000 bytes is not
        // rotated.
        if (FileUtils.fileSize(context, fileName) > maxSize) {
            rotator.rotate(fileName);
            rotated = true;
        } else {
            rotated = false;
        }
        lock2.release();
    }

    protected boolean isRotated(){
        return rotated;
    }

    /**
     * Does not change rotated, so isRotated still reports the latest write.
     */
    protected void forceRotate(){
        lock2.tryAcquire();
        Logger.log("JRotatingLogToFileWriter", "rotating - force rotate: " + fileName);
        rotator.rotate(fileName);
        lock2.release();
    }
}
