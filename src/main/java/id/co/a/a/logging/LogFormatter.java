/*
 * Turns an event into text and supplies the separator placed between entries.
 */
package id.co.a.a.logging;

import id.co.talmetec.event.payload.Event2;

public interface LogFormatter {

    String getSeparator();
    String format(Event2 event);

}
