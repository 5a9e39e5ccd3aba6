package app.garsanex.db;

import android.database.Cursor;

/**
 * One tag, read by id or by name. A tag that does not exist has id 0, and an empty name and guid.
 */
public class tag
{
	private int TagId = 0;
	private String Name = "";
	private String Guid = "";

	public tag(dbinterface dba, int id)
	{
		load(dba.Tag_select(id));
	}

	public tag(dbinterface dba, String name)
	{
		load(dba.Tag_select(name));
	}

	private void load(Cursor cur)
	{
		if (cur == null) return;
		try
		{
			if (cur.moveToFirst())
			{
				TagId = cur.getInt(cur.getColumnIndex(dbinterface.Tags_COLUMN_ID));
				Name = notNull(cur.getString(cur.getColumnIndex(dbinterface.Tags_COLUMN_NAME)));
				Guid = notNull(cur.getString(cur.getColumnIndex(dbinterface.Tags_COLUMN_GUID)));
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

	public String getName() { return Name; }

	public String getGuid() { return Guid; }

	public int getTagId() { return TagId; }
}
