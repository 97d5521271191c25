/*
 * Static helpers around service numbers and send or delivery receipt statistics. isServiceNumber
 * matches an address against a fixed list. insertReceipt and hasReceipt write to and query the
 * stat table through a ContentResolver, using type 1 for delivery and 0 otherwise. Both methods
 * swallow exceptions.
 */
package cn.com.evteria.walisms.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

public class ServiceNumberHelper {    
	public final static String[] threadDateColumns = new String[]{
		"_id",
		"thread_id",
		"date"
	};
	public final static String[] messageDetailColumns = new String[]{
		"_id",
		"thread_id",
		"date",
		"address",
		"body"
	};
	

	private ServiceNumberHelper(){
		
	}	
	
	public final static boolean isServiceNumber(final String address){
		// True only when address equals a whole entry of this literal; entries are separated
		// by ';' or ':'.
		for(String entry : "10086;10010;10000:10001".split("[;:]")){
			if(entry.equals(address)){
				return true;
			}
		}
		return false;
	}

	public static void insertReceipt(final ContentResolver resolver, boolean isDelive, long cnt, long errorCnt){
		try{
			ContentValues values = new ContentValues(4);
			// The stored count is the successes: cnt 5 with errorCnt 2 stores 3.
			values.put("count", cnt-errorCnt);
			if(isDelive){
				values.put("type", 1);
			}
			else{
				values.put("type", 0);
			}
			values.put("date", System.currentTimeMillis());
			resolver.insert(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, values);
		}catch(Exception exp){}
		finally{
			
		}
	}
	/**
	 * Returns true when at least one stat row matches message_id, thread_id and the receipt type.
	 * A failed or null query returns false.
	 */
	public static boolean hasReceipt(final ContentResolver resolver, boolean isDelivery, long id, long threadId){
		boolean has = false;
		Cursor cursor = null;
		StringBuilder builder = null;
		try{
			builder = new StringBuilder(128);
			builder.append("message_id");
			builder.append('=');
			builder.append(id);
			builder.append(" and ");
			builder.append("thread_id");
			builder.append('=');
			builder.append(threadId);
			builder.append(" and ");
			builder.append("type");
			builder.append('=');
			if(isDelivery){
				builder.append(1);
			}
			else{
				builder.append(0);
			}
			cursor = resolver.query(
					ProviderContracts.MmsSmsStatColumns.CONTENT_URI, 
					null, 
					builder.toString(), 
					null, 
					null);
			if((null!= cursor)&&(cursor.getCount()>0)){
				has = true;
			}
		}
		catch(Exception exp){
			has = false;
		}
		finally{
			if(null != cursor){
				cursor.close();
			}
		}
		return has;
	}

}
