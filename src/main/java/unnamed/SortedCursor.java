package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Presents the wrapped cursor's rows ordered by one integer column, highest first (the vip rows
 * of the conversation list). Rows with equal values keep their original order.
 */
public class SortedCursor extends CursorWrapper implements Comparator<SortEntry> {
    private final Cursor cursor;
    private int position;
    private final ArrayList<SortEntry> sortedEntries;

    public SortedCursor(Cursor cursor, String columnName) {
        super(cursor);
        this.cursor = cursor;
        this.position = -1;
        this.sortedEntries = new ArrayList<SortEntry>(16);
        if (cursor != null && cursor.getCount() > 0) {
            int column = cursor.getColumnIndex(columnName);
            int pos = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SortEntry e = new SortEntry();
                e.key = column >= 0 ? cursor.getLong(column) : 0;
                e.order = pos;
                e.index = pos++;
                sortedEntries.add(e);
                cursor.moveToNext();
            }
            cursor.moveToPosition(-1);
        }
        Collections.sort(sortedEntries, this);
    }

    @Override
    public int compare(SortEntry object1, SortEntry object2) {
        if (object1.key != object2.key) {
            return object1.key > object2.key ? -1 : 1;
        }
        if (object1.order != object2.order) {
            return object1.order < object2.order ? -1 : 1;
        }
        return 0;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean moveToPosition(int index) {
        int size = sortedEntries.size();
        if (index >= 0 && index < size) {
            position = index;
            return cursor.moveToPosition(sortedEntries.get(index).index);
        }
        position = index < 0 ? -1 : size;
        cursor.moveToPosition(position);
        return false;
    }

    @Override
    public boolean isFirst() {
        return position == 0 && sortedEntries.size() > 0;
    }

    @Override
    public boolean isLast() {
        return position == sortedEntries.size() - 1 && sortedEntries.size() > 0;
    }

    @Override
    public boolean isBeforeFirst() {
        return sortedEntries.size() == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return sortedEntries.size() == 0 || position == sortedEntries.size();
    }
}
