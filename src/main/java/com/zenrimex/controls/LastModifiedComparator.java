package com.zenrimex.controls;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by File.lastModified, oldest first; files that cannot be read report 0 and sort
 * first.
 */
final class LastModifiedComparator<T> implements Comparator
{
    public static final LastModifiedComparator instance = new LastModifiedComparator();

    /**
     * Compares two files by their last-modified time
     * @param o1 The first file to compare
     * @param o2 The second file to compare
     * @return A negative number, zero or a positive number as the first file was modified before, at the same time as or after the second
     */
    public final int compareByLastModified(File o1, File o2)
    {
        return Long.compare(o1.lastModified(), o2.lastModified());
    }

    @Override
    public int compare(Object previous, Object next)
    {
        // Both arguments must be File instances, otherwise the cast throws ClassCastException.
        return this.compareByLastModified((File)previous, (File)next);
    }
}
