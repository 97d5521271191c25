/*
 * Collects the content URIs of the app's providers in one place, so callers and providers share
 * the same strings. Each nested class implements BaseColumns, which gives it the _ID and _COUNT
 * column names. Each also has a private constructor, so it serves only as a holder of constants.
 * The URIs are parsed once, when their class is first loaded.
 */
package cn.com.evteria.walisms.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ProviderContracts {
	
	/**
	 * Private, so the holder class is never instantiated.
	 */
	private ProviderContracts() {
	}
	
	public static final class LogSmsColumns implements BaseColumns {
		
		/**
		 * The authority segment, here LogsContentProvider, selects the provider, and the last
		 * segment selects the table within it. LogSmsColumns, LogContactsColumns,
		 * SimContactColumns and MmsSmsStatColumns all share this one authority.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.LogsContentProvider/sms");
		
		private LogSmsColumns() {
		}
	}

	public static final class LogContactsColumns implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.LogsContentProvider/contacts");
		
		private LogContactsColumns() {
		}
	}
	
	public static final class SimContactColumns implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.LogsContentProvider/simcontact");
		
		private SimContactColumns() {
		}
	}
	
	public static final class MmsSmsStatColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.LogsContentProvider/mmssmsstat");
		
		private MmsSmsStatColumns() {
		}
	}
	
	public static final class FavoriteFolderColumns implements BaseColumns{
		/**
		 * FavoriteFolderColumns, FavoriteConversationColumns and FavoriteSmsColumns share the
		 * FavorityContentProvider authority and differ only in the table segment.
		 */
		public static final Uri	CONTENT_URI	= Uri.parse("content://cn.com.evteria.walisms.provider.FavorityContentProvider/folder");
		
		private FavoriteFolderColumns(){
		}
	}
	
	
	public static final class FavoriteConversationColumns implements BaseColumns{
		public static final Uri	CONTENT_URI	= Uri.parse("content://cn.com.evteria.walisms.provider.FavorityContentProvider/fconversation");
		
		private FavoriteConversationColumns(){
		}
	}
	
	public static final class FavoriteSmsColumns implements BaseColumns{
		public static final Uri	CONTENT_URI	= Uri.parse("content://cn.com.evteria.walisms.provider.FavorityContentProvider/fsms");
		
		private FavoriteSmsColumns() {
		}
	}
	
	public static final class MutilmediaSmsColumns implements BaseColumns{
		public static final Uri	CONTENT_URI	= Uri.parse("content://cn.com.evteria.walisms.provider.MutilmediaSmsContentProvider/mutilmediasms");
		
		private MutilmediaSmsColumns() {
		}
	}
	
	public static final class CommonPhrasesColumns implements BaseColumns{
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.CommonPhrasesProvider/commonphrases");
		
		private CommonPhrasesColumns(){
		}
	}

	public static final class SignPaintingColumns implements BaseColumns{
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.CommonPhrasesProvider/signpainting");
		
		private SignPaintingColumns(){
		}
	}
		
	/**
	 * StyleColumns and ScheduleColumns point at the style and schedule paths that StyleProvider's
	 * UriMatcher accepts. Its insert appends new row ids to these URIs, so style row 4 becomes
	 * .../StyleProvider/style/4.
	 */
	public static final class StyleColumns implements BaseColumns {
		/*theme表*/ 
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.StyleProvider/style");
		
		private StyleColumns(){}
	}

	public static final class ScheduleColumns implements BaseColumns {
		/*Schedule表*/ 
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.StyleProvider/schedule");
		
		private ScheduleColumns(){
		}
	}
	
	public static final class VipContactsColumns implements BaseColumns{
		/**
		 * Matches the vipcontacts path in PersonalProvider's UriMatcher, and
		 * PersonalProvider.insert builds its returned row URI from it. PersonalLabelColumns below
		 * plays the same role for personallabel.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.PersonalProvider/vipcontacts");
		
		private VipContactsColumns(){
		}
	}
	
	public static final class PersonalLabelColumns implements BaseColumns{
		public static final Uri CONTENT_URI = Uri.parse("content://cn.com.evteria.walisms.provider.PersonalProvider/personallabel");
		
		private PersonalLabelColumns(){
		}
	}
}
