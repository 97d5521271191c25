/*
 * Keeps a per-conversation favorite summary in step with the favorite messages stored for it. Both
 * syncFavorite and saveFavorite read the favorite SMS rows for one favId and threadId, newest
 * msg_id first. They copy the first row's fields and the total row count into the
 * favorite-conversation row that has the same favId and threadId. syncFavorite removes that
 * summary when no messages are left, while saveFavorite creates it when it is missing.
 * deleteFavorite only removes message rows and leaves the summary untouched. Every step except
 * deleteFavorite swallows exceptions, so callers get no failure signal.
 */
package cn.com.evteria.walisms.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class FavoriteHelper {    
    	
	private static String[] messageColumns = new String[]{
		"address",
		"body",
		"date",
		"status",
		"type",
		"msg_id"
	};
	
	/**
	 * The indexes match positions in messageColumns, so reordering that array means updating these
	 * too.
	 */
	private static int indexAddress = 0;
	private static int indexBody = 1;
	private static int indexDate = 2;
	private static int indexStatus = 3;
	private static int indexType = 4;
	private static int indexMsgId = 5;
	
	private FavoriteHelper(){}    
	/**
	 * 更新当前会话的收藏摘要，没有收藏消息时删除
	 * */
	public static void syncFavorite(Context context, long favId, long threadId){
		Cursor cursor = null;
		final ContentResolver resolver = context.getContentResolver();
		StringBuilder builder = null;
		try{
			builder = new StringBuilder(128);
			// For example, favId 4 and threadId 9 give "favority_id =4 and thread_id=9". The same
			// selection is reused against the conversation table.
			builder.append("favority_id").append(" =").append(favId)
				.append(" and ")
				.append("thread_id").append('=').append(threadId);
			cursor =
				resolver.query(
						ProviderContracts.FavoriteSmsColumns.CONTENT_URI, 
						messageColumns, 
						builder.toString(), 
						null,
						"msg_id desc");
			if(null != cursor && 0 != cursor.getCount()){
				// Because the query sorts by "msg_id desc", the first row is the favorite with the
				// highest msg_id.
				cursor.moveToFirst();
				final ContentValues values = new ContentValues(6);
				values.put("body", cursor.getString(indexBody));
				values.put("date", cursor.getLong(indexDate));
				values.put("type", cursor.getLong(indexType));
				values.put("status", cursor.getLong(indexStatus));
				// msg_count is the number of all matching rows, not just the row that was copied.
				values.put("msg_count", cursor.getCount());
				values.put("msg_id", cursor.getLong(indexMsgId));
				resolver.update(ProviderContracts.FavoriteConversationColumns.CONTENT_URI,
						values,
						builder.toString(),
						null);
			}
			else{
				// Without any favorite messages left, the summary row for this favId and threadId
				// is removed.
				resolver.delete(ProviderContracts.FavoriteConversationColumns.CONTENT_URI,
						builder.toString(),
						null);			
			}
		}catch(Exception exp){
		}
		finally{
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
	}    
	/**
	 * 保存或者更新当前会话的一条收藏 
	 * */
	public static void saveFavorite(Context context, long favId, long threadId, String threadName){
		Cursor cursor = null;
		Cursor fcursor = null;
		ContentResolver resolver = context.getContentResolver();
		try{
			StringBuilder builder = new StringBuilder(128);
			builder.append("favority_id").append(" =").append(favId)
				.append(" and ")
				.append("thread_id").append('=').append(threadId);
			cursor =
				resolver.query(
						ProviderContracts.FavoriteSmsColumns.CONTENT_URI, 
						messageColumns, 
						builder.toString(), 
						null,
						"msg_id desc");
			if(null != cursor && cursor.moveToFirst()){
				long msgId = 0;
				String address = null;
				final ContentValues values = new ContentValues(10);
				address = cursor.getString(indexAddress);
				values.put("body", cursor.getString(indexBody));
				values.put("date", cursor.getLong(indexDate));
				values.put("type", cursor.getLong(indexType));
				values.put("status", cursor.getLong(indexStatus));
				values.put("msg_count", cursor.getCount());
				msgId = cursor.getLong(indexMsgId);
				values.put("msg_id", msgId);
				// The message cursor is closed before the second query, so at most one cursor is
				// open at a time.
				cursor.close();
				cursor = null;
				fcursor =
					resolver.query(ProviderContracts.FavoriteConversationColumns.CONTENT_URI, 
							new String[]{"msg_id"}, 
							builder.toString(), 
							null, 
							null);
				// If a summary already exists, only the copied message fields change; its address
				// and key columns keep their stored values.
				if((null != fcursor)&&(fcursor.getCount()>0)){
					resolver.update(ProviderContracts.FavoriteConversationColumns.CONTENT_URI, 
							values, 
							builder.toString(),
							null);
				}
				else{
					values.put("thread_id", threadId);
					values.put("favority_id", favId);
					// A supplied threadName wins over the address of the newest favorite message.
					if(null != threadName){
						values.put("address", threadName);
					}
					else{
						values.put("address", address);						
					}
					resolver.insert(ProviderContracts.FavoriteConversationColumns.CONTENT_URI, values);
				}
				cursor = null;
			}
		}catch(Exception exp){
		}
		finally{
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
			if(null != fcursor){
				fcursor.close();
				fcursor = null;
			}
		}
	}    
	public static void deleteFavorite(Context context, long favId, long threadId){
		// Only favorite message rows are deleted here. The conversation summary keeps its old
		// values until syncFavorite recomputes it.
		context.getContentResolver().delete(ProviderContracts.FavoriteSmsColumns.CONTENT_URI, 
				"favority_id" + "=" + favId 
				+ " and " 
				+ "thread_id" + "=" + threadId, 
				null);
	}
}
