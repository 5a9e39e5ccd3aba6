package app.garsanex.db;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Ids of the records that match the list filters, in the order the database gives them.
 */
public class record_collection
{
	private dbinterface dba;

	public record_collection(dbinterface dba)
	{
		this.dba = dba;
	}

	public ArrayList<Integer> GetRecordsArray(long dateStart, long dateEnd, String category, String searchText, String tags)
	{
		return readIds(dba.GetSelectedRecordIds(dateStart, dateEnd, category, searchText, tags));
	}

	public ArrayList<Integer> GetRecordsArray(String category, String searchText, String tags)
	{
		return readIds(dba.GetSelectedRecordIds(category, searchText, tags));
	}

	/** Number of all records, whatever the filters. */
	public int GetTotalRecordCount()
	{
		return dba.GetRecordsCount();
	}

	private static ArrayList<Integer> readIds(Cursor cur)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (cur == null) return ids;
		try
		{
			while (cur.moveToNext())
			{
				ids.add(cur.getInt(0));
			}
		}
		finally
		{
			cur.close();
		}
		return ids;
	}
}
