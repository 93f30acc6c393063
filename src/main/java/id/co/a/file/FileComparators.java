/*
 * Builds comparators that order File objects by last-modified time, ascending for code 1 and
 * descending for code 2. Each is a raw Comparator that casts both arguments to File, so any other
 * element type throws ClassCastException.
 */
package id.co.a.file;

import java.io.File;
import java.util.Comparator;

public final class FileComparators {
    /**
     * 1 sorts by modification time ascending, 2 descending, any other type gives null
     */
    public static Comparator<File> getComparator( int aType ) {
        Comparator<File> retVal = null; 
        if( aType == 1 ) {
            retVal = new AscendingModifiedComparator();
        } else if( aType == 2 ) {
            retVal = new DescendingModifiedComparator();
        }
        return retVal;
    }

    private static class AscendingModifiedComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareModified( (File) object1, (File) object2);
        }

        public int compareModified(File left, File right) {
            long leftVal = left.lastModified();
            long rightVal = right.lastModified();
            // Explicit comparison avoids narrowing a long difference to int; times 1000 and 2000
            // give -1, so older files sort first.
            return leftVal < rightVal ? -1 : (leftVal == rightVal ? 0 : 1);
        }
    }

    private static class DescendingModifiedComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareModified((File) object1, (File) object2 );
        }

        public int compareModified(File left, File right) {
            long leftVal = left.lastModified();
            long rightVal = right.lastModified();
            // The operands are swapped against the ascending case, so 1000 versus 2000 gives 1 and
            // newer files sort first.
            return rightVal < leftVal ? -1 : (rightVal == leftVal ? 0 : 1);
        }
    }
}
