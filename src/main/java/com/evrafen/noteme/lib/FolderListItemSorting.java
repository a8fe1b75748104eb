package com.evrafen.noteme.lib;

import java.util.Comparator;

/**
 * The entry without folder (null path) first, then the folders by name, ignoring case.
 */
public class FolderListItemSorting implements Comparator<FolderListItem> {
	@Override
	public int compare(FolderListItem a, FolderListItem b) {
		if (a.path == null) return (b.path == null) ? 0 : -1;
		if (b.path == null) return 1;
		return a.name.compareToIgnoreCase(b.name);
	}
}
