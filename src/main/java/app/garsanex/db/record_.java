package app.garsanex.db;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * One diary entry. The constructor reads the records row and all of its records_add rows at once,
 * so the getters still work after the caller has closed the database. A missing record gives id 0,
 * date 0 and empty strings.
 */
public class record_
{
	private int RecordId = 0;
	private long Date = 0;
	private String Title = "";
	private String Note = "";
	private String Category = "";
	private String GUID = "";

	private String SmileSrcID = null;   //"drawable/smile_N"
	private String Location = null;
	private double Latitude = 0;
	private double Longitude = 0;
	private String Weather = null;      //"icon|temp|humidity|pressure|code"
	private ArrayList<String> Tags = new ArrayList<String>();

	private int PhotoCount = 0;         //число фото
	private int RecordAddId = 0;        //_id первого фото, 0 если фото нет
	private String RecordAddValue = null;

	public record_(dbinterface dba, int id, boolean preview)
	{
		//основная запись: _id, date, note_title, guid, note_text, category, upd_time
		Cursor cur = dba.Records_select(id, preview);
		if (cur == null) return;
		try
		{
			if (cur.getCount() == 0) return;
			cur.moveToFirst();
			RecordId = cur.getInt(0);
			Date = cur.isNull(1) ? 0 : cur.getLong(1);
			Title = notNull(cur.getString(2));
			GUID = notNull(cur.getString(3));
			Note = notNull(cur.getString(4));
			Category = notNull(cur.getString(5));
		}
		finally
		{
			cur.close();
		}

		//дополнительные поля, в порядке добавления
		Cursor add = dba.RecordsADD_Select_By_Record_ID(RecordId);
		if (add == null) return;
		try
		{
			int idCol = add.getColumnIndex(dbinterface.Records_ADD_COLUMN_ID);
			int typeCol = add.getColumnIndex(dbinterface.Records_ADD_COLUMN_TYPE);
			int valueCol = add.getColumnIndex(dbinterface.Records_ADD_COLUMN_VALUE);
			String latitude = null;
			String longitude = null;

			while (add.moveToNext())
			{
				String type = add.getString(typeCol);
				String value = add.getString(valueCol);
				if (type == null) continue;

				if (type.equals("photo"))
				{
					if (PhotoCount == 0)
					{
						RecordAddId = add.getInt(idCol);
						RecordAddValue = value;
					}
					PhotoCount++;
				}
				else if (type.equals("smile"))
				{
					if (SmileSrcID == null) SmileSrcID = value;
				}
				else if (type.equals("Location"))
				{
					if (Location == null) Location = value;
				}
				else if (type.equals("latitude"))
				{
					if (latitude == null) latitude = value;
				}
				else if (type.equals("longitude"))
				{
					if (longitude == null) longitude = value;
				}
				else if (type.equals("Weather"))
				{
					if (Weather == null) Weather = value;
				}
				else if (type.equals("Tag"))
				{
					if (value != null) Tags.add(value);
				}
			}

			Latitude = parseDouble(latitude);
			Longitude = parseDouble(longitude);
		}
		finally
		{
			add.close();
		}
	}

	private static String notNull(String s)
	{
		return s == null ? "" : s;
	}

	private static double parseDouble(String s)
	{
		if (s == null) return 0;
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public int getRecordId() { return RecordId; }

	public String getGUID() { return GUID; }

	public long getDate() { return Date; }

	public String getTitle() { return Title; }

	public String getNote() { return Note; }

	public String getCategory() { return Category; }

	public String getSmileSrcID() { return SmileSrcID; }

	public String getLocation() { return Location; }

	public double getLatitude() { return Latitude; }

	public double getLongitude() { return Longitude; }

	public String getWeather() { return Weather; }

	public ArrayList<String> getTags() { return Tags; }

	/** Number of photo rows of the entry. */
	public int getRecordAdCount() { return PhotoCount; }

	/** records_add._id of the first photo row, 0 when the entry has no photos. */
	public int getRecordAddId() { return RecordAddId; }

	/** Value (path or URI) of the first photo row, null when the entry has no photos. */
	public String getRecordAddValue() { return RecordAddValue; }
}
