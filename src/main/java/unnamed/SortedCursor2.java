/*
 * Builds a sorted index of the wrapped cursor once, in the constructor, with one SortEntry per row
 * holding its minute key, tie-break value and original position. Every navigation call goes
 * through moveToPosition, which keeps its own position and moves the wrapped cursor to the
 * matching original row, so column reads delegated to the wrapped cursor return rows in sorted
 * order. Rows are never re-sorted after construction.
 */
package unnamed;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// Presents the wrapped cursor's rows ordered by their time in minutes, then by a second column.
public class SortedCursor2 extends CursorWrapper implements Comparator<SortEntry> {
    private Cursor cursor;
    /**
     * Sorted position, from -1 (before first) to the list size (after last); it is kept apart from
     * the wrapped cursor's own position.
     */
    private int position;
    private ArrayList<SortEntry> sortedEntries;

    public SortedCursor2(Cursor cursor, int timeIndex, int rowIndex) {
        super(cursor);
        this.sortedEntries = new ArrayList<>(16);
        this.position = -1;
        this.cursor = cursor;
        // A null or empty cursor leaves the list empty, so every in-range move fails.
        if (this.cursor != null && this.cursor.getCount() > 0) {
            int pos = 0;
            this.cursor.moveToFirst();
            while (true) {
                if (this.cursor.isAfterLast()) {
                    break;
                }
                SortEntry e = new SortEntry();
                long t = cursor.getLong(timeIndex);
                // smaller values are seconds, larger ones milliseconds
                if (t < 10000000000L) {
                    // Example: 1,700,000,000 as seconds and 1,700,000,000,000 as milliseconds both
                    // give key 28,333,333.
                    e.key = t / 60;
                } else {
                    e.key = t / 60000;
                }
                e.order = cursor.getLong(rowIndex);
                // Original row number, used later to seek the wrapped cursor.
                e.index = pos++;
                this.sortedEntries.add(e);
                this.cursor.moveToNext();
            }
        }
        // Collections.sort is stable, so rows with equal key and tie-break value keep their
        // original order.
        Collections.sort(this.sortedEntries, this);
    }

    @Override
    public int compare(SortEntry object1, SortEntry object2) {
        int r = 1;
        if (object1.key <= object2.key) {
            r = object1.key < object2.key ? -1 : 0;
        }
        if (r != 0) {
            return r;
        }
        if (object1.order > object2.order) {
            return 1;
        }
        return object1.order < object2.order ? -1 : 0;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        super.registerContentObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(this.position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // getCount is the wrapped cursor's row count.
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(this.position + 1);
    }

    /**
     * An in-range index seeks the wrapped cursor to that entry's original row. Out of range,
     * position is pinned to -1 or the list size so that stepping with move, moveToNext or
     * moveToPrevious comes back into range one step at a time; the raw index is then passed to the
     * wrapped cursor and its answer returned.
     */
    @Override
    public boolean moveToPosition(int index) {
        if (index >= 0 && index < this.sortedEntries.size()) {
            this.position = index;
            SortEntry entry = this.sortedEntries.get(index);
            boolean r = this.cursor.moveToPosition(entry.index);
            return r;
        }
        if (index < 0) {
            this.position = -1;
        }
        if (index >= this.sortedEntries.size()) {
            this.position = this.sortedEntries.size();
        }
        boolean r2 = this.cursor.moveToPosition(index);
        return r2;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(this.position - 1);
    }
}
