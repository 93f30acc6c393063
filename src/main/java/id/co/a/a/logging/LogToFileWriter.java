/*
 * Appends formatted events to a named file in app storage. The log overloads build timestamped
 * Event2 objects and pass them to write, which subclasses override to add rotation or queuing.
 */
package id.co.a.a.logging;

import android.content.Context;

import id.co.talmetec.event.payload.Event2;
import id.co.a.util.Clock;
import id.co.a.util.FileUtils;
import id.co.a.util.Logger;

import java.util.Map;
import java.util.concurrent.Semaphore;

public class LogToFileWriter {

    /**
     * Static, so it is shared by every writer instance.
     */
    private static Semaphore lock = new Semaphore(1);

    protected Context context;
    protected String fileName;
    private LogFormatter formatter;

    public LogToFileWriter(Context context, String fileName, LogFormatter formatter) {
        this.context = context;
        this.fileName = fileName;
        this.formatter = formatter;
    }

    /**
     * A null or empty key is silently ignored.
     */
    public void log(String key, double value) {
        if (key == null || key.length() == 0) {
            return;
        }
        write(new Event2(Clock.currentTimeMillis(), key, Double.valueOf(value)));
    }

    /**
     * A null or empty args map falls back to the two-argument form, so the event carries no
     * argument map.
     */
    public void log(String key, double value, Map<String, String> args) {
        if (key == null || key.length() == 0) {
            return;
        }

        if (args == null) {
            log(key, value);
        }
        else {
            if (args.size() == 0) {
                log(key, value);
            }
            else {
                write(new Event2(Clock.currentTimeMillis(), key, Double.valueOf(value), args));
            }
        }
    }

    protected void write(Event2 event) {
        try {
            lock.tryAcquire();
            Logger.log("JLogToFileWriter", "writeToFile - lock acquired");
            // The separator is added only when the file already holds data, so the first entry has
            // no leading comma: an empty file gets "{x}", and the next write appends ",{y}".
            String text = (FileUtils.fileSize(context, fileName) > 0? formatter.getSeparator(): "") + formatter.format(event);

            Logger.log("JLogToFileWriter", "writeToFile - text: " + text);
            FileUtils.append(context, fileName, text, true);
            lock.release();
            Logger.log("JLogToFileWriter", "writeToFile - lock released");
        } catch (Exception e) {
            Logger.log("JLogToFileWriter", "writeToFile - Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

}
