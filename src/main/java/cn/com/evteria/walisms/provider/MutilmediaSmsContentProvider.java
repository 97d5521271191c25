/*
 * Exposes one SQLite table, mutilmediasms in mutilmeidasms.db, through the ContentProvider
 * interface. A static UriMatcher picks whole-table handling (code 1) or single-row handling (code
 * 2). Single-row URIs become an _id test ANDed with the caller's selection. Writes notify the
 * resolver, and query cursors subscribe to those notifications. The nested helper creates the
 * table and its two indexes on first open.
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

public class MutilmediaSmsContentProvider extends ContentProvider
{
    /**
     * Code 1 is the whole table and code 2 is one row addressed by the numeric id after the path.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Reassigned from dbHelper at the start of each delete, insert, query and update; null until
     * the first of those calls.
     */
    private SQLiteDatabase database;
    private MutilmediaDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Code 1 deletes whatever the caller's selection matches, which is every row if the
        // selection is null. Code 2 limits the delete to one _id: mutilmediasms/9 with "status=?"
        // becomes "_id=9 AND (status=?)".
        database = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri))
        {
            case 1:
                count = database.delete("mutilmediasms", selection, selectionArgs);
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
                count = database.delete("mutilmediasms", stringBuilder.toString(), selectionArgs);
            }	
            break;
                   	
            default:
            	throw new IllegalArgumentException((new StringBuilder("Unknown URI ")).append(uri).toString());
        }
        // Observers of the given URI are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        // Returns the dir type for the table URI and the item type for a single-row URI; anything
        // else throws.
        String strVal = null;
        switch(uriMatcher.match(uri))
        {
            case 1: // '\001'
            {
                strVal = "vnd.android.cursor.dir/cn.com.evteria.walisms.mutilmediasms";
            }
            break;
            
            case 2: // '\002'
            {
                strVal = "vnd.android.cursor.item/cn.com.evteria.walisms.mutilmediasms";
            }
            break;

            default:{
                throw new IllegalArgumentException((new StringBuilder("Unknown URL ")).append(uri).toString());
            }
        }
        return strVal;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        // Returns null without opening the database when contentValues is null.
        Uri resultUri = null;
        if(contentValues != null)
        {
            database = dbHelper.getWritableDatabase();
            long rowId = -1L;
            ContentResolver resolver = getContext().getContentResolver();
            switch (uriMatcher.match(uri))
            {
                case 1: // '\001'
                    // replace honours UNIQUE(thread_id, msg_id). Writing a pair that already
                    // exists deletes the old row and inserts a new one, so the _id in the returned
                    // URI can differ from the one an earlier insert returned for the same message.
                    rowId = database.replace("mutilmediasms", null, contentValues);
                    if(rowId > 0)
                    {
                        resultUri = ContentUris.withAppendedId(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, rowId);
                        resolver.notifyChange(resultUri, null);
                    }
                    break;

                default:
                    // Single-row URIs are rejected, so inserts must target the table URI.
                    throw new IllegalArgumentException((new StringBuilder("Unknown URI ")).append(uri).toString());
            }

            // A failed replace returns -1 and ends here as an SQLException.
            if(rowId <= 0)
                throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
        }
        return resultUri;
    }

    @Override
    public boolean onCreate()
    {
        // Only constructs the helper; the database file is opened and created on the first
        // get...Database call.
        dbHelper = new MutilmediaDatabaseHelper(getContext());
        return dbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        StringBuilder stringBuilder = null;
    	// The table is fixed, so the switch only decides whether to build an _id clause and
    	// rejects unknown URIs.
    	String whichTable = "mutilmediasms";
        switch (uriMatcher.match(uri))
        {        	        	
            case 1:
            	break;
                           
            case 2:
            {	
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
        database = dbHelper.getReadableDatabase();
        Cursor cursor;
        if(stringBuilder != null)
            cursor = database.query(whichTable, projection, stringBuilder.toString(), selectionArgs, null, null, sortOrder);
        else
            cursor = database.query(whichTable, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the query URI so the notifyChange calls in the write methods reach
        // its observers.
        if(cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        // Code 1 updates every row the selection matches, or all rows when it is null. Code 2 adds
        // the same _id clause as delete.
        database = dbHelper.getWritableDatabase();
        int count = 0;
        
        switch(uriMatcher.match(uri))
        {
        	
            case 1:
                count = database.update("mutilmediasms", contentValues, selection, selectionArgs);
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
                count = database.update("mutilmediasms", contentValues, stringBuilder.toString(), selectionArgs);  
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
        // '#' matches digits only, so mutilmediasms/12 gives code 2, while any other path returns
        // NO_MATCH and throws in every method.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);        
        uriMatcher.addURI("cn.com.evteria.walisms.provider.MutilmediaSmsContentProvider", "mutilmediasms", 1);
        uriMatcher.addURI("cn.com.evteria.walisms.provider.MutilmediaSmsContentProvider", "mutilmediasms/#", 2);                
    }

	public static class MutilmediaDatabaseHelper extends SQLiteOpenHelper
	{	    
	     public MutilmediaDatabaseHelper(Context context)
	     {
	       // Schema version 1. Raising it triggers onUpgrade, which discards all stored rows.
	       super(context, "mutilmeidasms.db", null, 1);
	     }	
	     
	     @Override
	     public void onCreate(SQLiteDatabase sqLiteDatabase)
		 {
	       // UNIQUE(thread_id, msg_id) is the key that insert's replace resolves conflicts on. The
	       // two separate indexes serve lookups filtered on thread_id or msg_id alone.
	       sqLiteDatabase.execSQL("Create table mutilmediasms( _id INTEGER PRIMARY KEY, thread_id INTEGER, msg_id INTEGER, status INTEGER, exp INTEGER, url TEXT, type INTEGER, mutilmedia_type INTEGER, local_path TEXT, data1 TEXT, data2 INTEGER, UNIQUE(thread_id, msg_id) );");         
	       sqLiteDatabase.execSQL("Create index mutil_sms_thread_id_index on mutilmediasms(thread_id);");
	       sqLiteDatabase.execSQL("Create index mutil_sms_msg_id_index on mutilmediasms(msg_id);");
		 }
	
	     @Override
	     public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
             {   
	    	 // Any version change drops the table and every row in it, then rebuilds through
	    	 // onCreate. DROP TABLE also removes the table's indexes, so onCreate can recreate
	    	 // them without a name clash.
	    	 sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mutilmediasms;");   
             onCreate(sqLiteDatabase);
             }
	 }
}
