package com.evteria.walisms.control;

import java.util.ArrayList;
import java.util.List;

/**
 * The threads a SelectionAdapter lists: for each, a title (the recipients) and a detail line.
 */
public class ThreadSource {

    /** One thread row. */
    public static class Item {
        public final String title;
        public final String detail;

        public Item(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }
    }

    private final List<Item> items;

    public ThreadSource(List<Item> items) {
        this.items = new ArrayList<Item>(items);
    }

    public int size() {
        return items.size();
    }

    public Item get(int position) {
        return items.get(position);
    }
}
