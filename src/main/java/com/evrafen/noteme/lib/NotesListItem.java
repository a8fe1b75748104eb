/*
 * Holds what the list knows about one note file and carries it between components as a Parcelable.
 * A Parcel has no field names, so writeToParcel and the private Parcel constructor must use
 * exactly the same order: three strings, two booleans as ints, then two dates as Serializable.
 * CREATOR is what the platform calls to rebuild an item from a Parcel, and to make arrays of them.
 */
package com.evrafen.noteme.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One note file: its name, first line, folder (null for the root) and flags.
 */
public class NotesListItem implements Parcelable {

	public String filename = null;
	public String title = null;
	public String folder = null;
	public boolean is_encoded = false;
	public boolean is_faildecode = false;
	public Date createdate = null;
	public Date modifydate = null;

	public NotesListItem() {
	}

	private NotesListItem(Parcel in) {
		filename = in.readString();
		title = in.readString();
		folder = in.readString();
		// Booleans travel as ints, 1 for true and 0 for false. Any nonzero value reads back as
		// true.
		is_encoded = in.readInt() != 0;
		is_faildecode = in.readInt() != 0;
		// A null date written with writeSerializable comes back as null, so an unset createdate
		// survives the round trip, as RulesTest checks.
		createdate = (Date) in.readSerializable();
		modifydate = (Date) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(filename);
		out.writeString(title);
		out.writeString(folder);
		out.writeInt(is_encoded ? 1 : 0);
		out.writeInt(is_faildecode ? 1 : 0);
		out.writeSerializable(createdate);
		out.writeSerializable(modifydate);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NotesListItem> CREATOR = new Parcelable.Creator<NotesListItem>() {
		public NotesListItem createFromParcel(Parcel in) {
			return new NotesListItem(in);
		}

		public NotesListItem[] newArray(int size) {
			return new NotesListItem[size];
		}
	};
}
