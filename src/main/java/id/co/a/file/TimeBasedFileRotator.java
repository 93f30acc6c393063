package id.co.a.file;

import android.content.Context;

import id.co.a.util.Clock;
import id.co.a.util.FileUtils;
import id.co.a.util.Logger;
import id.co.a.util.ResultCode;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the class that is used to roll the filenames when they exceed limits
 *
 * 
 */


public class TimeBasedFileRotator implements FileRotator{

    // The android context
    protected Context context;
    // The number of files to keep
    private int maxFiles;

    private static Lock lock = new ReentrantLock();
    /**
     * Constructor
     * @param context Android context required for file operations
     * @param maxFiles number of files to keep
     */
    public TimeBasedFileRotator(Context context, int maxFiles) {
        this.context = context;
        this.maxFiles = maxFiles;
    }

    /**
     * Rotate the specified filename
     * @param fileName the filename
     */
    @Override
    public ResultCode rotate( String fileName ) {
        ResultCode retVal = ResultCode.KErrNotFound;
        if(FileUtils.exists(context, fileName)) {
            retVal = ResultCode.KErrNone;
            // escape the dots so that the file name can be used in a regular expression
            String replacedDot = fileName.replaceAll("[\\.]", "[\\\\.]");
            Logger.log("JTimeBasedFileRotator","rotate - replacedDot: " + replacedDot );
            
            // The lock is static, so all rotators in the process serialize their renaming and
            // deleting.
            lock.lock();
            try {
            Logger.log("JTimeBasedFileRotator","rotate - lock acquired");
            // Appends the current time, e.g. "log.txt" becomes "log.txt.1700000000000".
            FileUtils.renameFile(context, fileName, fileName + "." + Clock.currentTimeMillis());
            // oldest files first
            File[] fileList = FileUtils.listFiles(context, replacedDot + "[\\.][0-9]+", FileComparators.getComparator(1));
            // With maxFiles 3 and 5 matches, the 2 oldest are deleted.
            if( fileList.length > maxFiles ) {
                for( int i = 0 ; i < fileList.length - maxFiles ; i ++ ){
                    FileUtils.deleteFile(context, fileList[i].getName());
                }
            }
            
            } finally {
            // In a finally block, so the lock is released even if an exception is thrown above.
            lock.unlock();
            }
            Logger.log("JTimeBasedFileRotator","rotate - lock released");
            
        }
        return retVal;
    }
}
