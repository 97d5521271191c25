/*
 * Manages rows in the multimedia SMS table, which link a thread and message to a local file path
 * and a url, and cleans up those files on disk. Each delete path first reads the local_path of the
 * rows it is about to remove. For each path, one of three private checks asks whether any row
 * outside the removal set still refers to it, and the file is deleted only if none does. The rows
 * are deleted afterwards. The callers hand their own StringBuilder to these checks, which clear
 * and overwrite it, so each caller captures its selection as a String beforehand. The query
 * methods return open cursors that the caller must close.
 */
package cn.com.evteria.walisms.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class MmsPartHelper {       
	private static final String[] localPathColumns = new String[] {
		"local_path"
	};
	private static final String[] urlColumns = new String[] {
		"local_path",
		"url"
	};
	private static final String[] partExpColumns = new String[] {
		"_id",
		"local_path",
		"exp"
	};

	public static void deleteMessagePart(Context context, long threadId, long msgId){
		Cursor cursor = null;
		StringBuilder builder = new StringBuilder(128);
		try{
			builder.append("thread_id");
			builder.append('=');
			builder.append(threadId);
			builder.append(" and ");
			builder.append("msg_id");
			builder.append('=');
			builder.append(msgId);
			// The selection is captured here because deleteFileIfUnusedByMessage clears and reuses
			// the builder.
			final String selection = new String(builder.toString());
			cursor = context.getContentResolver().query(
					ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
					localPathColumns, 
					selection, 
					null,
					null);
			if((null != cursor)&&(cursor.getCount()>0)){
				while(cursor.moveToNext()){
					deleteFileIfUnusedByMessage(cursor.getString(0), context, threadId, msgId, builder);
					context.getContentResolver().delete(
							ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
							selection,
							null);
				}
			}
		}catch(Exception exp){}
		finally{
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
	}
	/**
	 * A null msgIds list does nothing. Otherwise, with threadId 2 and ids [4,7], the selection is
	 * "thread_id=2 and msg_id in (4,7)".
	 */
	public static void deleteMessagesAndFiles(Context context, long threadId, ArrayList<Long> msgIds){
		Cursor cursor = null;
		int i = 0;
		if(null != msgIds){
			StringBuilder builder = new StringBuilder(128);
			try{
				builder.append("thread_id");
				builder.append('=');
				builder.append(threadId);
				builder.append(" and ");
				builder.append("msg_id");
				builder.append(" in (");
				final int size = msgIds.size();
				for (i=0;i<size;i++){
					builder.append(msgIds.get(i));
					if(i!=size-1){
						builder.append(',');
					}
				}
				builder.append(')');
				final String selection = new String(builder.toString());
				cursor = context.getContentResolver().query(
						ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
						localPathColumns, 
						selection, 
						null,
						null);
				if((null != cursor)&&(cursor.getCount()>0)){
					while(cursor.moveToNext()){
						// Files are checked one by one. The rows are deleted only after the loop,
						// and only when the query returned rows.
						deleteFileIfUnusedExcept(cursor.getString(0), context, threadId, msgIds, builder);
					}
					context.getContentResolver().delete(
							ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
							selection,
							null);
				}
			}catch(Exception exp){}
			finally{
				if(null != cursor){
					cursor.close();
					cursor = null;
				}
			}
		}
	}

	/**
	 * Removes only the type 3 rows of the thread; no files on disk are touched.
	 */
	public static void deleteThreadAudio(Context context, long threadId){
		Cursor cursor = null;
		StringBuilder builder = null;
		try{
			builder = new StringBuilder(128);
			builder.append("thread_id");
			builder.append('=');
			builder.append(threadId);
			builder.append(" and ");
			builder.append("type");
			builder.append('=');
			builder.append(3);
			context.getContentResolver().delete(
					ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
					builder.toString(),
					null);
		}catch(Exception exp){}
		finally{
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
	}  
	
	public static void deleteThreadParts(Context context, long threadId){
		Cursor cursor = null;
		try{
			final StringBuilder builder = new StringBuilder(128);
			final String selection = new String("thread_id =" + threadId);
			cursor = context.getContentResolver().query(
					ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
					localPathColumns, 
					selection, 
					null,
					null);
			if((null != cursor)&&(cursor.getCount()>0)){
				while(cursor.moveToNext()){
					deleteFileIfUnusedByThread(cursor.getString(0), context, threadId, builder);
				}
			}
			// The cursor is closed before the rows are deleted, after every path has been checked
			// against the other threads.
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
			context.getContentResolver().delete(
					ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
					selection,
					null);
		}catch(Exception exp){}
		finally{
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * The message id is the numeric last path segment of uri. Rows with type 1 get an exp of now
	 * plus 604800000 ms, which is seven days.
	 */
	public static void insertMediaPartForUri(Context context, Uri uri, long threadId, String destFile, String url, int type, int status){
		if((null != context)&&(null != uri)&&(null !=destFile)&&(null!=url)){
			final ContentResolver resolver = context.getContentResolver();
			final long msgId = ContentUris.parseId(uri);
			ContentValues values = new ContentValues(8);
			values.put("msg_id", msgId);
			values.put("thread_id", threadId);
			values.put("status", status);
			if(null != destFile){
				values.put("local_path", destFile);
			}
			values.put("type", type);
			values.put("url", url);
			values.put("mutilmedia_type", "audio");
			if(1 == type){
				values.put("exp", System.currentTimeMillis() + 604800000L);
			}
			resolver.insert(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, values);
		}
	}
	public static void insertMediaPart(Context context, long threadId, long msgId, String url, int type, int status, String destFile){
		// threadId and msgId must be non-zero and url non-null. destFile is optional, so the row
		// may have no local_path.
		if((null != context)&&(null !=url)&&(0!=threadId)&&(0!=msgId)){
			final ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues(8);
			values.put("msg_id", msgId);
			values.put("thread_id", threadId);
			values.put("status", status);
			values.put("type", type);
			values.put("url", url);
			if(null != destFile){
				values.put("local_path", destFile);
			}
			values.put("mutilmedia_type", "audio");
			if(1 == type){
				values.put("exp", System.currentTimeMillis() + 604800000L);
			}
			resolver.insert(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, values);
		}
	}
	/**
	 * The row gets no msg_id. status is fixed at 1 and type at 3, the same type that
	 * deleteThreadAudio and queryAudioByThread select.
	 */
	public static void insertAudioPart(Context context, long threadId, String audioFile, String url){
		if((null != context)&&(null !=audioFile)&&(null!=url)){
			final ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues(8);
			values.put("thread_id", threadId);
			values.put("status", 1);
			if(null != audioFile){
				values.put("local_path", audioFile);
			}
			values.put("type", 3);
			values.put("url", url);
			values.put("mutilmedia_type", "audio");
			resolver.insert(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, values);
		}
	}
	
	// Deletes the file unless another message still refers to it.
	private static void deleteFileIfUnusedByMessage(String path, Context context, long threadId, long msgId, StringBuilder builder){
		if(null != path){
			boolean shouldDelete = false;
			Cursor cursor = null;
			try{
				builder.delete(0, builder.length());
				builder.append("local_path");
				builder.append("='");
				// Single quotes are doubled so that a path such as a'b becomes the SQL literal
				// 'a''b'.
				builder.append(path.replace("'", "''"));
				builder.append("' and (");
				builder.append("thread_id");
				builder.append(" <> ");
				builder.append(threadId);
				builder.append(" or (");
				builder.append("thread_id");
				builder.append('=');
				builder.append(threadId);
				builder.append(" and ");
				builder.append("msg_id");
				builder.append("<>" );
				builder.append(msgId);
				builder.append("))");
				cursor = context.getContentResolver().query(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, null, builder.toString(), null, null);
				// A null cursor also counts as unused. If the query throws instead, shouldDelete
				// stays false and the file is kept.
				if((null == cursor)||(cursor.getCount()<=0)){
					shouldDelete = true;
				}
				
			}catch(Exception exp){}
			finally{
				if(null != cursor){
					cursor.close();
					cursor = null;
				}
			}
			if(shouldDelete){
				final File file = new File(path);
				if(file.exists()){
					file.delete();
				}
			}
		}
	}
	
	// Deletes the file unless another thread still refers to it.
	private static void deleteFileIfUnusedByThread(String path, Context context, long threadId, StringBuilder builder){
		if(null != path){
			boolean shouldDelete = false;
			Cursor cursor = null;
			try{
				builder.delete(0, builder.length());
				builder.append("local_path");
				builder.append("='");
				builder.append(path.replace("'", "''"));
				builder.append("' and ");
				builder.append("thread_id");
				builder.append(" <> ");
				builder.append(threadId);
				cursor = context.getContentResolver().query(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, null, builder.toString(), null, null);
				if((null == cursor)||(cursor.getCount()<=0)){
					shouldDelete = true;
				}
				
			}catch(Exception exp){}
			finally{
				if(null != cursor){
					cursor.close();
					cursor = null;
				}
			}
			if(shouldDelete){
				final File file = new File(path);
				if(file.exists()){
					file.delete();
				}
			}
		}
	}
	
	// Deletes the file unless a message outside the given ones still refers to it.
	private static void deleteFileIfUnusedExcept(String path, Context context, long threadId, ArrayList<Long> msgIds, StringBuilder builder){
		if(null != path){
			boolean shouldDelete = false;
			Cursor cursor = null;
			try{
				builder.delete(0, builder.length());
				builder.append("local_path");
				builder.append("='");
				builder.append(path.replace("'", "''"));
				builder.append("' and (");
				builder.append("thread_id");
				builder.append(" <> ");
				builder.append(threadId);
				builder.append(" or (");
				builder.append("thread_id");
				builder.append('=');
				builder.append(threadId);
				// With threadId 2 and ids [4,7], this builds "local_path='p' and (thread_id <> 2
				// or (thread_id=2 and msg_id<>4 and msg_id<>7))". Any row matching that is a row
				// outside the removal set.
				final int size = msgIds.size();
				for (int i=0;i<size;i++){
					builder.append(" and ");
					builder.append("msg_id");
					builder.append("<>" );
					builder.append(msgIds.get(i));
				}
				builder.append("))");
				cursor = context.getContentResolver().query(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, null, builder.toString(), null, null);
				if((null == cursor)||(cursor.getCount()<=0)){
					shouldDelete = true;
				}
				
			}catch(Exception exp){}
			finally{
				if(null != cursor){
					cursor.close();
					cursor = null;
				}
			}
			if(shouldDelete){
				final File file = new File(path);
				if(file.exists()){
					file.delete();
				}
			}
		}
	}
	
	public static void markAudioExpired(Context context, long threadId, long msgId){
		if((null != context)&&(0 != threadId)&&(0 != msgId)){
			ContentValues values = new ContentValues(3);
			// exp becomes 1, whereas the insert methods store a future millisecond timestamp
			// there.
			values.put("exp", 1);
			StringBuilder builder = new StringBuilder(128)
				.append("thread_id")
				.append('=')
				.append(threadId)
				.append(" and ")
				.append("msg_id")
				.append('=')
				.append(msgId);
			try{
				int count = context.getContentResolver().update(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, values, builder.toString(), null);
				// When no row matched, a new row is inserted with only thread_id, msg_id and exp.
				if(count <= 0){
					values.put("thread_id", threadId);
					values.put("msg_id", msgId);
					context.getContentResolver().insert(ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, values);
				}
			}catch(Exception exp){}
		}
	}
	
	
	/**
	 * Returns local_path and url for the thread's type 3 rows. It returns null if the query fails,
	 * and the caller must close the cursor.
	 */
	public static Cursor queryAudioByThread(Context context, long threadId){
		Cursor cursor = null;
		StringBuilder builder = null;
		try{
			builder = new StringBuilder(128);
			builder.append("thread_id");
			builder.append('=');
			builder.append(threadId);
			builder.append(" and ");
			builder.append("type");
			builder.append('=');
			builder.append(3);
			cursor = context.getContentResolver().query(
					ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
					urlColumns, 
					builder.toString(), 
					null,
					null);
		}catch(Exception exp){}
		finally{
		}
		return cursor;
	}
	
	/**
	 * Returns _id, local_path and exp for one message's rows. It returns null if the query fails,
	 * and the caller closes the cursor.
	 */
	public static Cursor queryPartsByMessage(Context context, long threadId, long msgId){
		Cursor cursor = null;
		StringBuilder builder = null;
		try{
			builder = new StringBuilder(128);
			builder.append("thread_id");
			builder.append('=');
			builder.append(threadId);
			builder.append(" and ");
			builder.append("msg_id");
			builder.append('=');
			builder.append(msgId);
			cursor = context.getContentResolver().query(
					ProviderContracts.MutilmediaSmsColumns.CONTENT_URI, 
					partExpColumns, 
					builder.toString(), 
					null,
					null);
		}catch(Exception exp){}
		finally{
		}
		return cursor;
	}
}
