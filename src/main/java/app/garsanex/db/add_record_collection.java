package app.garsanex.db;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Reads the values of one type of records_add rows of a record. The query uses record_id only, so
 * it still finds the rows after the records row itself was deleted.
 */
public class add_record_collection
{
	private dbinterface dba;
	private int Count = 0;

	public add_record_collection(dbinterface dba)
	{
		this.dba = dba;
	}

	/** Values in insertion order; an empty list when there are none. */
	public ArrayList<String> GetAddRecordsValueArray(int recordId, String type)
	{
		ArrayList<String> values = new ArrayList<String>();
		Cursor cur = dba.RecordsADD_select(recordId, type);
		if (cur != null)
		{
			try
			{
				int valueCol = cur.getColumnIndex(dbinterface.Records_ADD_COLUMN_VALUE);
				while (cur.moveToNext())
				{
					values.add(cur.getString(valueCol));
				}
			}
			finally
			{
				cur.close();
			}
		}
		Count = values.size();
		return values;
	}

	/** Size of the list returned by the last GetAddRecordsValueArray call. */
	public int getCount()
	{
		return Count;
	}
}
