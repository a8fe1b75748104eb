package com.evrafen.noteme.lib;

/**
 * One folder of the storage; path is null for the notes without folder.
 */
public class FolderListItem {
	public String name = null;
	public String path = null;
	public int count = 0;
	public boolean is_active = false;
}
