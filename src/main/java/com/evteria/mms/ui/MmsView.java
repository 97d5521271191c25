/*
 * Shows the parts of one MMS message as a vertical stack of text, image and GIF views inside a
 * scroll view. loadParts queries the part table on a background task and posts one message per
 * part, in query order, to the handler. The handler calls back into the append methods on its own
 * thread, and those methods read part bytes through the content resolver when the text is not
 * inline. mmsVersion decides both the sort column and whether text comes from the query or from
 * the part data.
 */
package com.evteria.mms.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evteria.walisms.ui.components.GifView;
import com.evteria.walisms.ui.components.GifView.PlayMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MmsView extends ScrollView {

	private Context context;
	
	/**
	 * Built during field initialisation, before the constructor body runs, so it exists before any
	 * post; messages are handled in the order they are sent.
	 */
	private Handler handler = new MmsMessageHandler(this);
	
	private int textSize = 18 ;
	
	private int textColor = 0xFF000000;
	
	private int paddingLeft = 5;
	
	private int paddingRight = 3;
	
	private int paddingTop = 5;
	
	private int paddingBottom = 5;
	
	/**
	 * Set by both constructors. Above 4, text is taken from the text column and parts are sorted
	 * by _id; otherwise text is read as part bytes and parts are sorted by cl.
	 */
	int mmsVersion  = 4;
	
	LinearLayout	contentLayout;
	
	public MmsView(Context context , int version) {
		super(context);
		this.mmsVersion = version;
		this.initView(context);
	}	
	
	public MmsView(Context context, AttributeSet attrs , int version) {
		super(context, attrs);
		this.mmsVersion = version;
		this.initView(context);
	}
	
	private LinearLayout.LayoutParams createMatchParentParams(){
		return new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT ,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	private LinearLayout.LayoutParams createWrapParams(){
		return new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT ,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	private void initView(Context context){
		this.setPadding(this.paddingLeft, 
				this.paddingTop, 
				this.paddingRight, 
				this.paddingBottom);
		
		this.context = context;
		
		// The one direct child of this ScrollView; every appended part goes here.
		contentLayout = new LinearLayout(this.context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		this.addView(contentLayout);
	}
	
	void appendTextPart(LinearLayout view, int id) {

		TextView tv = new TextView(this.context);
		tv.setTextSize(this.textSize);
		tv.setTextColor(this.textColor);
		tv.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
		
		byte[] data = readPartData(id);

		// A part that cannot be read still yields an empty TextView, unlike images and GIFs, which
		// are skipped.
		if (data == null) {
			tv.setText("");
		} else {
			// Bytes are decoded with the platform default charset, and CRLF line ends become LF.
			String txt = (new String(data)).replace("\r\n", "\n");
			tv.setText(txt);
		}
		
		view.addView(tv, this.createMatchParentParams());
	}
	
	void appendText(LinearLayout view, String text){
		TextView tv = new TextView(this.context);
		tv.setTextSize(this.textSize);
		tv.setTextColor(this.textColor);
		tv.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
		String txt = text.replace("\r\n", "\n");
		tv.setText(txt);
		tv.setPadding(0, 0, 2, 0);
		
		view.addView(tv, this.createMatchParentParams());
	}

	/**
	 * Adds nothing when the bytes cannot be read; if BitmapFactory cannot decode them it returns
	 * null and an empty ImageView is added.
	 */
	final void appendImagePart(LinearLayout view, int id) {

		byte[] data = readPartData(id);
		if (null == data) {
			return;
		}
		
		ImageView iv = new ImageView(this.context);
		iv.setImageBitmap(
				BitmapFactory.decodeByteArray(data, 0, data.length));
		iv.setPadding(0, 2, 0, 2);
		
		LinearLayout.LayoutParams lp = this.createWrapParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		view.addView(iv, lp);
	}

	final void appendGifPart(LinearLayout view, int id) {
		byte[] data = readPartData(id);
		if (null != data) {
			GifView giv = new GifView(this.context);
			giv.setPlayMode(PlayMode.COVER);
			giv.setData(data);
			giv.setPadding(0, 2, 0, 2);
			
			LinearLayout.LayoutParams lp = this.createWrapParams();
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			view.addView(giv, lp);
		}
	}

	/**
	 * Copies the whole part stream into memory in 256-byte chunks. Any failure, including a null
	 * stream failing on read, closes what was opened and yields null, which callers treat as a
	 * missing part.
	 */
	private byte[] readPartData(int id){
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		byte[] data = null;
		Uri partURI = Uri.parse("content://mms/part/" + id);
		
		InputStream bytes = null;
		try {
			bytes = this.context.getContentResolver().openInputStream(partURI);
			int numBytes = -1 ; 
			while ((numBytes = bytes.read(buffer)) != -1) {
				output.write(buffer, 0, numBytes);
			}
			
			bytes.close();
			data = output.toByteArray();
		}catch(Exception e){
			data = null ;
			if (bytes != null){
				try {
					bytes.close();
				}catch(Exception ignored){
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Recolours only direct TextView children, so existing text parts follow the new colour and
	 * later ones get it from textColor.
	 */
	public void setTextColor2(int color){
		if (this.textColor != color){
			this.textColor = color;
			
			if (this.contentLayout != null){
				int childCount = this.contentLayout.getChildCount();
				for (int index = 0 ; index < childCount ; index ++){
					View view = this.contentLayout.getChildAt(index);
					if (view instanceof TextView){
						((TextView)view).setTextColor(this.textColor);
					}
				}
			}
		}
	}
	
	public void postText(String text){
		Message msg = handler.obtainMessage();
		msg.what = 0 ;
		msg.getData().putInt("id", 0);
		msg.getData().putString("ct", "text/plain");
		
		// Above version 4 a null text becomes an empty string; at version 4 or below only an empty
		// text is stored, and the handler takes the part-reading path with id 0.
		String txt = "";
		if (this.mmsVersion > 4){
			if (text != null){
				txt = text.replace("\r\n", "\n");
			}
			
			msg.getData().putString("text", txt);
		}else{
			msg.getData().putString("text", txt);
		}
		this.handler.sendMessage(msg);
	}
	
	public void loadParts(int mid){			
		// Returns at once; the query runs off the calling thread.
		new LoadPartsTask().execute(mid);
	}
	
	class LoadPartsTask extends AsyncTask<Integer, Void, Void>{

		@Override
		protected Void doInBackground(Integer... params) {
			Cursor cursor = null;
			String orderBy = "";
			if (mmsVersion > 4){
				orderBy = "_id";
			}else{
				orderBy = "cl";
			}
			Uri uri = Uri.parse("content://mms/part");
			cursor = context.getContentResolver().query(uri, null , "mid=?" , new String[]{params[0].toString()} , orderBy);
			// A null cursor, or one with no rows, posts nothing.
			if (cursor != null && (cursor == null || cursor.moveToFirst())){
				int ctidx = cursor.getColumnIndex("ct");
				int pididx = cursor.getColumnIndex("_id");
				
				// Stays -1 at version 4 or below, where it is never read.
				int textidx = -1;
				if (mmsVersion > 4){
					textidx = cursor.getColumnIndex("text");
				}
				
				do{
					String contentType = cursor.getString(ctidx);
					int id = cursor.getInt(pididx);
					
					Message msg = handler.obtainMessage();
					msg.what = 0 ;
					msg.getData().putInt("id", id);
					msg.getData().putString("ct", contentType);
					
					if (mmsVersion > 4){
						String txt = cursor.getString(textidx);
						txt = txt == null ? "" : txt.replace("\r\n", "\n");
						msg.getData().putString("text", txt);
					}
					
					handler.sendMessage(msg);
				}while(cursor.moveToNext());
				
			}
			if (cursor != null){
				cursor.close();
			}
			return null;
		}
	}	
}
