/*
 * Looks up, displays and creates phone contacts through the Android contacts provider, using the
 * legacy contacts/people and contacts/phones tables when the SDK level is 4 or lower and the
 * com.android.contacts tables otherwise. findContact sends a number to one of two lookups. Each
 * lookup runs a prefix query on a key column, falls back to a suffix LIKE on the stored number,
 * keeps only rows whose number equals the input, and fills a ContactInfo2 with a name and person
 * id. Photos are read as a blob from the contact's photo sub-URI, decoded and given rounded
 * corners. The other helpers launch contact intents or derive short strings from names.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Holds only static methods and constants, so callers pass a Context or ContentResolver on every
 * call.
 */
public class ContactUtils {
	//contact contentProvider,use for 1-4 sdkVersion
	private final static String[] peopleProjection = new String[] {
		"_id",
		"name",
	};
	/**
	 * findContactByNumber relies on this column order: index 0 is the owning person id, read with
	 * getLong, and index 1 is the number string.
	 */
	private final static String[] phonesProjection = new String[] { 
		"person",
		"number",
		"type",
	};
	
	private final static Uri people_uri = Uri.parse("content://contacts/people");
	private final static Uri phones_uri = Uri.parse("content://contacts/phones");

	//use for sdkversion>=5
	private final static Uri rootContactUri = Uri.parse("content://com.android.contacts");
	private final static Uri dataUri = Uri.withAppendedPath(rootContactUri, "data");
	private final static Uri phoneLookupUri = Uri.withAppendedPath(dataUri, "phones");
	private final static Uri rawContactsUri = Uri.withAppendedPath(rootContactUri, "raw_contacts");
	
	/**
	 * findContactByName reads index 0 as the raw contact id and index 1 as the stored number text.
	 */
	private final static String[] dataProjection = new String[] {
		ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 
		ContactsContract.RawContacts.Data.DATA1
	};
	
	/**
	 * A resource id of 0 means no placeholder and yields null; otherwise the resource is decoded
	 * with the caller's options, and BitmapFactory returns null if it cannot decode it.
	 */
	private static Bitmap loadPlaceholderPhoto(int defaultResourceId,Context context,BitmapFactory.Options options,int sdkVersion) {
		if (defaultResourceId == 0) {
			return null;
		}
		Log.d("ContactUtils", "call loadPlaceholderPhoto");
		return BitmapFactory.decodeResource(context.getResources(), defaultResourceId ,options);
	}

	/**
	 * Legacy photo rows keep the image bytes in a column named data; openPhotoStream uses this
	 * projection for SDK level 4 or lower and photoProjection15 otherwise.
	 */
	private final static String[] photoProjection = new String[] {
			"data"
	};
	
	private final static String[] photoProjection15 = new String[] {
		"data15"
	};

	/**
	 * 加载默认头像或联系人头像
	 */
	public static Bitmap loadContactPhoto(Context context,
			Uri contactUri, int placeholderImageResId,BitmapFactory.Options options,int sdkVersion) {
		Bitmap bitmap = null;
		// The placeholder is used only when no contact URI is given; a contact without a photo, or
		// whose bytes fail to decode, yields null rather than the placeholder.
		if (contactUri == null) {
			bitmap = loadPlaceholderPhoto(placeholderImageResId,context,options,sdkVersion);
		} else {
			InputStream is = openPhotoStream(context.getContentResolver(),
					contactUri, sdkVersion);
			if(is!=null)
			{
				Bitmap org_bitmap = BitmapFactory.decodeStream(is,null,options);
				if(org_bitmap!=null)
				{
					// Only a decoded contact photo is rounded; the placeholder is returned as
					// decoded.
					bitmap = roundBitmap(org_bitmap);	
				}				
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size with 12-pixel rounded corners and leaves the
	 * input bitmap untouched. An opaque rounded rectangle is drawn as a mask, then the source is
	 * drawn with SRC_IN, which keeps source pixels only where the mask has alpha, so the corners
	 * stay transparent.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(output);

		 // Only the opaque alpha of this colour matters, since SRC_IN replaces the mask's colour
		 // with the source pixels.
		 final int color = 0xff424242;
		 final Paint paint = new Paint();
		 final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		 final RectF rectF = new RectF(rect);
		 final float roundPx = 12;

		 paint.setAntiAlias(true);
		 // Clears the new canvas to fully transparent so that everything outside the rounded
		 // rectangle has zero alpha.
		 canvas.drawARGB(0, 0, 0, 0);
		 paint.setColor(color);
		 canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		 canvas.drawBitmap(bitmap, rect, rect, paint);
		 return output;
	}

	/**
	 * Looks up a number in the com.android.contacts data table and returns a ContactInfo2 whose
	 * name and personId come from the first matching row that has a name row; it never returns
	 * null.
	 */
	private static ContactInfo2 findContactByName(Context con,String number,int count)
	{		
			ContentResolver mContentResolver = con.getContentResolver();
			Cursor mPhoneCursor = null;
			
			ContactInfo2 name_info= new ContactInfo2();
			StringBuilder sbDataAppend = new StringBuilder();
			
			// the number is bound as an argument instead of being quoted into the selection
			sbDataAppend.append("data4 like ?");
			// The trailing % makes this a prefix match on data4 against the string that
			// StringUtil.reverse returns for the number.
			String[] selectionArgs = new String[] { StringUtil.reverse(number) + "%" };
			
			try {
				mPhoneCursor = mContentResolver.query(phoneLookupUri, dataProjection, sbDataAppend.toString(), selectionArgs, null);
				// When the prefix query finds nothing, the fallback strips spaces, parentheses and
				// hyphens in SQL and matches numbers ending with the input: for input 5551234567,
				// a stored "(555) 123-4567" becomes "5551234567" and matches "%5551234567". A
				// stored "+1 555 123 4567" is also returned, but the exact check below drops it.
				if(mPhoneCursor==null||mPhoneCursor.getCount()<=0)
				{
					if(mPhoneCursor!=null)mPhoneCursor.close();
					
					sbDataAppend.delete(0, sbDataAppend.length());
					
					sbDataAppend.append("REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ', ''), '(', ''), ')', ''), '-', '') like ?");
					selectionArgs = new String[] { "%" + number };
					
					mPhoneCursor = mContentResolver.query(phoneLookupUri, dataProjection, sbDataAppend.toString(), selectionArgs, null);
				}
				
				PhoneNumber mPhoneNumberItem = null;
				// Rows are scanned in cursor order until one both matches exactly and has a name
				// row; rows that fail either test are skipped.
				if ((mPhoneCursor != null) && (mPhoneCursor.getCount() > 0) && mPhoneCursor.moveToFirst()) 
				{
					sbDataAppend = null;
					
					mPhoneNumberItem = new PhoneNumber();
					
					do
					{
						String rawContactId = mPhoneCursor.getString(0);

						// 取得电话号码
						mPhoneNumberItem.setNumber(mPhoneCursor.getString(1));

						// A row is used only when its stored number, with spaces, parentheses and
						// hyphens removed, equals the input exactly, ignoring case.
						if (mPhoneNumberItem.getNumber().replaceAll("[ ()-]", "").equalsIgnoreCase(number)) {
							
							rawContactId = mPhoneCursor.getString(0);
							
							// The name comes from the data row of this raw contact whose mimetype
							// is vnd.android.cursor.item/name, and its data1 column holds the
							// display name.
							Cursor contactPeople = mContentResolver.query(dataUri, new String[]{"data1"}, "raw_contact_id=? and mimetype='vnd.android.cursor.item/name'", new String[]{rawContactId}, null);
							
							if (contactPeople != null)
							{
								if ((contactPeople.getCount() > 0) && contactPeople.moveToFirst())
								{
									name_info.name = contactPeople.getString(0);
									
									String contactId = mPhoneCursor.getString(0);
									// personId becomes the raw contact's contact_id, the aggregate
									// contact id that openContact appends to the contacts URI,
									// found by looking up the raw contact id in raw_contacts.
									Cursor cs = mContentResolver.query(rawContactsUri, new String[]{"contact_id"}, "_id=?", new String[]{contactId}, null);
									if (cs != null)
									{
										if (cs.moveToNext())
										{
											name_info.personId = cs.getInt(0);
										}
										cs.close();
									}
									contactPeople.close();
									// Stops at the first raw contact that has a name; if it has no
									// raw_contacts row, personId keeps its initial value.
									break;
								}
								contactPeople.close();
							}

						}
					}while(mPhoneCursor.moveToNext());
				}
			} 
			catch (Exception e) 
			{
				// a failed lookup leaves the result empty
			}
			finally
			{
				if(mPhoneCursor!=null)mPhoneCursor.close();
			}
			
			return name_info;
	}
	
	public static InputStream openPhotoStream(ContentResolver cr,
			Uri contactUri,int sdkVersion) {
		Uri photoUri = Uri.withAppendedPath(contactUri,
				"photo");
		Cursor cursor = null;
		if(sdkVersion<=4)
		{
			cursor = cr.query(photoUri, photoProjection, null, null,
					null);
		}
		else
		{
			cursor = cr.query(photoUri, photoProjection15, null, null,
					null);
		}
		
		InputStream is = null;
		try {
			if (!cursor.moveToNext()) {
				return null;
			}

			byte[] data = cursor.getBlob(0);
			if(data==null)return null;
			is = new ByteArrayInputStream(data);
		} finally {
			cursor.close();
		}

		return is;
	}

	//生成头像名称
	public static String initials(String text)
	{
		// Splits on single spaces and keeps the first character of each non-empty piece, so "Ann
		// Lee" gives the pieces "Ann", "" and "Lee" and returns "AL"; a null text is returned as
		// null.
		if(text!=null)
		{
			String[] temps = text.split(" ");
			int length = temps.length;
			StringBuilder sb = new StringBuilder(length);
			
			for(int i=0;i<length;i++)
			{
				String name = temps[i];
				if(name.length()>0)
				{
					sb.append(name.charAt(0));
				}
			}
			
			return sb.toString().trim();
		}
		return text;
	}
	
	//打开联系人
	public static void openContact(Context context, long contactId)
	{
		if(contactId>0)
		{
			Uri myPersonURI=null;
			int sdkVersion = SdkVersion.getLevel();
			if(sdkVersion<=4)
			{
				myPersonURI=ContentUris.withAppendedId(Uri.parse("content://contacts/people"), contactId);
			}
			else
			{
				Uri localuri=Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts");
				myPersonURI=ContentUris.withAppendedId(localuri, contactId);
			}										
			Intent i=new Intent(Intent.ACTION_VIEW,myPersonURI);	
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);	
		
			try {
				// Any failure to start the viewer, such as no activity handling the URI, is caught
				// and only printed.
				context.startActivity(i);
			} catch (Exception e) {
			
			e.printStackTrace();
			}
		}
	}
		
	public static void addOrEditContact(Context context, String number) 
	{
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		
		// The MIME type selects which contacts schema the editor uses. In both cases the number is
		// passed through the legacy Insert extras and tagged as a mobile number.
		if(SdkVersion.getLevel()<=4)
		{
			intent.setType(android.provider.Contacts.People.CONTENT_ITEM_TYPE);
		}
		else
		{
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		}
		intent.putExtra(android.provider.Contacts.Intents.Insert.PHONE, number);
		intent.putExtra(android.provider.Contacts.Intents.Insert.PHONE_TYPE, android.provider.Contacts.PhonesColumns.TYPE_MOBILE);
		try {
			context.startActivity(intent);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	//get contact by number
	private static ContactInfo2 findContactByNumber(Context con,String number,int count)
	{
			ContentResolver mContentResolver = con.getContentResolver();
			Cursor mPhoneCursor = null;
			Cursor mCursor = null;
			ContactInfo2 name_info= new ContactInfo2();
			StringBuilder sbDataAppend = new StringBuilder();
			boolean isSucceed = false;
			try
			{
				// the number is bound as an argument instead of being quoted into the selection
				sbDataAppend.append("number_key like ?");
				// Prefix match on number_key against the string that StringUtil.reverse returns;
				// an exception here is treated like an empty result and falls through to the
				// suffix query.
				mPhoneCursor = mContentResolver.query(phones_uri, phonesProjection, sbDataAppend.toString(), new String[] { StringUtil.reverse(number) + "%" }, null);
				isSucceed = true;
			}
			catch(Exception e)
			{
				mPhoneCursor = null;
			}
			
			try
			{
				if(!isSucceed||(mPhoneCursor==null||mPhoneCursor.getCount()<=0))
				{
					if(mPhoneCursor!=null)mPhoneCursor.close();
					
					sbDataAppend.delete(0, sbDataAppend.length());
					
					sbDataAppend.append("number like ?");
					
					mPhoneCursor = mContentResolver.query(phones_uri, phonesProjection, sbDataAppend.toString(), new String[] { "%" + number }, null);
				}
				
				sbDataAppend = null;
				
				PhoneNumber mPhoneNumberItem = new PhoneNumber();
				boolean isFound = false;
				if (mPhoneCursor.getCount() > 0 && mPhoneCursor.moveToFirst()) 
				{
					do
					{
						// 取得电话号码
						mPhoneNumberItem.setNumber(mPhoneCursor.getString(1));
						// Unlike findContactByName, the stored number is compared without removing
						// formatting, so "555-1234" does not equal "5551234".
						if (mPhoneNumberItem.getNumber().equalsIgnoreCase(number)) 
						{
							name_info.personId = mPhoneCursor.getLong(0);
							isFound = true;
							break;
						}
					}while(mPhoneCursor.moveToNext());
				}
				
				if(mPhoneCursor!=null)
				{
					// The cursor is closed and nulled before the people query so the finally block
					// does not close it a second time.
					mPhoneCursor.close();
					mPhoneCursor = null;
				}
				
				
				if(isFound)
				{
					sbDataAppend = new StringBuilder();
					// personId is a long, so concatenating it gives a plain numeric selection such
					// as people._id=7.
					sbDataAppend.append("people._id=").append(name_info.personId);
					mCursor = mContentResolver.query(people_uri, peopleProjection, sbDataAppend.toString(), null, null);
					
					if(mCursor!=null)
					{
						if(mCursor.moveToFirst())
						{
							name_info.name = mCursor.getString(mCursor.getColumnIndex("name")); 
							
							mCursor.close();
						}
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally{
				if(mPhoneCursor!=null)mPhoneCursor.close();
				if(mCursor!=null)mCursor.close();
			}
			
			return name_info;
			
	}
		 
		public static String indexLetter(String name)
		{
			String indexName = "#";
			// Returns the whole name, not one letter, when it starts with a lowercase ASCII
			// letter: "anna" gives "anna", while "Anna", "1st", an empty string or null give "#".
			if(name!=null&&name.length()>0)
			{
				char start = name.charAt(0);
				if(start>='a'&&start<='z')
				{
					indexName = name;
				}
			}
			return indexName;
		}
		
		public static String firstWord(String name)
		{
			String result = null;
			// Returns the first space-separated token, trimmed, or null when the name is null or
			// that token is empty, as for "" or " Bob", whose split begins with an empty string.
			if(name!=null)
			{
				String words[] = name.split(" ");
				if(words.length>=1)
				{
					String word = words[0].trim();
					if(word.length()!=0)
					{
						result = word;
					}
				}
			}
			return result;
		}
		
		public static void insertContact(Context context,String number)
		{
			Intent mIntent;
			// Opens the insert screen of the legacy people directory on SDK level 4 or lower, and
			// of com.android.contacts/contacts otherwise, passing the number in a "phone" extra.
			// Unlike openContact, a failure to start the activity propagates to the caller.
			if(SdkVersion.getLevel()<=4)
			{
				mIntent = new Intent(Intent.ACTION_INSERT,
						Uri.parse("content://contacts/people"));
				mIntent.putExtra("phone",number);
			}
			else
			{
				Uri localuri=Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts");
				mIntent = new Intent(Intent.ACTION_INSERT,
						localuri);
				mIntent.putExtra("phone",number);
			}
			
			context.startActivity(mIntent);
		}
		
		public static ContactInfo2 findContact(Context con,String number)
		{
			// A null number throws NullPointerException here. SDK level 4 or lower uses the legacy
			// phones table, and later levels use the com.android.contacts data table.
			int length = number.length()+5;
			int sdkVersion = SdkVersion.getLevel();
			if(sdkVersion<=4)
			{
				return findContactByNumber(con,number,length);	
			}
			else
			{
				return findContactByName(con,number,length);
			}
		}
}
