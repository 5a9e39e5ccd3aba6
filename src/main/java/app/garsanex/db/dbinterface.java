/*
 * Keeps a diary in one SQLite database with five tables: records, extra rows linked to records
 * (tags, photos), categories, tags, and a log of deleted items. The constructor opens or creates
 * the file, creates each missing table, seeds two tags into a freshly created tags table, and adds
 * the update-time and guid columns to older tables that lack them. All other methods share the
 * single db handle the constructor opened. Methods that return a Cursor leave it open for the
 * caller to close, while the counting and time lookups close their own cursors and return plain
 * numbers. Most methods catch exceptions, print them and return a default (0, -1, false or null)
 * instead of throwing.
 */
package app.garsanex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.garsanex.R;

import java.util.Locale;
import java.util.UUID;

public class dbinterface
{
	/**
	 * Passed to openOrCreateDatabase, so the file sits in the app's private database directory
	 * under this name.
	 */
	private static final String DB_NAME = "private_diary_free.db";
	/**
	 * Written into the database with setVersion on every open; the schema fixes in the constructor
	 * do not look at it but check whether each column is present.
	 */
	private static final int DB_VERSION = 3; //Версия базы данных

	//столбцы таблицы записей
	public static final String TABLE_NAME_RECORDS        = "records"; //таблица записей

	/**
	 * Declared integer primary key, so SQLite uses it as the rowid and assigns the next value when
	 * an insert leaves it out.
	 */
	public static final String Records_COLUMN_ID 	     = "_id"; //идентификатор записи
	/**
	 * Long timestamp written by Records_insert, Records_update and Records_update_time; every date
	 * range filter, ordering and next/previous lookup in this class works on this column.
	 */
	public static final String Records_COLUMN_DATE       = "date"; //дата записи
	public static final String Records_COLUMN_HOURS      = "hours";
	public static final String Records_COLUMN_MINUTES    = "minutes";
	public static final String Records_COLUMN_SECONDS    = "seconds";
	public static final String Records_COLUMN_DAY        = "day";
	public static final String Records_COLUMN_MONTH      = "month";
	public static final String Records_COLUMN_YEAR       = "year";
	
	
	/**
	 * Searched together with the note text by the LIKE text filters.
	 */
	public static final String Records_COLUMN_NOTE_TILE  = "note_title"; //заголовок записи
	public static final String Records_COLUMN_NOTE       = "note_text";  //текст записи
	/**
	 * Records refer to a category by its name stored here, not by the categories table _id, so
	 * renaming a category does not change existing records.
	 */
	public static final String Records_COLUMN_CATEGORY   = "category";    //имя категории записи
	/**
	 * Integer with default 0; older databases get it through updateTableRecords_UPDATEUTCTIME,
	 * which leaves existing rows at 0.
	 */
	public static final String Records_COLUMN_UPDATEUTCTIME  = "upd_time";  //последнее время обновления записи
	/**
	 * Text with default ''; looked up by the *_GUID_select, CheckRecordExist and by-guid update
	 * methods.
	 */
	public static final String Records_COLUMN_GUID  = "guid";  //глобальный идентификатор записи
	
	/**
	 * Each row attaches a typed value to one record; the types this class queries are 'Tag' and
	 * 'photo'.
	 */
	public static final String TABLE_NAME_RECORDS_ADD      = "records_add"; //дополнительная таблица записей

	public static final String Records_ADD_COLUMN_ID 	   = "_id"; //идентификатор записи
	/**
	 * Holds the records row _id, not its guid; the tag and photo joins match on REC._id =
	 * record_id.
	 */
	public static final String Records_ADD_COLUMN_RECORDID = "record_id";  //связываем с записью
	public static final String Records_ADD_COLUMN_TYPE     = "type";  //тип дополнительного поля записи
	/**
	 * For 'Tag' rows this is compared against the tag names in the IN list built by the filtered
	 * queries.
	 */
	public static final String Records_ADD_COLUMN_VALUE    = "value";  //значение дополнительного поля записи

	//столбцы таблицы категорий
	public static final String TABLE_NAME_CATEGORIES          = "categories"; //таблица категорий

	public static final String Categories_COLUMN_ID           = "_id"; //идентификатор катеотрии
	/**
	 * Matched exactly by CategoriesCount_select, Category_delete_by_name and Category_update_Guid.
	 */
	public static final String Categories_COLUMN_NAME         = "category_name"; //наименование категории
	public static final String Categories_COLUMN_GUID         = "guid"; //глобальный идентификатор категории
	  
	//столбцы таблицы тегов
	public static final String TABLE_NAME_TAGS  = "tags"; //таблица тегов

	public static final String Tags_COLUMN_ID   = "_id";   //идентификатор тега 
	/**
	 * Matched exactly by Tag_select(String), Tag_delete_by_name and Tag_update_Guid.
	 */
	public static final String Tags_COLUMN_NAME = "tag_name";  //наименование тега
	public static final String Tags_COLUMN_GUID = "guid";  //глобальный идентификатор тега
	
	//столбцы таблицы удаленных элементов
	public static final String TABLE_NAME_DELETED_ITEMS    = "deleted"; //таблица удаленных элементов
	
	/**
	 * Stored as text; DeletedItems_delete ignores it and removes by value alone.
	 */
	public static final String DeletedItems_COLUMN_TYPE    = "type";   //тип удаленного элемента 
	/**
	 * Declared without a type, so SQLite stores whatever type the inserted value has.
	 */
	public static final String DeletedItems_COLUMN_VALUE   = "value";   //уникальное значение удаленного элемента
	
	//create table запросы
	public static final String CREATE_TABLE_RECORDS="CREATE TABLE "+TABLE_NAME_RECORDS+" ("
	  	  +Records_COLUMN_ID+" integer primary key,"
	  	  +Records_COLUMN_DATE+" integer,"
		  +Records_COLUMN_HOURS+" text,"
		  +Records_COLUMN_MINUTES+" text,"
		  +Records_COLUMN_SECONDS+" text,"
		  +Records_COLUMN_DAY+" integer,"
		  +Records_COLUMN_MONTH+" integer,"
		  +Records_COLUMN_YEAR+" integer,"
		  +Records_COLUMN_NOTE_TILE+" text,"
		  +Records_COLUMN_NOTE+" text,"
	  	+Records_COLUMN_CATEGORY+" text,"		  
		  +Records_COLUMN_UPDATEUTCTIME+" integer DEFAULT 0,"+Records_COLUMN_GUID+ " text DEFAULT '')";

	/**
	 * No foreign key links record_id to records, so deleting a record leaves its extra rows until
	 * RecordsADD_deleteByRecord is called with the same id.
	 */
	public static final String CREATE_TABLE_RECORDS_ADD="CREATE TABLE "+TABLE_NAME_RECORDS_ADD+" ("
	  	  +Records_ADD_COLUMN_ID+" integer primary key,"
	  	  +Records_ADD_COLUMN_RECORDID+" integer,"
	  	  +Records_ADD_COLUMN_TYPE+" text,"
	  	  +Records_ADD_COLUMN_VALUE+" text)";

	/**
	 * Nothing enforces unique names, so two rows can share a category name.
	 */
	public static final String CREATE_TABLE_CATEGORIES="CREATE TABLE "+TABLE_NAME_CATEGORIES+" ("
	  	  +Categories_COLUMN_ID+" integer primary key, "
	  	  +Categories_COLUMN_NAME+" text,"+Categories_COLUMN_GUID+" text DEFAULT '')";
	  	  	
	public static final String CREATE_TABLE_TAGS="CREATE TABLE "+TABLE_NAME_TAGS+" ("
	  	  +Tags_COLUMN_ID+" integer primary key, "
	  	  +Tags_COLUMN_NAME+" text,"+Tags_COLUMN_GUID+" text DEFAULT '')";
	
	/**
	 * Has no primary key, so inserting the same type and value twice keeps two rows.
	 */
	public static final String CREATE_TABLE_DELETED_ITEMS="CREATE TABLE "+TABLE_NAME_DELETED_ITEMS+" ("
		  +DeletedItems_COLUMN_TYPE+" text, "		  
	  	  +DeletedItems_COLUMN_VALUE
	  	  +")";
	
	//поля из конструктора класса
	private Context mContext  = null; //контекст     
	/**
	 * Opened once in the constructor and used by every method until close() is called.
	 */
	private SQLiteDatabase db = null; //объект работы с бд 
	
	/**
	 * Default shared preferences; the filtered record queries read the "SortingEntries" key from
	 * here to choose the sort direction.
	 */
	private SharedPreferences MenuSettings;
	SharedPreferences constPrefs;

	//конструктор класса
	public dbinterface(Context TContext)
	{
		// All setup runs in one try block, so a failure at any step skips the remaining steps
		// without the caller being told.
		try
		{
			mContext = TContext;
			// Создаем окружение работы с настройками 
			 MenuSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
			// получаем настрйоки по ключу 
			constPrefs = mContext.getSharedPreferences("PRIVATEDIARYCONST", Context.MODE_PRIVATE);
			 
			// CREATE_IF_NECESSARY makes the first run create an empty database file instead of
			// failing.
			db = mContext.openOrCreateDatabase(DB_NAME, SQLiteDatabase.CREATE_IF_NECESSARY,null); //открываем или создаем базу данных

			// The version is overwritten with 3 on every open, whatever it was before.
			db.setVersion(DB_VERSION); //устанавливаем версию бд
				  
			// Sets the locale SQLite uses for its LOCALIZED collation to the device default.
			db.setLocale(Locale.getDefault()); //задаем локаль
			db.setLockingEnabled(true); //разрешаем блокировку базы

			// Each table is checked and created on its own, so a database missing only some tables
			// gets just those created and keeps its existing data.
			if (!checkTable(TABLE_NAME_RECORDS)) db.execSQL(CREATE_TABLE_RECORDS); //если таблицы не существует то пересоздадим
			if (!checkTable(TABLE_NAME_RECORDS_ADD)) db.execSQL(CREATE_TABLE_RECORDS_ADD); //если таблицы не существует то пересоздадим
			if (!checkTable(TABLE_NAME_CATEGORIES)) db.execSQL(CREATE_TABLE_CATEGORIES); //если таблицы не существует то пересоздадим
			// The two starter tags are inserted only when the tags table itself is new; deleting
			// them later does not bring them back on the next open.
			if (!checkTable(TABLE_NAME_TAGS))
			{
				db.execSQL(CREATE_TABLE_TAGS); //если таблицы не существует то пересоздадим
				// Id 0 tells Tag_insert to let SQLite assign the _id, and each starter tag gets a
				// fresh random UUID as its guid.
				Tag_insert(0,mContext.getResources().getString(R.string.FristTags1),UUID.randomUUID().toString());
				Tag_insert(0,mContext.getResources().getString(R.string.FristTags2),UUID.randomUUID().toString());
			}
			if (!checkTable(TABLE_NAME_DELETED_ITEMS)) db.execSQL(CREATE_TABLE_DELETED_ITEMS); //если таблицы не существует то пересоздадим
  		
			// These checks run after the creates, so tables made just now already contain the
			// columns and no ALTER runs; only tables created from an older schema get altered.
			if (!Update_Time_Column_Exist()) updateTableRecords_UPDATEUTCTIME();
			
			if (!GUID_Column_Exist_InRecords()) updateTableRecords_GUID();
			if (!GUID_Column_Exist_InCategories()) updateTableCategories_GUID();
			if (!GUID_Column_Exist_InTags()) updateTableTags_GUID();
		}
		catch (Exception ex){}
	}


	/**
	 * Looks the name up in sqlite_master, so any schema object with that name counts as present;
	 * returns false when the query throws.
	 */
	private  boolean checkTable(String name)
	{
		Boolean tb = false;
		Cursor cur = null;
		try
		{
			String sql="SELECT name FROM sqlite_master WHERE name='"+name+"' ORDER BY name";
  		
			cur = db.rawQuery(sql, null);
	  		
			if ((cur.getCount()>0))  tb = true;

			cur.close();
		}
		catch(Exception ex)
		{
			cur.close();
			ex.printStackTrace();
		}
	
		return (tb);
	}
	
	
	/**
	 * count(*) gives exactly one row, so Res takes the number of categories whose name equals the
	 * bound name, 0 when none match.
	 */
	public int CategoriesCount_select(String name)
	{
		int Res = 0;
		Cursor cur = null;
		try
		{
			cur = db.rawQuery("SELECT count(*) FROM "+TABLE_NAME_CATEGORIES+" WHERE "+Categories_COLUMN_NAME+" = ?",new String []{name});   
			if ((cur.getCount()>0))
			{
				cur.moveToFirst();
				Res = cur.getInt(0);
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			cur.close();		  		
		}

		cur.close();
		return Res;
	}	
	
	/**
	 * Returns a cursor of _id values of categories whose guid equals the argument, empty when none
	 * match and null on failure; the caller must close it.
	 */
	public Cursor Categories_GUID_select(String GUID)
	{
  		Cursor cur = null;
  		try
  		{
  			// Получаем категорию по GUID  
    		String sql = "SELECT "+Categories_COLUMN_ID+" FROM "+TABLE_NAME_CATEGORIES+
    				" WHERE "+Categories_COLUMN_GUID+" = ?";
    		
    		cur = db.rawQuery(sql, new String[] {String.valueOf(GUID)}); 
       	
  		 }
  		 catch(Exception ex)
  		 {
  			 ex.printStackTrace();
  			 cur = null;
  		 }
		
	     return cur;
	}

 	 
	/**
	 * Removes every row but keeps the table, unlike Drop_Categories.
	 */
	public void Categories_delete()
	{ 
		try
		{
      db.delete(TABLE_NAME_CATEGORIES, null, null);
	  }
	  catch(Exception ex)
	  {
		  ex.printStackTrace();
	  }
	}

	/**
	 * The id is concatenated into the SQL as an integer; the caller gets an unpositioned cursor
	 * holding zero or one row and must close it.
	 */
	public Cursor Categories_select(int id) //выбор записи по id
	{
		Cursor cur = null;
		try
		{
			String sql = "SELECT * FROM "+TABLE_NAME_CATEGORIES+" WHERE "+Categories_COLUMN_ID+"= "+id;
	        
	        cur = db.rawQuery(sql, null);  
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			cur.close();
			cur = null;
		}
		return cur;
	}
	
	/**
	 * True sorts names descending, false ascending; every column is returned.
	 */
	public Cursor Categories_select(Boolean Reverse) //считываение таблици
	{
		Cursor cur = null;
		try
		{
			String sql = "";
			
			if (Reverse) sql = "SELECT * FROM "+TABLE_NAME_CATEGORIES+" ORDER BY "+Categories_COLUMN_NAME+" DESC";
			else  sql = "SELECT * FROM "+TABLE_NAME_CATEGORIES+" ORDER BY "+Categories_COLUMN_NAME;
				
			cur = db.rawQuery(sql, null);  		      	 
		}
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	cur.close();
	    	cur = null;
	    }
	    return cur;
	}
	
	/**
	 * Returns true whenever update does not throw, including when no category has that id; false
	 * only on an exception.
	 */
	public Boolean Category_GUID_UPDATE(int id, String GUID)
	{
	    //обновляем значение GUID в категории с заданным id
		Boolean ret = true;
		try
		{
		   ContentValues up = new  ContentValues();
		   up.put(Categories_COLUMN_GUID,GUID);
			    
		   db.update(TABLE_NAME_CATEGORIES, up, Categories_COLUMN_ID+"=?", new String[] {String.valueOf(id)});
				
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Deletes at most one row because _id is the primary key.
	 */
	public void Category_delete(int id)
	{
		try
		{
		    db.delete(TABLE_NAME_CATEGORIES, Categories_COLUMN_ID+"="+id, null);
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes every category whose guid equals the bound value.
	 */
	public void Category_delete_by_guid(String GUID)
	{
		try
		{
		    db.delete(TABLE_NAME_CATEGORIES, Categories_COLUMN_GUID+" = ?", new String[] {String.valueOf(GUID)});
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes every category with this exact name, which can be several rows since names are not
	 * unique.
	 */
	public void Category_delete_by_name(String name)
	{
		try
		{
		    db.delete(TABLE_NAME_CATEGORIES, Categories_COLUMN_NAME+ " = ?", new String[] {String.valueOf(name)});
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does not check for an existing name; callers wanting one row per name can test
	 * CategoriesCount_select first.
	 */
	public void Category_insert(String name, String GUID)
	{
		try
		{
    		ContentValues cv = new ContentValues();
    		cv.put(Categories_COLUMN_NAME, name);
    		cv.put(Categories_COLUMN_GUID, GUID);
    		db.insert(TABLE_NAME_CATEGORIES, null, cv);
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the guid on every category with this name.
	 */
	public void Category_update_Guid(String name, String GUID)
	{
	    //обновляем значение GUID в категории с заданным именем
		try
		{
		    ContentValues up = new  ContentValues();
		    up.put(Categories_COLUMN_GUID,GUID);
		    
		    db.update(TABLE_NAME_CATEGORIES, up, Categories_COLUMN_NAME+"=?", new String[] {String.valueOf(name)});
				
		 }
		 catch(Exception ex)
		 {
			ex.printStackTrace();		  
		 }
	
	}	
	
	/**
	 * count(*) returns one row; ret becomes true only when at least one record carries this guid,
	 * and stays false when the query throws.
	 */
	public Boolean CheckRecordExist(String guid)
	{
		//проверяем, есть ли запись с заданным GUID
		Boolean ret = false;
		Cursor cur = null;
		
		try
		{
	
		   String sql =  "SELECT count(*) FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_GUID+" = ?";  
		   			   
		   cur = db.rawQuery(sql, new String[] {String.valueOf(guid)});   	     
		   
		   if ((cur.getCount()>0))
		   {
			   cur.moveToFirst();
			   if (cur.getInt(0) > 0) ret = true;
		   }

		   cur.close();
						
		 }
		 catch(Exception ex)
		 {
		   cur.close();		 
		   ex.printStackTrace();
		   ret = false;
		 }

		 return ret;
	}
	
    /**
     * Empties the tags table with a raw DELETE, the same effect as Tags_delete.
     */
    public void Clear_Tags()
    {
    	try
    	{
    		db.execSQL("DELETE FROM " + TABLE_NAME_TAGS);
    	}
    	catch(Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}

    }
    
	/**
	 * Removes every deleted-item entry whose value matches, whatever its type.
	 */
	public void DeletedItems_delete(String Value)
	{ 
		try
		{
         db.delete(TABLE_NAME_DELETED_ITEMS, DeletedItems_COLUMN_VALUE+"=?", new String[] {String.valueOf(Value)});
	  }
	  catch(Exception ex)
	  {
		  ex.printStackTrace();
	  }
	}	
	
	/**
	 * Appends one entry; with no key on the table, repeated calls store repeated rows.
	 */
	public void DeletedItems_insert(String Type,String Value) 
	{
		try
		{
		   ContentValues cv = new ContentValues();
		   cv.put(DeletedItems_COLUMN_TYPE, Type);
		   cv.put(DeletedItems_COLUMN_VALUE, Value);
		   db.insert(TABLE_NAME_DELETED_ITEMS, null, cv);
		}
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Returns all entries unordered; the cursor stays null if the query throws, and the caller
	 * must close it.
	 */
	public Cursor DeletedItems_select() //считываение таблици
	{
		Cursor cur = null;
		try
		{
			  cur = db.rawQuery("SELECT * FROM "+TABLE_NAME_DELETED_ITEMS, null);			      	 
		}
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return cur;
	}	
	
	/**
	 * After the drop, the next dbinterface constructed recreates the table empty because
	 * checkTable no longer finds it.
	 */
	public void Drop_Categories()
    {
    	try
    	{
    		db.execSQL("DROP TABLE " + TABLE_NAME_CATEGORIES);
    	}
    	catch(Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}
    }
    
    /**
     * Dropped tables are recreated empty by the next constructor run through its checkTable
     * checks.
     */
    public void Drop_DeletedItems()
    {
    	try
    	{
    		db.execSQL("DROP TABLE " + TABLE_NAME_DELETED_ITEMS);
    	}
    	catch(Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}
    }
    
    /**
     * Dropped records are not recoverable; the next constructor creates an empty records table
     * with the current columns.
     */
    public void Drop_Records()
    {
    	try
    	{
    		db.execSQL("DROP TABLE " + TABLE_NAME_RECORDS);
    	}
    	catch(Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}
    }
    
    /**
     * Recreated empty by the next constructor, like the other dropped tables.
     */
    public void Drop_RecordsADD()
    {
    	try
    	{
    		db.execSQL("DROP TABLE " + TABLE_NAME_RECORDS_ADD);
    	}
    	catch(Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}
    }
    
    /**
     * If this table is dropped, the next constructor recreates it and inserts the two starter tags
     * again.
     */
    public void Drop_Tags()
    {
    	try
    	{
    		db.execSQL("DROP TABLE " + TABLE_NAME_TAGS);
    	}
    	catch(Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}
    }
    	
    /**
     * Detects the column by matching "guid" anywhere in the stored CREATE statement text, so the
     * text of any part of the statement can satisfy it; there is no try block, so a query failure
     * propagates to the caller.
     */
    public Boolean GUID_Column_Exist_InCategories() //есть ли столбец GUID в таблице категорий
    {
  	  Boolean tb = false; 
  	  
  	  Cursor cur  = db.rawQuery("select * from sqlite_master where name = '"+TABLE_NAME_CATEGORIES+"' and sql like '%"+
  	  Categories_COLUMN_GUID+"%' ", null);
  	  
  	  if (cur!=null && cur.moveToFirst()) tb = true;

   	  cur.close();
 	  
 	  return (tb);  	
    }

    /**
     * Same text match as the categories check, applied to the records table's CREATE statement.
     */
    public Boolean GUID_Column_Exist_InRecords() //есть ли столбец GUID в таблице записей
    {
  	  Boolean tb = false; 
  	  
  	  Cursor cur  = db.rawQuery("select * from sqlite_master where name = '"+TABLE_NAME_RECORDS+"' and sql like '%"+
  	  Records_COLUMN_GUID+"%' ", null);
  	  
  	  if (cur!=null && cur.moveToFirst()) tb = true;

   	  cur.close();
 	  
 	  return (tb);  	
    }

    /**
     * Same text match on the tags table's CREATE statement; a fresh table made from
     * CREATE_TABLE_TAGS passes because it names the guid column.
     */
    public Boolean GUID_Column_Exist_InTags() //есть ли столбец GUID в таблице тегов
    {
    	  Boolean tb = false; 
    	  
    	  Cursor cur  = db.rawQuery("select * from sqlite_master where name = '"+TABLE_NAME_TAGS+"' and sql like '%"+
    	  Tags_COLUMN_GUID+"%' ", null);
    	  
    	  if (cur!=null && cur.moveToFirst()) tb = true;

     	  cur.close();
   	  
   	  return (tb);  	
    }

    /**
     * Returns one row per 'photo' entry of the record whose guid matches, holding only the value
     * column; the caller gets the number of photos from getCount and must close the cursor.
     */
    public Cursor GetMediaCount(String GUID)
  	{
	  Cursor cur = null;
	  try
	  {
		String sql = "SELECT ADD_REC.value FROM "+TABLE_NAME_RECORDS_ADD+" ADD_REC INNER JOIN "+TABLE_NAME_RECORDS+
				" REC ON (REC._id = ADD_REC.record_id AND REC.guid = ? AND ADD_REC.type = 'photo')";
		  
		cur = db.rawQuery(sql, new String[] {String.valueOf(GUID)});   	     
	  }
	  catch(Exception ex)
	  {
		ex.printStackTrace();
		cur = null;
	  }

	  return cur;
  	}
    
    /**
     * Total number of records; 0 when the table is empty or the query throws.
     */
    public int GetRecordsCount()
    {
    	int Res = 0;
    	Cursor cur = null;
    	try
    	{
	      String sql = "SELECT count(*) FROM "+TABLE_NAME_RECORDS;
	        
	      cur = db.rawQuery(sql, null);   
	     
	      if ((cur.getCount()>0))
	      {
	        	cur.moveToFirst();
	        	Res = cur.getInt(0);
	      }
	        
	      cur.close();
    	}
        catch(Exception ex)
        {
        	cur.close();
        	ex.printStackTrace();
        }
        
	    return Res;
    }    
    
    /**
     * Both bounds are inclusive: with dts=100 and dte=200, records dated 100, 150 and 200 are
     * counted and one dated 201 is not.
     */
    public int GetRecordsCount(long dts, long dte)
	{
		int Res = 0;
	    Cursor cur = null;
	  	try
	  	{
	  		String sql = "SELECT count(*) FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_DATE+" >= "+dts+
	      			" AND "+Records_COLUMN_DATE+" <= "+dte;
	  	    
	  	    cur = db.rawQuery(sql, null);   
	 	    
	  	    if ((cur.getCount()>0))
	  	    {
	  	       	cur.moveToFirst();
	  	       	Res = cur.getInt(0);
	  	    }
	   	      
	   	    cur.close();
	   	}
	    catch(Exception ex)
	    {
	    	cur.close();
	    	ex.printStackTrace();
	    }
		return Res;
	}   
	    
    /**
     * Returns _id values of records in the inclusive date range, narrowed by category, text and
     * tags; an empty string turns a filter off, and each filter must be non-null because length()
     * is called on it. With tags, the category and text conditions go inside the ON clause of the
     * join, whose parenthesis is closed only after them.
     */
    public Cursor GetSelectedRecordIds(long dts, long dte, String filterCateory,String filterText, String filterTags)
    {
    	Cursor cur = null;
		try
		{
		   String sql = ""; 
				
		  // Without tags a plain WHERE on the records table is enough; with tags an inner join
		  // keeps only records that have at least one matching 'Tag' row.
		  if (filterTags.length() == 0)
			   sql =  "SELECT _id " + "FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_DATE+" >= "+dts+" AND "+
		    		Records_COLUMN_DATE+" <= "+dte;

		   else sql = "SELECT REC._id FROM "+TABLE_NAME_RECORDS+" REC INNER JOIN "+TABLE_NAME_RECORDS_ADD+
		    		" ADDREC ON (REC._id = ADDREC.record_id AND ADDREC.type = 'Tag'"+
		    		" AND ADDREC.value IN ("+DatabaseUtils.sqlEscapeString(filterTags).replace(", ", "', '") + ")"+
		    		" AND REC."+Records_COLUMN_DATE+" >= "+dts+" AND REC."+Records_COLUMN_DATE+" <= "+dte;
		     
		   if (filterCateory.length() > 0)
		   {
		    		
			   // The unjoined query can use the bare column name; the joined query needs the REC
			   // prefix.
			   if (filterTags.length() == 0) sql = sql + " AND "+Records_COLUMN_CATEGORY+" = "+DatabaseUtils.sqlEscapeString(filterCateory);
			   else sql = sql + " AND REC."+Records_COLUMN_CATEGORY+" = "+DatabaseUtils.sqlEscapeString(filterCateory);
		   }
		    	
			   if (filterText.length() > 0)
			   {		    		
				   if (filterTags.length() == 0)
				   {
					   // Doubling quotes keeps the text inside the LIKE literal: it's becomes
					   // it''s, matching the note or title containing it's anywhere.
					   filterText = filterText.replace("'", "''");
		    			
					   sql = sql + " AND ("+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
					   sql = sql + " OR "+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
		    		}
				   else
				   {
					   filterText = filterText.replace("'", "''");
			    				
					   sql = sql + " AND ( REC."+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
					   sql = sql + " OR  REC."+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
			    	}
			   }
				    	
			   // Closes the ON parenthesis opened in the join, after the category and text
			   // conditions were added inside it.
			   if (filterTags.length() > 0) sql = sql + ")";
				    	
			   // GROUP BY REC._id returns a record once even when several of its tags are in the
			   // list.
			   if (filterTags.length() == 0) sql = sql + " ORDER BY "+Records_COLUMN_DATE;
			   else  sql = sql + " GROUP BY REC."+Records_COLUMN_ID+" ORDER BY  REC."+Records_COLUMN_DATE;
		    	  
			   // The date order is descending when "SortingEntries" is missing or equals "0"; any
			   // other stored value leaves it ascending.
			   if (MenuSettings.contains("SortingEntries")) 
			   {
				    String forSorting = MenuSettings.getString("SortingEntries", "");
				     
				    if (forSorting.equals("0"))  sql = sql + " DESC";
			   }
			   else sql = sql + " DESC";
		    	
			   cur = db.rawQuery(sql, null);   	     
		   }
		   catch(Exception ex)
		   {
			 ex.printStackTrace();
			 cur.close();
			 cur = null;
		   }

        return cur;
    }
		
	/**
	 * Same filtering as the date-range version but over all dates; the no-tags branch has to
	 * choose between WHERE and AND itself because no date condition starts the clause.
	 */
	public Cursor GetSelectedRecordIds(String filterCateory,String filterText,String filterTags)
	{
		Cursor cur = null;
		try
		{
		   String sql = ""; 
		 		 
		   if (filterTags.length() == 0)
		   {
		    	  sql =  "SELECT _id " + "FROM "+TABLE_NAME_RECORDS;
		    		  
		    	  if (filterCateory.length() > 0)
		    	  {
		    		  // filterCateory is replaced by its quoted form, which is never empty, so the
		    		  // length checks below still see the category filter as set.
		    		  filterCateory = DatabaseUtils.sqlEscapeString(filterCateory);
		    		   sql =  sql + " WHERE "+Records_COLUMN_CATEGORY+" = "+filterCateory;
		    	  }
		    	   
		    	  if (filterText.length() > 0)
		    	  {
		    		  filterText = filterText.replace("'", "''");
		    		  
		    		  // Text alone starts the WHERE clause; after a category condition it is
		    		  // joined with AND.
		    		  if (filterCateory.length() == 0) sql = sql + " WHERE";
		    		  if (filterCateory.length() > 0)  sql = sql + " AND";
		    		  
		    		  sql = sql + " ("+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
		    		  sql = sql + " OR "+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
		    	  }
		    	  
		    	  sql = sql + " ORDER BY "+Records_COLUMN_DATE;
		    	}
		    	else
		    	{
		    		// The join's ON clause stays open so the category and text conditions can be
		    		// added inside it before the closing parenthesis.
		    		sql = "SELECT REC._id FROM "+TABLE_NAME_RECORDS+" REC INNER JOIN "+TABLE_NAME_RECORDS_ADD+
		    		" ADDREC ON (REC._id = ADDREC.record_id AND ADDREC.type = 'Tag'"+
		    		" AND ADDREC.value IN ("+DatabaseUtils.sqlEscapeString(filterTags).replace(", ", "', '")+")";
		    	  
		    		if (filterCateory.length() > 0)
		    		{
		    			sql = sql + " AND REC."+Records_COLUMN_CATEGORY+" = "+DatabaseUtils.sqlEscapeString(filterCateory);
		    		}
		    	    	 	   
		    		if (filterText.length() > 0)
		    		{
		    			filterText = filterText.replace("'", "''");
		    			
		    			sql = sql + " AND ( REC."+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
		    			sql = sql + " OR  REC."+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
		    		}
		    	    
		    		sql = sql + ")";
		    		sql = sql + " GROUP BY REC."+Records_COLUMN_ID+" ORDER BY  REC."+Records_COLUMN_DATE;
		    	}
		    	
		    	if (MenuSettings.contains("SortingEntries")) 
		    	{
		    		String forSorting = MenuSettings.getString("SortingEntries", "");
		    		
		    		if (forSorting.equals("0")) sql = sql + " DESC";
		    	}
		    	else sql = sql + " DESC";
		    	
		    	cur = db.rawQuery(sql, null);   
		      	     
		    } 
			 catch(Exception ex)
		  	 {
		  		ex.printStackTrace();
		  		cur.close();
		  		cur = null;
		  	 }
		    return cur;
	}
	
     /**
      * Returns the largest date in the table, or 0 when there are no records or the query throws.
      */
     public long GetTimeOfLastRecord()
    { 
    	long lastTime = 0;
    	Cursor cur = null;
    	try
      	{
        		String sql = "SELECT "+Records_COLUMN_DATE+" FROM "+TABLE_NAME_RECORDS+" ORDER BY "+Records_COLUMN_DATE+" DESC LIMIT 1";
        		
        		cur = db.rawQuery(sql, null);   	      
        		
        		if ((cur.getCount()>0))
        		{
        			cur.moveToFirst();
        			lastTime = cur.getLong(0);
        		}
        		
        		cur.close();
      	 }
      	 catch(Exception ex)
         {
      		cur.close();
      		ex.printStackTrace();
         }
    	
    	return lastTime;
    }
     
     /**
      * Strictly earlier than timepoint: with dates 10, 20 and 30 and a timepoint of 20 the result
      * is 10; 0 when no record is earlier.
      */
     public long GetTimeOfNextLeft(long timepoint)
     { 
	    	long nextLeftTime = 0;
	    	Cursor cur = null;
	    	try
	      	{
	    		String sql = "SELECT "+Records_COLUMN_DATE+" FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_DATE+
					" < "+timepoint+" ORDER BY "+Records_COLUMN_DATE+" DESC LIMIT 1";
					
				cur = db.rawQuery(sql, null);      	      
	        		
				if ((cur.getCount()>0))
				{
					cur.moveToFirst();
					nextLeftTime = cur.getLong(0);
				}
	        		
	    		cur.close();
	      	 }
	      	 catch(Exception ex)
	         {
	      		cur.close();
	      		ex.printStackTrace();
	         }
	    	
	    	return nextLeftTime;
     }
     
     /**
      * Strictly later than timepoint: with dates 10, 20 and 30 and a timepoint of 20 the result is
      * 30; 0 when no record is later.
      */
     public long GetTimeOfNextRight(long timepoint)
     { 
	    	long nextRightTime = 0;
	    	Cursor cur = null;
	    	try
	      	{
	    		String sql = "SELECT "+Records_COLUMN_DATE+" FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_DATE+
					" > "+timepoint+" ORDER BY "+Records_COLUMN_DATE+" LIMIT 1";
					
				cur = db.rawQuery(sql, null);      	      
		        		
				if ((cur.getCount()>0))
				{
					cur.moveToFirst();
					nextRightTime = cur.getLong(0);
				}
		        		
				cur.close();
	      	 }
	      	 catch(Exception ex)
	         {
	      		cur.close();
	      		ex.printStackTrace();
	         }
	    	
	    	return nextRightTime;
     }
     
     /**
      * Counts 'photo' rows across all records in the extra table; 0 when none exist.
      */
     public int ImagesCount_select()
     {
    	    int Res = 0;
  		 	Cursor cur = null;
  		 	try
  		 	{
	  		    String sql = "SELECT count(*) FROM "+TABLE_NAME_RECORDS_ADD+" WHERE type= 'photo'";
	  		        
	  		    cur = db.rawQuery(sql, null);   
	  		     
	  		    if ((cur.getCount()>0))
	  		    {
	  		    	cur.moveToFirst();
	  		    	Res = cur.getInt(0);
	  		    }
	  		  }
	  		  catch(Exception ex)
	  		  {
	  			  ex.printStackTrace();  				  		
	  			  cur.close();
	  		  }
	  		        
	  		  cur.close();
	  		    
	  		  return Res;    	 
     }
     
     /**
      * Lists the distinct category names actually used by records, taken from the records table
      * rather than the categories table, in ascending order.
      */
     public Cursor Record_Category_select()
  	 {
  		 Cursor cur = null;
  		 try
  		 {
  			 String sql = "SELECT DISTINCT("+Records_COLUMN_CATEGORY+") FROM "+TABLE_NAME_RECORDS+
  					" ORDER BY "+Records_COLUMN_CATEGORY;
       	
  			 cur = db.rawQuery(sql, null);   	     
       	
  		 }
  		 catch(Exception ex)
  		 {
  			 ex.printStackTrace();
  			 cur.close();
  			 cur = null;
  		 }
  		
  		 return cur;
  	 }
     
     /**
      * Selects by the extra row's own _id, so at most one row comes back.
      */
     public Cursor RecordsADD_Select_By_ID(int id)
     {
  	 	 Cursor cur = null;
  	  
  		 try
  		 {
  			 String sql = "SELECT * FROM "+TABLE_NAME_RECORDS_ADD+" WHERE "+Records_ADD_COLUMN_ID+"= "+id;
  			 
  			 cur = db.rawQuery(sql, null);   	      	  		   
  		 }
  		 catch(Exception ex)
  		 {
  			 ex.printStackTrace();
  			 cur.close();
  			 cur = null;
  		 }
  		 
  		 return cur;
     }
    
     /**
      * Returns every extra row of one record, of any type.
      */
     public Cursor RecordsADD_Select_By_Record_ID(int record_id)
     {
   	 	 Cursor cur = null;
   	  
   		 try
   		 {
   			 String sql = "SELECT * FROM "+TABLE_NAME_RECORDS_ADD+" WHERE "+Records_ADD_COLUMN_RECORDID+" = "+record_id;
   			   			
   			 cur = db.rawQuery(sql, null);   	      	  		   
   		 }
   		 catch(Exception ex)
   		 {
   			 ex.printStackTrace();
   			 cur.close();
   			 cur = null;
   		 }
   		 
   		 return cur;
      }

     /**
      * Removes one extra row by its own _id.
      */
     public void RecordsADD_delete(int id)
     {
  		 try
  		 {
  			db.delete(TABLE_NAME_RECORDS_ADD, Records_ADD_COLUMN_ID+"="+id, null);		    	  		    
  		 }
  		 catch(Exception ex)
  		 {
  			 ex.printStackTrace();
  		 }
     }
    
     /**
      * The argument is the records _id; all of that record's extra rows of every type are removed.
      */
     public void RecordsADD_deleteByRecord(int id)
     {
  		 try
  		 {
  			db.delete(TABLE_NAME_RECORDS_ADD, Records_ADD_COLUMN_RECORDID+"="+id, null);		    	  		    
  		 }
  		 catch(Exception ex)
  		 {
  			 ex.printStackTrace();
  		 }
     }

	/**
	 * Value is bound as a parameter while Type is placed inside quotes in the SQL; only rows
	 * matching both are removed.
	 */
	public void RecordsADD_delete_By_Value(String Type,String Value)
	{
	  try
	  {
  		db.delete(TABLE_NAME_RECORDS_ADD, Records_ADD_COLUMN_VALUE+"= ? AND "+
					Records_ADD_COLUMN_TYPE+"='"+Type+"'", new String[] { Value });		    	  		    
  	  }
  	  catch(Exception ex)
  	  {
  		 ex.printStackTrace();
  	  }
	}
    
     /**
      * When _id is 0 the column is left out and SQLite assigns it; SQLiteDatabase.insert reports a
      * failed insert by returning -1 rather than throwing.
      */
     public void RecordsADD_insert(long _id, int record_id, String type, String value)
     {
    	
		  try
		  {
			   ContentValues cv = new ContentValues();
			   
			   // ненулевой _id сохраняется как идентификатор строки
			   if (_id != 0) cv.put(Records_ADD_COLUMN_ID, _id);
			   
			   cv.put(Records_ADD_COLUMN_RECORDID, record_id);
			   cv.put(Records_ADD_COLUMN_TYPE, type);
			   cv.put(Records_ADD_COLUMN_VALUE, value);
			   db.insert(TABLE_NAME_RECORDS_ADD, null, cv);
		  }
		  catch(Exception ex)
		  {
			  ex.printStackTrace();
		  }
      }
    
      /**
       * Narrows one record's extra rows to a single type such as 'Tag' or 'photo'.
       */
      public Cursor RecordsADD_select(int record_id, String type)
      {
   	 	 Cursor cur = null;
   	  
   		 try
   		 {
   			 String sql = "SELECT * FROM "+TABLE_NAME_RECORDS_ADD+" WHERE "+Records_ADD_COLUMN_RECORDID+
   					"= "+record_id+" AND "+Records_ADD_COLUMN_TYPE+"= '"+type+"'";
   			   			
   			 cur = db.rawQuery(sql, null);   	      	  		   
   		 }
   		 catch(Exception ex)
   		 {
   			 ex.printStackTrace();
   			 cur.close();
   			 cur = null;
   		 }
   		 
   		 return cur;
      }
 
      /**
       * Orders all extra rows by _id, descending when Reverse is true.
       */
      public Cursor RecordsADD_select(Boolean Reverse)
      {
   		Cursor cur = null;
   		try
   		{
   			String sql = "";
   			
   			if (Reverse)
   			{
   				sql = "SELECT * FROM "+TABLE_NAME_RECORDS_ADD+" ORDER BY "+Records_ADD_COLUMN_ID+" DESC";
   			}
   			else
   			{
   		 	    sql = "SELECT * FROM "+TABLE_NAME_RECORDS_ADD+" ORDER BY "+Records_ADD_COLUMN_ID;
   			}
   			
   			cur = db.rawQuery(sql, null);   	      	  		   
   		 }
   		 catch(Exception ex)
   		 {
   			 ex.printStackTrace();
   			 cur.close();
   			 cur = null;
   		 }
   		 
   		 return cur;
       }

      /**
       * Returns extra rows of the given type across all records.
       */
      public Cursor RecordsADD_select(String type)
      {
   	 	 Cursor cur = null;
   	  
   		 try
   		 {
   			 String sql = "SELECT * FROM "+TABLE_NAME_RECORDS_ADD+" WHERE "+Records_ADD_COLUMN_TYPE+"= '"+type+"'";
   			   			
   			 cur = db.rawQuery(sql, null);   	      	  		   
   		 }
   		 catch(Exception ex)
   		 {
   			 ex.printStackTrace();
   			 cur.close();
   			 cur = null;
   		 }
   		 
   		 return cur;
      }

      /**
       * Overwrites record_id, type and value of the row with this _id; no row changes if the id
       * does not exist.
       */
      public void RecordsADD_update(int id,int record_id, String type, String value)
      {
   		 try
   		 {
   		    ContentValues up = new  ContentValues();
   		    up.put(Records_ADD_COLUMN_RECORDID,record_id);
   		    up.put(Records_ADD_COLUMN_TYPE, type);
   		    up.put(Records_ADD_COLUMN_VALUE, value);
		    
   		    db.update(TABLE_NAME_RECORDS_ADD, up, Records_ADD_COLUMN_ID+"=?", new String[] {String.valueOf(id)});
				
   		 }
   		 catch(Exception ex)
   		 {
   			 ex.printStackTrace();
   		 }

      }
      
      /**
       * Returns _id, update time and guid of every record ordered by date, descending when Reverse
       * is true; null if the query throws.
       */
      public Cursor RecordsIDs_select(Boolean Reverse)
      {
  		Cursor cur = null;
  		try
  		{
  			String sql = "";
  			
  			if (Reverse)
  			{
  				sql = "SELECT "+Records_COLUMN_ID+", "+Records_COLUMN_UPDATEUTCTIME+", "+Records_COLUMN_GUID+" FROM "+TABLE_NAME_RECORDS+" ORDER BY "+
  						Records_COLUMN_DATE+" DESC";
  			}
  			else
  			{
  		 	    sql = "SELECT "+Records_COLUMN_ID+", "+Records_COLUMN_UPDATEUTCTIME+", "+Records_COLUMN_GUID+" FROM "+TABLE_NAME_RECORDS+" ORDER BY "+
  		 	    		Records_COLUMN_DATE;
  			}
  			
  			cur = db.rawQuery(sql, null);   	      	  		   
  		 }
  		 catch(Exception ex)
  		 {
  			 ex.printStackTrace();
  			 cur = null;
  		 }
  		 
  		 return cur;
      }
      
      /**
       * Returns true whenever update does not throw, even if no record has this id.
       */
      public Boolean Records_GUID_UPDATE(int id, String GUID)
      {
  	    //обновляем значение GUID в записи с заданным id
    	  Boolean ret = true;
    	  try
    	  {
		      ContentValues up = new  ContentValues();
		      up.put(Records_COLUMN_GUID,GUID);
		    
		      db.update(TABLE_NAME_RECORDS, up, Records_COLUMN_ID+"=?", new String[] {String.valueOf(id)});
				
		  }
		  catch(Exception ex)
		  {	  
   			ex.printStackTrace();
   			ret = false;
   		  }

   		  return ret;
      }
      
      /**
       * Returns the _id of each record with this guid; empty cursor when none match, null on
       * failure.
       */
      public Cursor Records_GUID_select(String GUID)
      {
   		 Cursor cur = null;
   		 try
   		 {
   			 String sql = "SELECT "+Records_COLUMN_ID+" FROM "+TABLE_NAME_RECORDS+
   					" WHERE "+Records_COLUMN_GUID+" = ?";
   			  
   			 cur = db.rawQuery(sql, new String[] {String.valueOf(GUID)});   	     
   	    	
   	  	 }
   	  	 catch(Exception ex)
   	  	 {
   	  		 ex.printStackTrace();
   	  		 cur = null;
   	  	 }

   		 return cur;
      }
     
      /**
       * Deletes only the records row; its extra rows remain until RecordsADD_deleteByRecord is
       * called.
       */
      public void Records_delete(int id)
      {
   		 try
   		 {
   			db.delete(TABLE_NAME_RECORDS, Records_COLUMN_ID+"="+id, null);
    	  }
   		  catch(Exception ex)
   		  {
   			 ex.printStackTrace();
   		  }
      }

      /**
       * Returns the new rowid from insert, or -1 if insert fails or an exception is thrown; an _id
       * of 0 lets SQLite pick the id, while a non-zero _id is used as is.
       */
      public long Records_insert(long _id,long dt, String caption, String Note, String Category, long utcupdatetime, String GUID)
      {
 		
		  try
		  {
			   ContentValues cv = new ContentValues();
			   
			   if (_id != 0) cv.put(Records_COLUMN_ID, _id);
			    		   			   			   			    			   
			   cv.put(Records_COLUMN_DATE, dt);

			   cv.put(Records_COLUMN_NOTE_TILE, caption);
			   cv.put(Records_COLUMN_NOTE, Note);
			   cv.put(Records_COLUMN_CATEGORY, Category);
			   cv.put(Records_COLUMN_UPDATEUTCTIME, utcupdatetime);
			   cv.put(Records_COLUMN_GUID, GUID);
			   
			   return db.insert(TABLE_NAME_RECORDS, null, cv);
		  }
	      catch(Exception ex)
		  {
			  ex.printStackTrace();
		  }
    	  
    	  return -1;
      }

      /**
       * Returns one row of _id, date, title, guid, note, category and update time, already moved
       * to the first row; if no record has this id the cursor is empty and moveToFirst leaves it
       * unpositioned.
       */
      public Cursor Records_select(int id, Boolean Preview) //считывание записи по id
      {
		  Cursor cur = null;
		  try
		  {
			  String sql = "SELECT "+Records_COLUMN_ID+", "+Records_COLUMN_DATE+", "+
				Records_COLUMN_NOTE_TILE+", "+Records_COLUMN_GUID+", ";
			  
			  if (Preview)
			  {
				  // In preview mode substr starts at position 0, which SQLite treats as before the
				  // first character, so the note is cut to its first 163 characters under the same
				  // column name.
				  sql = sql + "substr("+Records_COLUMN_NOTE+", 0, 164) AS "+Records_COLUMN_NOTE+", ";
			  }
			  else sql = sql + Records_COLUMN_NOTE+", ";
			  
			  sql = sql + Records_COLUMN_CATEGORY+", "+Records_COLUMN_UPDATEUTCTIME+
					     " FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_ID+"= "+id;
	        
			  cur = db.rawQuery(sql, null);   
	       	
			  cur.moveToFirst();
	       	
	     	
		  }
		  catch(Exception ex)
		  {
			  ex.printStackTrace();
			  cur.close();
			  cur = null;

		  }

		  
		  
		return cur;
      }
      
      /**
       * Builds the same SQL as the five-argument GetSelectedRecordIds, escaping and splitting the
       * tag list in separate steps.
       */
      public Cursor Records_select(long dts, long dte, String filterCateory,String filterText,String filterTags) //выбор id записей по фильтру за период
      {
		  Cursor cur = null;
		  try
		  {
			  String sql = "";
			  
			  if (filterTags.length() == 0)
			  {
				  sql =  "SELECT _id " + "FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_DATE+" >= "+dts+
					" AND "+Records_COLUMN_DATE+" <= "+dte;
			  }
			  else
			  {
			    	String Tags = filterTags;
			    	
			    	Tags = DatabaseUtils.sqlEscapeString(Tags);
			    	// "a, b" becomes "'a, b'" after escaping and "'a', 'b'" after this replace,
			    	// one literal per tag.
			    	Tags = Tags.replace(", ", "', '");
			    	
				    sql = "SELECT REC._id FROM "+TABLE_NAME_RECORDS+" REC INNER JOIN "+TABLE_NAME_RECORDS_ADD+
				    		" ADDREC ON (REC._id = ADDREC.record_id AND ADDREC.type = 'Tag'"+
				    		 " AND ADDREC.value IN ("+Tags+")"+
				    		" AND REC."+Records_COLUMN_DATE+" >= "+dts+" AND REC."+Records_COLUMN_DATE+" <= "+dte;
			    		    		
	  			       	
				}
			    
				if (filterCateory.length() > 0)
				{
			 		if (filterTags.length() == 0)
			 		{
			 			 sql = sql + " AND "+Records_COLUMN_CATEGORY+" = "+DatabaseUtils.sqlEscapeString(filterCateory);
			 		}
			 		else
			 		{
			 			sql = sql + " AND REC."+Records_COLUMN_CATEGORY+" = "+DatabaseUtils.sqlEscapeString(filterCateory);
			 		}
			 	}
			 	    	   
				 if (filterText.length() > 0)
			 	{
			 		if (filterTags.length() == 0)
			 		{
			 			filterText = filterText.replace("'", "''");
			 			 
			 			sql = sql + " AND ("+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
			 			sql = sql + " OR "+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
			 		}
			 		else
			 		{
			 			filterText = filterText.replace("'", "''");
			 			
			 	    	sql = sql + " AND ( REC."+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
			 	    	sql = sql + " OR  REC."+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
			 		}
			 	}
			 	    	
			 	// Closes the join's ON parenthesis only in the tag branch, where it was left open.
			 	if (filterTags.length() > 0) sql = sql + ")";
			 	    	
			 	if (filterTags.length() == 0) sql = sql + " ORDER BY "+Records_COLUMN_DATE;
			 	else sql = sql + " GROUP BY REC."+Records_COLUMN_ID+" ORDER BY  REC."+Records_COLUMN_DATE;
			 	  
			 	// Missing preference or value "0" sorts newest first; any other value sorts oldest
			 	// first.
			 	if (MenuSettings.contains("SortingEntries")) 
			 	{
			 		String forSorting = MenuSettings.getString("SortingEntries", "");
			   		     
			 		if (forSorting.equals("0")) sql = sql + " DESC";
			 	}
			 	else sql = sql + " DESC";

			 cur = db.rawQuery(sql, null);   	     
			 
		 }
		 catch(Exception ex)
		 {
			ex.printStackTrace();
			cur.close();
			cur = null;
		 }
		
		return cur;
      }
      
      /**
       * Builds the same SQL as the three-argument GetSelectedRecordIds over all dates.
       */
      public Cursor Records_select(String filterCateory,String filterText, String filterTags) //выбор id записей по фильтру
      {
		Cursor cur = null;
		try
		{
			String sql = ""; 
			 
			if (filterTags.length() == 0)
			{
			    sql =  "SELECT _id " + "FROM "+TABLE_NAME_RECORDS;
			    		  
			    if (filterCateory.length() > 0)
			    {
			    	// After escaping, the category string is at least two characters long, so the
			    	// check below chooses AND.
			    	filterCateory = DatabaseUtils.sqlEscapeString(filterCateory);
			    	sql =  sql + " WHERE "+Records_COLUMN_CATEGORY+" = "+filterCateory;
			    }
			   	    	   
			    if (filterText.length() > 0)
			    {
			    	filterText = filterText.replace("'", "''");
			    		  
			    	if (filterCateory.length() == 0) sql = sql + " WHERE";
			    	if (filterCateory.length() > 0)  sql = sql + " AND";
			    		  
			    	sql = sql + " ("+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
			    	sql = sql + " OR "+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
			    }
			    	  
			    sql = sql + " ORDER BY "+Records_COLUMN_DATE;
			}
			else
			{
			    	sql = "SELECT REC._id FROM "+TABLE_NAME_RECORDS+" REC INNER JOIN "+TABLE_NAME_RECORDS_ADD+
			    		" ADDREC ON (REC._id = ADDREC.record_id AND ADDREC.type = 'Tag'"+
			    		" AND ADDREC.value IN ("+DatabaseUtils.sqlEscapeString(filterTags).replace(", ", "', '")+")";
			    	  
			    	if (filterCateory.length() > 0)
			    	{
			    		sql = sql + " AND REC."+Records_COLUMN_CATEGORY+" = "+DatabaseUtils.sqlEscapeString(filterCateory);
			    	}
			    	    	 	   
			    	if (filterText.length() > 0)
			    	{
			    		filterText = filterText.replace("'", "''");
			    			
			    		sql = sql + " AND ( REC."+Records_COLUMN_NOTE+" like '%"+filterText+"%'";
			    		sql = sql + " OR  REC."+Records_COLUMN_NOTE_TILE+" like '%"+filterText+"%')";
			    	}
			    	    
			    	sql = sql + ")";
			    	sql = sql + " GROUP BY REC."+Records_COLUMN_ID+" ORDER BY  REC."+Records_COLUMN_DATE;
				}
			  
				if (MenuSettings.contains("SortingEntries")) 
				{
					String forSorting = MenuSettings.getString("SortingEntries", "");
				    
					if (forSorting.equals("0")) sql = sql + " DESC";
				}
				else sql = sql + " DESC";

				cur = db.rawQuery(sql, null);   
				  	     
			 } 
			 catch(Exception ex)
			 {
				ex.printStackTrace();
				cur.close();
				cur = null;
			 }
		
		return cur;
      }

      /**
       * OrderDate picks date or _id ordering and Reverse appends DESC to either one.
       */
      public Cursor Records_select(Boolean Reverse, Boolean OrderDate) //считываение таблици
      {
		Cursor cur = null;
		try
		{
			String sql = "";
			
			if (OrderDate)
			{
				sql = "SELECT * FROM "+TABLE_NAME_RECORDS+" ORDER BY "+Records_COLUMN_DATE;
			}
			else
			{
			    sql = "SELECT * FROM "+TABLE_NAME_RECORDS+" ORDER BY "+Records_COLUMN_ID;
			}

			if (Reverse)
			{
				sql = sql + " DESC";
			}

			cur = db.rawQuery(sql, null);  		      	 
		}
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	cur.close();
	    	cur = null;
	    }

	    
		return cur;
      }

	  /**
	   * Like Records_select by id but matches on guid and leaves the guid column out of the
	   * result; Preview cuts the note the same way.
	   */
	  public Cursor Records_select_By_GUID(String GUID, Boolean Preview)
	  {
		Cursor cur = null;
		try
		{
			String sql = "SELECT "+Records_COLUMN_ID+", "+Records_COLUMN_DATE+", "+
					Records_COLUMN_NOTE_TILE+", ";
			
			if (Preview)
			{
				sql = sql + "substr("+Records_COLUMN_NOTE+", 0, 164) AS "+Records_COLUMN_NOTE+", ";
			}
			else sql = sql + Records_COLUMN_NOTE+", ";
			
			sql = sql + Records_COLUMN_CATEGORY+", "+Records_COLUMN_UPDATEUTCTIME+
						" FROM "+TABLE_NAME_RECORDS+" WHERE "+Records_COLUMN_GUID+"= ?";
	       
			cur = db.rawQuery(sql, new String[] {String.valueOf(GUID)});   
	       	
			cur.moveToFirst();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			cur.close();
			cur = null;
		}

		return cur;
	  }
      
      /**
       * Rewrites date, title, note, category and update time but not the guid; returns true even
       * if no record has this id.
       */
      public Boolean Records_update(int id,long dt, String caption, String Note, String Category, long UpdateUtcTime)
      {
   		 //обновляем поля записи с заданным id
   		 Boolean ret = true;
   		 try
   		 {
   		    ContentValues up = new  ContentValues();
   		    up.put(Records_COLUMN_DATE,dt);
   		    up.put(Records_COLUMN_NOTE_TILE, caption);
   		    up.put(Records_COLUMN_NOTE, Note);
   		    up.put(Records_COLUMN_CATEGORY, Category);
   		    up.put(Records_COLUMN_UPDATEUTCTIME, UpdateUtcTime);

   		    db.update(TABLE_NAME_RECORDS, up, Records_COLUMN_ID+"=?", new String[] {String.valueOf(id)});
				
   		 }
   		 catch(Exception ex)
   		 {
   			ex.printStackTrace();
   			ret = false;
   		 }
   		 
   		 return ret;
      }

      /**
       * Changes only the date, leaving the update time as it was.
       */
      public Boolean Records_update_time(int id,long dt)
      {
   		 //обновляем значение времени в записи с заданным id
   		 Boolean ret = true;
   		 try
   		 {
   		    ContentValues up = new  ContentValues();
   		    up.put(Records_COLUMN_DATE,dt);
   		    
   		    db.update(TABLE_NAME_RECORDS, up, Records_COLUMN_ID+"=?", new String[] {String.valueOf(id)});
				
   		 }
   		 catch(Exception ex)
   		 {
   		   ex.printStackTrace();
   		   ret = false;
   		 }
   		 
   		 return ret;
      }
      
      /**
       * Sets the update time on every record with this guid.
       */
      public Boolean Records_update_updatetime(String GUID,long UpdateUtcTime)
      {
   	 	 //обновляем время обновления в записи с заданным GUID
   	 	 Boolean ret = true;
   	 	 try
   	 	 {
   		    ContentValues up = new  ContentValues();
   		    up.put(Records_COLUMN_UPDATEUTCTIME, UpdateUtcTime);
   		    
   		    db.update(TABLE_NAME_RECORDS, up, Records_COLUMN_GUID+"=?", new String[] {String.valueOf(GUID)});
			
   	 	 }
   	 	 catch(Exception ex)
   	 	 {
   	 		ex.printStackTrace();
   	 		ret = false;
   	 	 }
   		 
   		 return ret;
      }
      
      /**
       * Returns true unless update throws, whether or not a tag with this id exists.
       */
      public Boolean Tag_GUID_UPDATE(int id, String GUID)
      {
  	    //обновляем значение GUID в теге с заданным id
    	  Boolean ret = true;
    	  try
    	  {
		      ContentValues up = new  ContentValues();
		      up.put(Tags_COLUMN_GUID,GUID);
		    
		      db.update(TABLE_NAME_TAGS, up, Tags_COLUMN_ID+"=?", new String[] {String.valueOf(id)});
				
		  }
		  catch(Exception ex)
		  {	  
  			ex.printStackTrace();
  			ret = false;
  		  }

  		 return ret;
      }
      
      /**
       * Deletes at most one tag, since _id is the primary key.
       */
      public void Tag_delete(int id)
      {
		  try
		  {
		    db.delete(TABLE_NAME_TAGS, Tags_COLUMN_ID+"="+id, null);
		  }
		  catch(Exception ex)
	  	  {
			  ex.printStackTrace();
	  	  }

      }
      
      /**
       * Removes every tag carrying this guid.
       */
      public void Tag_delete_by_guid(String GUID)
      {
		  try
		  {
		    db.delete(TABLE_NAME_TAGS, Tags_COLUMN_GUID+" = ?", new String[] {String.valueOf(GUID)});
		  }
		  catch(Exception ex)
	  	  {
			  ex.printStackTrace();
	  	  }

      }
     
      /**
       * Removes every tag with this exact name; 'Tag' rows in the extra table that hold the name
       * are left as they are.
       */
      public void Tag_delete_by_name(String name)
      {
		  try
		  {
		      db.delete(TABLE_NAME_TAGS, Tags_COLUMN_NAME+ " = ?", new String[] {String.valueOf(name)});
		  }
		  catch(Exception ex)
	  	  {
			  ex.printStackTrace();
	  	  }

      }

      /**
       * An id of 0 leaves _id to SQLite; a non-zero id is stored as the tag's _id.
       */
      public void Tag_insert(int id,String name, String GUID) 
      {
		  try
		  {
			   ContentValues cv = new ContentValues();
			   
			   if (id != 0) cv.put(Tags_COLUMN_ID, id);
			    
			   cv.put(Tags_COLUMN_NAME, name);
			   cv.put(Tags_COLUMN_GUID, GUID);
			   db.insert(TABLE_NAME_TAGS, null, cv);
		  }
	      catch(Exception ex)
	  	  {
			  ex.printStackTrace();
	  	  }
      }

      /**
       * Returns an unpositioned cursor with zero or one tag row.
       */
      public Cursor Tag_select(int id) //выбор записи по id
      {
		  Cursor cur = null;
		  try
		  {
			  String sql = "SELECT * FROM "+TABLE_NAME_TAGS+" WHERE "+Tags_COLUMN_ID+"= "+id;
	        
			  cur = db.rawQuery(sql, null); 
		  }
		  catch(Exception ex)
		  {
			ex.printStackTrace();
			cur.close();
			cur = null;
		  }

		  return cur;
      }
      
      /**
       * The name is bound as a parameter, so it is matched exactly.
       */
      public Cursor Tag_select(String name)
      {
		Cursor cur = null;
   		try
   		{
   		 	cur = db.rawQuery("SELECT * FROM "+TABLE_NAME_TAGS+" WHERE "+Tags_COLUMN_NAME+" = ?", new String [] {name});
   		}
   		catch(Exception ex)
   		{
   		  ex.printStackTrace();
   		  cur.close();
   		  cur = null;
   		}
   		  return cur;
      }
      
      /**
       * Matches tags by name; a non-zero id also rewrites the _id of the matched row along with
       * its guid.
       */
      public void Tag_update_Guid(int id, String name, String GUID)
      {
	    //обновляем значение GUID в теге с заданным именем
		  try
		  {
			  ContentValues up = new  ContentValues();
			  if (id != 0) up.put(Tags_COLUMN_ID, id);
			  up.put(Tags_COLUMN_GUID,GUID);
		    
			  db.update(TABLE_NAME_TAGS, up, Tags_COLUMN_NAME+"=?", new String[] {String.valueOf(name)});
				
		  }
		  catch(Exception ex)
		  {
		   		ex.printStackTrace();
		  }
      }
      
     /**
      * Returns the _id of each tag with this guid; null when the query throws.
      */
     public Cursor Tags_GUID_select(String GUID)
     {
  	 	 Cursor cur = null;
  	 	 try
  	 	 {	
  	 		 // Получаем тег по GUID  
    		 String sql = "SELECT "+Tags_COLUMN_ID+" FROM "+TABLE_NAME_TAGS+
    				" WHERE "+Tags_COLUMN_GUID+" = ?";
    		
    		 cur = db.rawQuery(sql, new String[] {String.valueOf(GUID)}); 
       	
  	     }
  	 	 catch(Exception ex)
  	 	 {
  	 		 ex.printStackTrace();
  	 		 cur = null;
  	 	 }
  		
  		 return cur;
     }

     /**
      * Removes every tag row but keeps the table.
      */
     public void Tags_delete()
     {
		  try
		  {
		      db.delete(TABLE_NAME_TAGS, null, null);
		  }
		  catch(Exception ex)
		  {
			  ex.printStackTrace();
		  }
      }

      /**
       * Returns all tags ordered by name, descending when Reverse is true.
       */
      public Cursor Tags_select(Boolean Reverse) //считываение таблици
      {
		Cursor cur = null;
		try
		{
		 	String sql = "";
			
			if (Reverse)
			{
			   sql = "SELECT * FROM "+TABLE_NAME_TAGS+" ORDER BY "+Tags_COLUMN_NAME+" DESC";
			}
			else
			{
			   sql = "SELECT * FROM "+TABLE_NAME_TAGS+" ORDER BY "+Tags_COLUMN_NAME;
			}

			cur = db.rawQuery(sql, null);  		      	 
		}
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	cur.close();
	    	cur = null;
	    }

	    return cur;
      }

      /**
       * Detects the update-time column by matching its name in the stored CREATE statement text;
       * there is no try block, so query errors reach the caller.
       */
      public Boolean Update_Time_Column_Exist() //есть ли столбец времени обновления в таблице записей
      {
    	Boolean tb = false; 
    	  
    	Cursor cur  = db.rawQuery("select * from sqlite_master where name = '"+TABLE_NAME_RECORDS+"' and sql like '%"+
    	  Records_COLUMN_UPDATEUTCTIME+"%' ", null);
    	  
    	if (cur!=null && cur.moveToFirst()) tb = true;

     	cur.close();
   	  
    	return (tb);  	
      }
      
      /**
       * Closes the shared handle; later calls on this instance fail, and most of them catch and
       * print the error.
       */
      public void close() {db.close();}

      /**
       * Returns _id and date of every record, moved to the first row; the cursor is empty when
       * there are no records.
       */
      public Cursor records_select_forupdate() //считываение таблици
      {
		Cursor cur = null;
		try
		{
			cur = db.rawQuery("SELECT "+Records_COLUMN_ID+", "+Records_COLUMN_DATE+" FROM "+TABLE_NAME_RECORDS, null);
			cur.moveToFirst();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			cur.close();
			cur = null;	    	
	    }
	    return cur;
      }

      /**
       * Existing rows get '' in the new column; returns false when the ALTER throws, for example
       * when the column already exists.
       */
      public Boolean updateTableCategories_GUID() //добавляем столбец GUID в таблицу категорий
      {
    	Boolean tb = true; 
       	try
    	{
    	  String txt = "ALTER TABLE "+TABLE_NAME_CATEGORIES+" ADD COLUMN "+Categories_COLUMN_GUID+" TEXT DEFAULT ''";
    	    
    	  db.execSQL(txt);
    	}
		catch(Exception ex)
		{
			tb = false;
			ex.printStackTrace();	    	
	    }	
    	
    	return tb;  	
      }
     
      /**
       * Called by the constructor only when the column check fails; older records receive '' as
       * their guid.
       */
      public Boolean updateTableRecords_GUID() //добавляем столбец GUID в таблицу записей
      {
    	Boolean tb = true; 
       	try
    	{
    	  String txt = "ALTER TABLE "+TABLE_NAME_RECORDS+" ADD COLUMN "+Records_COLUMN_GUID+" TEXT DEFAULT ''";
    	  db.execSQL(txt);
    	}
		catch(Exception ex)
		{
			tb = false;
			ex.printStackTrace();	    	
	    }	
    	
    	return tb;  	
      }
      
      /**
       * Older records receive 0 as their update time through the column default.
       */
      public Boolean updateTableRecords_UPDATEUTCTIME() //добавляем столбец времени обновления в таблицу записей
      {
    	Boolean tb = true; 
       	try
    	{
    	  String txt = "ALTER TABLE "+TABLE_NAME_RECORDS+" ADD COLUMN "+Records_COLUMN_UPDATEUTCTIME+" INTEGER DEFAULT 0";
    	  db.execSQL(txt);
    	}
		catch(Exception ex)
		{
			tb = false;
			ex.printStackTrace();	    	
	    }	
    	
    	return tb;  	
      }

      /**
       * Existing tags get '' as their guid; returns false if the ALTER throws.
       */
      public Boolean updateTableTags_GUID() //добавляем столбец GUID в таблицу тегов
      {
    	Boolean tb = true; 
       	try
    	{
    	  String txt = "ALTER TABLE "+TABLE_NAME_TAGS+" ADD COLUMN "+Tags_COLUMN_GUID+" TEXT DEFAULT ''";
    	  db.execSQL(txt);
    	}
		catch(Exception ex)
		{
			tb = false;
			ex.printStackTrace();	    	
	    }	
    	
    	return tb;  	
      }
      
}
