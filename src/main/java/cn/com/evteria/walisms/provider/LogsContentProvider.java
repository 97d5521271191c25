/*
 * Serves four SQLite tables (smsgroup, contacts, sim_contacts, mmssmsstat) in walisms.db through
 * the ContentProvider interface. Each data method runs the incoming URI through the shared static
 * UriMatcher to pick a table. For single-row URIs it also narrows the caller's selection to the
 * _id taken from the path. Database access goes through the nested helper, which is created in
 * onCreate and opens, builds or migrates the schema on first use. Writes notify the content
 * resolver, and query cursors register for those notifications, so observers re-query after
 * changes; bulkInsert feeds rows through insert and periodically calls notifyStart on a contact
 * cache.
 */
package cn.com.evteria.walisms.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import unnamed.ContactCache;

public class LogsContentProvider extends ContentProvider
{
    /**
     * Maps URIs to codes 1 to 8: odd codes address a whole table and even codes address one row of
     * the same table by numeric id.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Reassigned from dbHelper at the start of each delete, insert, query and update, and shared
     * by them. onCreate does not open it, so it stays null until the first such call.
     */
    private SQLiteDatabase database;
    /**
     * Set once in onCreate; every data method dereferences it, so none can run before onCreate.
     */
    private LogsDatabaseHelper dbHelper;

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int ret = 0;
        switch(uriMatcher.match(uri))
        {
            // Contacts rows go through insert, which uses replace. A row clashing with
            // UNIQUE(numbers,name,duplication) therefore replaces the stored one instead of
            // failing.
            case 3:

                ContactCache contactCache = null;
                int insertCount = values.length;
                int i = 0;
                int CACHE_COUNT = 50;
                // Fetched once before the loop; the null check inside the loop guards each
                // notifyStart call.
                contactCache = ContactCache.getInstance(getContext().getApplicationContext());
                for(i = 0; i < insertCount; i++){
                    try {
                        // A null element makes insert return null without throwing, so that
                        // element is counted as written.
                        insert(uri, values[i]);
                    } catch (SQLException e) {
                        // insert throws SQLException when replace yields no row id. Catching it
                        // here lets the rest of the batch go on, and each caught row is tallied in
                        // ret.
                        ret++;
                    }

                    // notify the cache every 50 rows
                    if(i == CACHE_COUNT){
                        // CACHE_COUNT starts at 50 and steps by 50. With 120 rows, notifyStart
                        // fires at i = 50 and i = 100, which are the 51st and 101st rows. A batch
                        // of 50 rows or fewer never triggers it.
                        if(null != contactCache){
                            contactCache.notifyStart();
                        }
                        CACHE_COUNT += 50;
                    }
                }
                // ret holds the rows dropped by a SQLException, so this counts rows written, not
                // rows offered.
                ret = insertCount - ret;
                break;

            default:
                // The default implementation routes each row through insert below, so the
                // SQLException from a failed row is not caught on this path.
                ret = super.bulkInsert(uri, values);
                break;
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Collection codes pass the caller's selection through unchanged, so a null selection
        // deletes every row of the table. Single-row codes prepend an _id test.
        database = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri))
        {
            case 3:
            	count = database.delete("contacts", selection, selectionArgs);
            	break;
            
            case 1:
                count = database.delete("smsgroup", selection, selectionArgs);
                break;
                
            case 5:
            	count = database.delete("sim_contacts", selection, selectionArgs);   
            	break;   
            	
            case 7:
            	count = database.delete("mmssmsstat", selection, selectionArgs);   
            	break;            	
                
            case 4:
            {
            	// Builds "_id=<second path segment>" and ANDs in the caller's selection in
            	// parentheses. For example, contacts/42 with selection "name=?" gives "_id=42 AND
            	// (name=?)". The parentheses stop an OR inside the selection from widening the
            	// match beyond row 42.
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
                count = database.delete("contacts", stringBuilder.toString(), selectionArgs);
            }
            break;
            
            case 2:
            { 	
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
                count = database.delete("smsgroup", stringBuilder.toString(), selectionArgs);
            }	
            break;
            
            case 6:
            {
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
                count = database.delete("sim_contacts", stringBuilder.toString(), selectionArgs);
            }
            break;            
            
            case 8:
            {
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
                count = database.delete("mmssmsstat", stringBuilder.toString(), selectionArgs);
            }	
            break;            
                    	
            default:
            	// UriMatcher returns NO_MATCH for unregistered paths, which lands here before any
            	// notification is sent.
            	throw new IllegalArgumentException((new StringBuilder("Unknown URI ")).append(uri).toString());
        }
        // Observers of the given URI are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        // Collection codes map to vnd.android.cursor.dir types and single-row codes map to
        // vnd.android.cursor.item types, the standard cursor MIME forms.
        String strVal = null;
        switch(uriMatcher.match(uri))
        {
            case 1: // '\001'
            {
                strVal = "vnd.android.cursor.dir/cn.com.evteria.walisms.sms_group";
            }
            break;
            case 2: // '\002'
            {
                strVal = "vnd.android.cursor.item/cn.com.evteria.walisms.sms_group";
            }
            break;
        	case 3: // '\003'
            {
                strVal = "vnd.android.cursor.dir/cn.com.evteria.walisms.contacts";
            }
            break;
            
        	case 4: // '\004'
            {
                strVal = "vnd.android.cursor.item/cn.com.evteria.walisms.contacts";
            }
            break;
            
        	case 5: // '\005'
            {
                strVal = "vnd.android.cursor.dir/cn.com.evteria.walisms.simcontact";
            }
            break;
            
        	case 6: // '\006'
            {
                strVal = "vnd.android.cursor.item/cn.com.evteria.walisms.simcontact";
            }
            break; 
            
        	case 7: // '\007'
            {
                strVal = "vnd.android.cursor.dir/cn.com.evteria.walisms.mmssmsstat";
            }
            break;
            
        	case 8:
            {
                strVal = "vnd.android.cursor.item/cn.com.evteria.walisms.mmssmsstat";
            }
            break;            
            
            default:{
                // Unmatched URIs throw instead of returning null.
                throw new IllegalArgumentException((new StringBuilder("Unknown URL ")).append(uri).toString());
            }
        }
        return strVal;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        // Returns null without opening the database when contentValues is null. Otherwise it
        // returns the new row's URI or throws.
        Uri resultUri = null;
        if(contentValues != null)
        {
            database = dbHelper.getWritableDatabase();
            long rowId = -1L;
            ContentResolver resolver = getContext().getContentResolver();
            switch (uriMatcher.match(uri))
            {
                case 1: // '\001'
                    // Only smsgroup uses plain insert, so a duplicate _id makes it return -1,
                    // which ends in the SQLException below. The other tables use replace, which
                    // deletes a row clashing on a UNIQUE constraint or primary key and writes the
                    // new one.
                    rowId = database.insert("smsgroup", null, contentValues);
                    if(rowId > 0)
                    {
                        // The returned URI is the contract's CONTENT_URI with the new row id
                        // appended, not the incoming URI. Only that item URI is notified.
                        resultUri = ContentUris.withAppendedId(ProviderContracts.LogSmsColumns.CONTENT_URI, rowId);
                        resolver.notifyChange(resultUri, null);
                    }
                    break;
                    
                case 3: // '\003'
                	rowId = database.replace("contacts", null, contentValues);
                    if(rowId > 0)
                    {
                        resultUri = ContentUris.withAppendedId(ProviderContracts.LogContactsColumns.CONTENT_URI, rowId);
                        resolver.notifyChange(resultUri, null);
                    }
                    break;
                    
                case 5: // '\005'
                	rowId = database.replace("sim_contacts", null, contentValues);
                    if(rowId > 0)
                    {
                        resultUri = ContentUris.withAppendedId(ProviderContracts.SimContactColumns.CONTENT_URI, rowId);
                        resolver.notifyChange(resultUri, null);
                    }
                    break;
                    
                case 7: // '\007'
                	rowId = database.replace("mmssmsstat", null, contentValues);
                    if(rowId > 0)
                    {
                        resultUri = ContentUris.withAppendedId(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, rowId);
                        resolver.notifyChange(resultUri, null);
                    }
                    break;

                default:
                    // Single-row codes land here too, so rows can only be inserted through a
                    // collection URI.
                    throw new IllegalArgumentException((new StringBuilder("Unknown URI ")).append(uri).toString());
            }

            // rowId is -1 when the database call fails. Failure becomes an SQLException, which is
            // what bulkInsert catches and counts.
            if(rowId <= 0)
                throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
        }
        return resultUri;
    }

    @Override
    public boolean onCreate()
    {
        // Only constructs the helper. SQLiteOpenHelper opens the file and runs its onCreate or
        // onUpgrade on the first getWritableDatabase or getReadableDatabase call.
        dbHelper = new LogsDatabaseHelper(getContext());
        return dbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Stays null for collection codes, which then query with the caller's selection as given.
        StringBuilder stringBuilder = null;
    	String whichTable = null;
        switch (uriMatcher.match(uri))
        {
        	case 3:
        		whichTable = "contacts";
        		break;
        	
            case 1:
            	whichTable = "smsgroup";
                break;
                
            case 5:
            	whichTable = "sim_contacts";
            	break;
            	
            case 7:
            	whichTable = "mmssmsstat";
            	break;
            	
            // Same "_id=<id> AND (selection)" construction as delete, applied to whichever table
            // the single-row code names.
            case 4:
            {
            	whichTable = "contacts";
            	stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
            }
            break;

            
            case 2:
            {
            	whichTable = "smsgroup";
            	stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
            }
            break;
            
            case 6:
            {
            	whichTable = "sim_contacts";
            	stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
            }
            break;
           
            case 8:
            {
            	whichTable = "mmssmsstat";
            	stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
            }
            break;
            
            default:
            	throw new IllegalArgumentException((new StringBuilder("Unknown URI ")).append(uri).toString());
        }
        // The URI is matched before this line, so unknown URIs throw without opening the database.
        database = dbHelper.getReadableDatabase();
        Cursor cursor;
        if(stringBuilder != null)
            cursor = database.query(whichTable, projection, stringBuilder.toString(), selectionArgs, null, null, sortOrder);
        else
            cursor = database.query(whichTable, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the query URI lets the notifyChange calls in insert, update and delete tell
        // this cursor's observers to reload.
        if(cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        // Collection codes apply contentValues to every row the caller's selection matches, which
        // is all rows if it is null. Single-row codes add an _id test exactly as delete does.
        database = dbHelper.getWritableDatabase();
        int count = 0;
        
        switch(uriMatcher.match(uri))
        {
        	case 3:
            	count = database.update("contacts", contentValues, selection, selectionArgs);
            	break;
        	
            case 1:
                count = database.update("smsgroup", contentValues, selection, selectionArgs);
                break;
                
            case 5:
            	count = database.update("sim_contacts", contentValues, selection, selectionArgs);
            	break;
            	
            case 7:
            	count = database.update("mmssmsstat", contentValues, selection, selectionArgs);
            	break;
                 	
            case 4:       	 
            {
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
                count = database.update("contacts", contentValues, stringBuilder.toString(), selectionArgs);      	
            }
            break;
            
            case 2:
            {            	           	
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }       
                count = database.update("smsgroup", contentValues, stringBuilder.toString(), selectionArgs);  
            }
            break;
            
            case 6:
            {      
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
                count = database.update("sim_contacts", contentValues, stringBuilder.toString(), selectionArgs);   
            }
            break;
            
            case 8:
            {      
            	StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("_id");
                stringBuilder.append('=');
                stringBuilder.append(uri.getPathSegments().get(1));
                if(!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND (");
                    stringBuilder.append(selection);
                    stringBuilder.append(')');
                }
                count = database.update("mmssmsstat", contentValues, stringBuilder.toString(), selectionArgs);   
            }
            break;
            
            default:
            	throw new IllegalArgumentException((new StringBuilder("Unknown URI ")).append(uri).toString());
        }
        // Sent whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    static 
    {      
        // The authority is the class's full name. '#' matches only digits, so sms/7 gives code 2,
        // while sms/abc matches nothing and sends every method to its unknown-URI branch. The
        // "sms" path maps to the smsgroup table.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "sms", 1);
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "sms/#", 2);
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "contacts", 3);
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "contacts/#", 4);        
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "simcontact", 5);
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "simcontact/#", 6);        
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "mmssmsstat", 7);
        uriMatcher.addURI("cn.com.evteria.walisms.provider.LogsContentProvider", "mmssmsstat/#", 8);        
    }

	/**
	 * Owns walisms.db at schema version 6. onUpgrade repeats the CREATE statements from onCreate
	 * so upgraded and fresh databases end up with the same mmssmsstat and sim_contacts layout.
	 */
	public static class LogsDatabaseHelper extends SQLiteOpenHelper
	{	    
	     public LogsDatabaseHelper(Context context)
	     {	         
	       // Raising 6 here makes SQLiteOpenHelper call onUpgrade on existing installs. Every
	       // data-keeping branch there matches only a target of 6.
	       super(context, "walisms.db", null, 6);	       
	     }	
	     
	     @Override
	     public void onCreate(SQLiteDatabase sqLiteDatabase)
		 {
	         // duplication defaults to 0, so two contacts rows with the same numbers and name can
	         // coexist only with different duplication values. Otherwise insert's replace
	         // overwrites the earlier one.
	         sqLiteDatabase.execSQL("Create table smsgroup( _id INTEGER PRIMARY KEY, numbers TEXT, contacts TEXT, date INTEGER, body TEXT, state INTEGER, data TEXT);");		 
	         sqLiteDatabase.execSQL("Create table contacts( _id INTEGER PRIMARY KEY, numbers TEXT , number_type INTEGER, person_id INTEGER, name TEXT, name_phonet TEXT, abbr TEXT, section TEXT, barred INTEGER, duplication INTEGER default '0', UNIQUE(numbers,name,duplication));");	
	         sqLiteDatabase.execSQL("Create table sim_contacts( _id INTEGER PRIMARY KEY, name TEXT , number TEXT, name_phonet TEXT, abbr TEXT, section TEXT, card INTEGER default '0', position INTEGER, data1 INTEGER, data2 TEXT);");
	         sqLiteDatabase.execSQL("Create table mmssmsstat( _id INTEGER PRIMARY KEY,  message_id INTEGER, thread_id INTEGER, date INTEGER, type INTEGER default '0', address TEXT,  count INTEGER default '0', data1 INTEGER, data2 TEXT);");
		 }
	
	     @Override
	     public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	     {  
	    	 // Only upgrades from 3, 4 or 5 to 6 keep existing data. From 5, mmssmsstat alone is
	    	 // dropped and rebuilt; from 4, it is added; from 3, sim_contacts and mmssmsstat are
	    	 // added. Any other pair, such as 2 to 6, takes the last branch, drops all four tables
	    	 // and rebuilds them, losing every stored row.
	    	 if ((5 == oldVersion) && (6 == newVersion)) {
	    		 // The drop empties mmssmsstat, so its rows are not carried over from version 5.
	    		 sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mmssmsstat");	    		 	    		 
	    		 sqLiteDatabase.execSQL("Create table mmssmsstat( _id INTEGER PRIMARY KEY,  message_id INTEGER, thread_id INTEGER, date INTEGER, type INTEGER default '0', address TEXT,  count INTEGER default '0', data1 INTEGER, data2 TEXT);");
	    	 }
	    	 else if ((4 == oldVersion) && (6 == newVersion)) {
	    		 sqLiteDatabase.execSQL("Create table mmssmsstat( _id INTEGER PRIMARY KEY,  message_id INTEGER, thread_id INTEGER, date INTEGER, type INTEGER default '0', address TEXT,  count INTEGER default '0', data1 INTEGER, data2 TEXT);");
	    	 }
	    	 else if ((3 == oldVersion) && (6 == newVersion)) {	    		 
	    		 sqLiteDatabase.execSQL("Create table sim_contacts( _id INTEGER PRIMARY KEY, name TEXT , number TEXT, name_phonet TEXT, abbr TEXT, section TEXT, card INTEGER default '0', position INTEGER, data1 INTEGER, data2 TEXT);");
	    		 sqLiteDatabase.execSQL("Create table mmssmsstat( _id INTEGER PRIMARY KEY,  message_id INTEGER, thread_id INTEGER, date INTEGER, type INTEGER default '0', address TEXT,  count INTEGER default '0', data1 INTEGER, data2 TEXT);");
	    	 }
	    	 else {
	    		 sqLiteDatabase.execSQL("DROP TABLE IF EXISTS smsgroup");
	    		 sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contacts");
	    		 sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mmssmsstat");
	    		 sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sim_contacts");
	    		 onCreate(sqLiteDatabase);
	    	 }
	     }
	 }
}
