/*
 * Runs every write on one background thread and sends the rotated log files through
 * JsonLogFileSender whenever a write rotates the file or forceSend is called. The static semaphore
 * lock3 spans a whole write-and-send cycle: a WriteTask or force-send task acquires it, and it is
 * released either straight away when no rotation happened or in the SendListener once the sender
 * reports. A queued task therefore waits until the previous send has finished. A successful send
 * deletes the rotated files.
 */
package id.co.a.a.logging;

import android.content.Context;

import id.co.a.file.FileRotator;
import id.co.talmetec.event.payload.Event2;
import id.co.a.util.FileUtils;
import id.co.a.util.Logger;
import id.co.a.util.ResultCode;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class LogTracker extends RotatingLogToFileWriter {

    /**
     * Passed to the sender as newFlag and sent as new=0, new=1 or new=2.
     */
    public static byte sendOnRotation = 0;
    public static byte sendForced = 1;
    public static byte sendNormal = 2;

    private static Semaphore lock3 = new Semaphore(1);

    private JsonLogFileSender sender;
    private long lastSendTime;

    /**
     * One thread, so queued writes and force sends run strictly in submission order.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    private boolean forceSendPending = false;

    private class WriteTask implements Runnable {
        private final Event2 event;

        public WriteTask(Event2 event) {
            this.event = event;
        }

        @Override
        public void run() {
            Logger.log("JMaingamesTracker", "Thread.currentThread().getId(): " + Thread.currentThread().getId());
            Logger.log("JMaingamesTracker", "Requesting lock");
            // Blocks while an earlier send still holds the lock, which is released only in the
            // listener.
            lock3.acquireUninterruptibly();
            Logger.log("JMaingamesTracker", "Lock acquired");
            LogTracker.super.write(event);

            if(isRotated()){
                Logger.log("JMaingamesTracker", "Rotation occurs. Sending log");
                // Zero means no send time is set yet; the first send stamps the current time and
                // passes it as the session id.
                if (lastSendTime == 0) {
                    lastSendTime = System.currentTimeMillis();
                }
                // lock3 stays held here; the listener releases it when the sender reports, even
                // when the sender refuses with KErrNotReady.
                sender.start(sendOnRotation, lastSendTime);
            } else{
                Logger.log("JMaingamesTracker", "Rotation does NOT occur. Not sending log");
                lock3.release();
                Logger.log("JMaingamesTracker", "Lock released");
            }

        }
    }

    /**
     * Only KErrNone deletes the rotated files; any other code leaves them for the next send. A
     * pending force send resets lastSendTime, so the next send stamps a new time.
     */
    private SendListener listener = new SendListener() {
        @Override
        public void onSendComplete(JsonLogFileSender sender, ResultCode error) {
            Logger.log("JMaingamesTracker", "mHttpObserver::onComplete - error: " + error.getName());

            if (error == ResultCode.KErrNone) {
                unsafeFlush();
            }

            lock3.release();
            if (forceSendPending) {
                resetSendTime();
                forceSendPending = false;
            }
            Logger.log("JMaingamesTracker", "Lock released");
        }
    };

    public LogTracker(Context context, String fileName, LogFormatter formatter, long maxSize, FileRotator rotator, String logName, int appId, String appName, String uid, String icuId) {
        // Both the writer and the sender keep the application context rather than the context
        // passed in.
        super(context.getApplicationContext(), fileName, formatter, maxSize, rotator);
        sender = new JsonLogFileSender(context.getApplicationContext(), fileName, logName, appId, appName, uid, icuId, listener);
    }

    @Override
    protected synchronized void write(Event2 event) {
        executor.submit(new WriteTask(event));
    }

    private void unsafeFlush() {
        // Deletes only files with a dot and digits after the base name, so the live log file is
        // kept.
        for (File f : FileUtils.listFiles(context, fileName + "[\\.][0-9]+", null)) {
            Logger.log("JMaingamesTracker", "unsafeFlush - deleting: " + f.getName());
            FileUtils.deleteFile(context, f.getName());
        }
    }

    /**
     * The pending flag is set on the caller's thread right away, but the task rotates and sends
     * only after earlier queued tasks finish. Rotation here ignores the size limit.
     */
    public void forceSend(final byte sendType, boolean forcePending) {
        this.forceSendPending = forcePending;
        executor.submit(new Runnable(){
            @Override
            public void run(){
                lock3.acquireUninterruptibly();
                forceRotate();
                Logger.log("JMaingamesTracker", "Force Send Log");
                if (LogTracker.this.lastSendTime == 0){
                    lastSendTime = System.currentTimeMillis();
                }
                sender.start(sendType, lastSendTime);
            }
        });
    }

    public void markSendTime(){
        lastSendTime = System.currentTimeMillis();
    }

    private void resetSendTime(){
        lastSendTime = 0;
    }

    public long getLastSendTime(){
        return lastSendTime;
    }

    public void setUserId(String uid){
        sender.setUserId(uid);
    }

    /**
     * Returns false at the first listed file with any content, and true when none has content.
     */
    public boolean isLogEmpty(){	//whether log file is empty
        lock3.tryAcquire();
        for (File f : FileUtils.listFiles(context, fileName, null)) {
            Logger.log("JMaingamesTracker", String.format("isLogEmpty,f.getName(): %s -- f.length() : %d", f.getName(), f.length()));
            if(f.length() > 0){
                lock3.release();
                return false;
            }
        }
        lock3.release();
        return true;
    }
}
