/*
 * Keeps notes as files in the storage folder named by the settings, either in the folder itself or
 * in one level of subfolders. Files ending in .txt are plain, and files ending in .enctxt are
 * encrypted and decrypted through FileEncoder with the master password. Each public method clears
 * errMsg and resolves the folder through getStorageLocation. On failure it puts a localized
 * message in errMsg and returns false or null. A note's title is the first line of its trimmed
 * text, and its folder is its path relative to the storage folder.
 */
package com.evrafen.noteme.db;

import android.content.Context;

import com.evrafen.noteme.R;
import com.evrafen.noteme.lib.FileEncoder;
import com.evrafen.noteme.lib.FolderListItem;
import com.evrafen.noteme.lib.FolderListItemSorting;
import com.evrafen.noteme.lib.NotesListItem;
import com.evrafen.noteme.lib.NotesListItemSorting;
import com.evrafen.noteme.lib.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Reads, writes and lists note files in the storage folder.
 */
public class NotesDbAdapter {
	
	/**
	 * Extensions are compared after lower-casing the name, so ".TXT" also counts as a note.
	 */
	static final String file_txt = ".txt";
	static final String file_enctxt = ".enctxt";
	
	private Context context = null;
	public String errMsg = null;
	
    public NotesDbAdapter(Context context) {
    	this.context = context;
    }
    
    /**
     * Repeats until either the stored STORAGE value or ResetStoragePath gives a non-null path. It
     * then creates the folder and returns null when no directory exists there.
     */
    public File getStorageLocation() {
    	Settings s = new Settings(this.context);
    	String storage = null;
    	
    	// Try to get storage path
    	while (storage==null) {
    		storage = s.GetSingle("STORAGE", null);
    		
    		// If storage don't set then get default storage
    		if (storage==null) storage = s.ResetStoragePath();
    	}
    	
    	// Try to open storage
    	File dir = new File(storage);
	    // A failure of mkdirs is ignored, and the exists and isDirectory checks decide the result.
	    try { dir.mkdirs(); } catch (Exception e) {}
    	if (!dir.exists() || !dir.isDirectory()) {
    		dir = null;
    	}
		
		return dir;
    }
    
    // Is file a note
	private boolean isNoteFile(String path) {
		String filename = path.toLowerCase(Locale.getDefault());
	    return ( filename.endsWith(file_txt) || filename.endsWith(file_enctxt) );
	}
	
    // Is file note encrypted
	private boolean isNoteEncoded(String path) {
		String filename = path.toLowerCase(Locale.getDefault());
	    return ( filename.endsWith(file_enctxt) );
	}
	
	// Convert note bytes to text
	private String forUsing(byte[] buf) {
		// Bytes are decoded with the platform default charset. Trimming here and in forSaving
		// drops leading and trailing whitespace, such as blank lines, on every read and save.
		String strbuf = new String(buf, 0, buf.length);
		return strbuf.trim();
	}
	
	// Convert note text to bytes for saving
	private byte[] forSaving(String buf) {
		return buf.trim().getBytes();
	}
	
	// Read note with content, filename, folder and not cached local data
	private String readNote(String storage_location, File f, NotesListItem item, String master_pwd) {
		String strbuf = null;
		item.filename = f.getName();
		item.title = null;
		
		item.is_encoded = isNoteEncoded(item.filename);
		item.is_faildecode = false;
		
		// Example: with storage "/sd/fastnote" and file "/sd/fastnote/work/a.txt", sl is 13 and
		// the last slash is at 17, so the folder is substring(13,17) = "work". For
		// "/sd/fastnote/a.txt" the last slash is at 12, sl equals 12+1, and the folder is null.
		int fnd = f.getAbsolutePath().lastIndexOf("/");
		if (!storage_location.endsWith("/")) storage_location += "/";
		int sl = storage_location.length();
		if (sl == fnd+1) item.folder = null;
		else item.folder = f.getAbsolutePath().substring(sl, fnd);
		
		// Both dates come from the file's last-modified time.
		item.createdate = new Date(f.lastModified());
		item.modifydate = new Date(f.lastModified());
		
		
		try {
			// The buffer is sized to the file length and filled by a single read call.
			byte[] buf = new byte[(int) f.length()];
			FileInputStream fis = new FileInputStream(f);
			try { fis.read(buf, 0, buf.length); } finally { fis.close(); }
			
			// Decode file if necessary
			if (item.is_encoded) {
				FileEncoder fe = new FileEncoder();
				if (master_pwd != null) {
					buf = fe.decrypt_file(master_pwd, buf);
					// A failed decryption, or a missing password, sets is_faildecode and returns
					// null with the title still null.
					if (buf == null) {
						this.errMsg = this.context.getString(R.string.err_cannot_decode_file);
						item.is_faildecode = true;
						return null;
					}
				}
				else {
					this.errMsg = this.context.getString(R.string.err_cannot_decode_file);
					item.is_faildecode = true;
					return null;
				}
			}
			
			strbuf = forUsing(buf);
		}
		catch (Exception ex) {
			this.errMsg = this.context.getString(R.string.err_cannot_read_file);
			return null;
		}
		
		// The title runs up to the first CRLF, otherwise the first LF, otherwise the whole text.
		int ind = strbuf.indexOf("\r\n");
		if (ind==-1) ind = strbuf.indexOf("\n");
		if (ind==-1) ind = strbuf.length();
		item.title = strbuf.substring(0, ind);
		
		return strbuf;
	}
	
	// Update note to storage
	public boolean updateNote(NotesListItem note, String body, String master_pwd) {
		this.errMsg = null;
		File storage = this.getStorageLocation();
		if (storage==null) {
			this.errMsg = this.context.getString(R.string.err_cannot_find_storage);
			return false;
		}
		
		// Get folder
		File fd = new File(storage, (note.folder==null) ? "" : note.folder);
		try {
			fd.mkdirs();
		}
	    catch (Exception e) {
	    }
		
	    // Get output file
	    File file = null;
		if (note.filename==null) {
			// A new note gets a name from the current time to the second, plus the extension that
			// matches is_encoded.
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
			String fn = curFormater.format(new Date());
			
			if (note.is_encoded) fn += file_enctxt; else fn += file_txt;
			
			file = new File(fd, fn);
			// A name taken by a note saved in the same second gets "0 " in front
			while (file.exists()) {
				fn = "0 " + fn;
				file = new File(fd, fn);
			}
			try {
				// Creating the empty file claims the name. `note.filename` is set only after this
				// succeeds.
				FileOutputStream fos = new FileOutputStream(file);
				fos.close();
			}
			catch (Exception ex) {
				this.errMsg = this.context.getString(R.string.err_cannot_create_file);
				return false;
			}
			
			note.filename = fn;
		}
		else {
			file = new File(fd, note.filename);
		}

		try {
			byte[] buf;

			// Encode file if necessary, before the file is renamed or opened: opening it empties it
			if (note.is_encoded) {
				FileEncoder fe = new FileEncoder();
				if (master_pwd != null) {
					buf = fe.encrypt_file(master_pwd, this.forSaving(body));
					if (buf == null) {
						this.errMsg = this.context.getString(R.string.err_cannot_encode_file);
						return false;
					}
				}
				else {
					this.errMsg = this.context.getString(R.string.err_cannot_encode_file);
					return false;
				}
			}
			else {
				buf = this.forSaving(body);
			}
			
			String newfilename = null;

			// When the encryption flag no longer matches the extension, only the extension is
			// swapped (for example "a.enctxt" becomes "a.txt") and the file is renamed before the
			// new content is written.
			if (!note.is_encoded && this.isNoteEncoded(note.filename)) {
				newfilename = note.filename.substring(0, note.filename.lastIndexOf(".")) + file_txt;
			}
			else if (note.is_encoded && !this.isNoteEncoded(note.filename)) {
				newfilename = note.filename.substring(0, note.filename.lastIndexOf(".")) + file_enctxt;
			}
			
			if (newfilename != null) {
				note.filename = newfilename;
				file.renameTo(new File(fd, newfilename));
				file = new File(fd, newfilename);
			}
			
			// Opening the stream truncates the file, and the whole buffer is then written.
			FileOutputStream fos = new FileOutputStream(file);
			try { fos.write(buf); } finally { fos.close(); }
		}
		catch (Exception ex) {
			this.errMsg = this.context.getString(R.string.err_cannot_open_file);
			return false;
		}
		
		return true;
	}
	
	// delete note
	public boolean deleteNote(NotesListItem note) {
		this.errMsg = null;
		File storage = this.getStorageLocation();
		if (storage==null) {
			this.errMsg = this.context.getString(R.string.err_cannot_find_storage);
			return false;
		}
		
	    // A null note, or a new one never saved, deletes nothing and still returns true.
	    if (note != null && note.filename != null) {
			File fd = new File(storage, (note.folder==null) ? "" : note.folder);
			File file = new File(fd, note.filename);
			// A failed delete returns false with errMsg left null.
			try { if (!file.delete()) return false; }
			catch (Exception e) { return false; }
	    }
		
		return true;
	}
	
	// get all notes on specified folder
	public NotesListItem[] fetchAllNotes(String fd) {
		NotesListItem[] ret = null;
		
		this.errMsg = null;
		File storage = this.getStorageLocation();
		if (storage==null) {
			this.errMsg = this.context.getString(R.string.err_cannot_find_storage);
			return ret;
		}
		
		File folder = new File(storage, (fd==null) ? "" : fd);
		// A folder that does not exist gives an empty array, not an error.
		if (!folder.exists()) {
			ret = new NotesListItem[0];
			return ret;
		}
		
		if (folder.isDirectory()) {
			
			Settings s = new Settings(this.context);
			String master_pwd = s.GetSingle("MASTER_PASSWD", null);
			
			File[] files = folder.listFiles();
			if (files == null) files = new File[0];
			int notes_count = 0;
			// The first pass counts the note files so that the array is sized exactly, and the
			// second pass fills it in the same order.
			for (int i=0; i<files.length; i++) if ( isNoteFile(files[i].getName()) ) notes_count++;
			ret = new NotesListItem[notes_count];
			
			notes_count = 0;
			for (int i=0; i<files.length; i++) if ( isNoteFile(files[i].getName()) ) {
				ret[notes_count] = new NotesListItem();
				// The return value is ignored, so a note that cannot be read or decrypted is still
				// listed, with a null title.
				readNote(storage.getAbsolutePath(), files[i], ret[notes_count], master_pwd);
				notes_count++;
			}
			
			Arrays.sort(ret, new NotesListItemSorting());
		}
		else {
			// A path that is not a folder leaves `ret` null and names the path in errMsg.
			this.errMsg = fd + " " + this.context.getString(R.string.err_not_a_folder);
		}
		
		
		return ret;
	}
	
	// get note content
	public String fetchNote(NotesListItem note, String master_pwd) {
		String strbuf = null;
		
		this.errMsg = null;
		File storage = this.getStorageLocation();
		if (storage==null) {
			this.errMsg = this.context.getString(R.string.err_cannot_find_storage);
			return strbuf;
		}
		
		File dir = new File(storage, (note.folder==null) ? "" : note.folder);
		File file = new File(dir, note.filename);
		// readNote also refreshes the note's title, dates, folder and flags.
		strbuf = this.readNote(storage.getAbsolutePath(), file, note, master_pwd);
		
		return strbuf;
	}
	
	// fetch folders and notes count
	public FolderListItem[] fetchAllFolders() {
		FolderListItem[] ret = null;
		
		this.errMsg = null;
		File storage = this.getStorageLocation();
		if (storage==null) {
			this.errMsg = this.context.getString(R.string.err_cannot_find_storage);
			return ret;
		}
		
		File[] files = storage.listFiles();
		if (files == null) files = new File[0];
		// The count starts at 1 to leave room for the entry for notes lying directly in the
		// storage folder.
		int folder_count = 1;
		for (int i=0; i<files.length; i++) if (files[i].isDirectory()) folder_count++;
		ret = new FolderListItem[folder_count];
		
		folder_count = 1;
		ret[0] = new FolderListItem();
		ret[0].name = context.getResources().getString(R.string.list_without_folder);
		// A null path marks the storage folder itself, matching a null folder in the other
		// methods.
		ret[0].path = null;
		ret[0].count = this.getNotesCountInFolder(storage);
		
		for (int i=0; i<files.length; i++) if (files[i].isDirectory()) {
			ret[folder_count] = new FolderListItem();
			ret[folder_count].name = files[i].getName();
			ret[folder_count].path = files[i].getName();
			ret[folder_count].count = this.getNotesCountInFolder(files[i]);
			folder_count++;
		}
		
		// Sorting may move that first entry away from index 0.
		Arrays.sort(ret, new FolderListItemSorting());
		
		return ret;
	}

	
	// get notes count in folder
	public int getNotesCountInFolder(File f) {
		// Counts only note files directly inside `f`, not in deeper folders. It gives 0 for null
		// or for a folder that cannot be listed.
		int notes_count = 0;
		
		if (f==null) {
			return notes_count;
		}
		
		File[] files = f.listFiles();
		if (files == null) return notes_count;
		for (int i=0; i<files.length; i++) if (isNoteFile(files[i].getName())) {
			notes_count++;
		}
		
		return notes_count;
	}
}
