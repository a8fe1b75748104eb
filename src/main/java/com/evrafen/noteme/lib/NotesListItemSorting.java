package com.evrafen.noteme.lib;

import java.util.Comparator;

/**
 * The newest note (by modification date) first.
 */
public class NotesListItemSorting implements Comparator<NotesListItem> {
	@Override
	public int compare(NotesListItem a, NotesListItem b) {
		return b.modifydate.compareTo(a.modifydate);
	}
}
