package com.evteria.walisms.ui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List helpers for lock patterns (lists of LockPatternView.Cell).
 */
public class PatternHelper {

	/** A fixed-size list backed by the given cells. */
	public static <E> List<E> asList(E[] cells) {
		return Arrays.asList(cells);
	}

	/** A new empty list that cells can be added to. */
	public static <E> ArrayList<E> createList() {
		return new ArrayList<E>();
	}
}
