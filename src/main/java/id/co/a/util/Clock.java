package id.co.a.util;

import java.util.Calendar;

/**
 * Wrapper around calls to {@link Calendar#getInstance()}.
 */
public final class Clock {
    /**
     * Milliseconds since the epoch, the same scale as System.currentTimeMillis.
     */
    public static long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }    
}
