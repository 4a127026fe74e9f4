package org.mitarex.avesha.mobilebank;

import android.database.Cursor;

/**
 * One row of the groups table: a new group (id -1) or one read from a groups cursor.
 */
public class GroupItem {
	private int id = -1;
	private String caption;

	public GroupItem(Cursor cursor) {
		id = cursor.getInt(MbankDBAdapter.TABLE_GROUPS.ID_COLUMN);
		caption = cursor.getString(MbankDBAdapter.TABLE_GROUPS.CAPTION_COLUMN);
	}

	public GroupItem(String caption) {
		this.caption = caption;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
