/*
 * Loads one category row by id, copying its id, name and guid into fields before the cursor
 * closes; the empty constructor starts with id 0 and empty strings.
 */
package app.garsanex.db;

import android.database.Cursor;

/**
 * One category. toString() gives the name, so lists and adapters show it and callers store it.
 */
public class category
{
	private int CategoryId = 0;
	private String Name = "";
	private String Guid = "";

	public category()
	{
	}

	public category(dbinterface dba, int id)
	{
		Cursor cur = dba.Categories_select(id);
		// A null cursor or no matching row leaves the defaults: id 0, empty name and guid.
		if (cur == null) return;
		try
		{
			if (cur.moveToFirst())
			{
				CategoryId = cur.getInt(cur.getColumnIndex(dbinterface.Categories_COLUMN_ID));
				Name = notNull(cur.getString(cur.getColumnIndex(dbinterface.Categories_COLUMN_NAME)));
				Guid = notNull(cur.getString(cur.getColumnIndex(dbinterface.Categories_COLUMN_GUID)));
			}
		}
		finally
		{
			cur.close();
		}
	}

	private static String notNull(String s)
	{
		return s == null ? "" : s;
	}

	public void setName(String name) { Name = name; }

	public String getName() { return Name; }

	public String getGuid() { return Guid; }

	public int getCategoryId() { return CategoryId; }

	@Override
	public String toString()
	{
		// setName can store null, so this still returns an empty string then.
		return Name == null ? "" : Name;
	}
}
