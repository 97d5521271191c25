/*
 * Asks how to search, then starts SearchActivity with the picked dialog row as its method extra:
 * row 0 means name search and any other row body search. Internal launches and secure_mode 0 start
 * it at once. secure_mode 1 or 2 first runs a password or pattern confirmation, and only a
 * RESULT_OK reply starts the search; any other reply finishes. secureLockActive stays true unless
 * launchSearch runs, so onDestroy starts the secure service when the dialog is cancelled or
 * confirmation fails.
 */
package com.evteria.walisms.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import unnamed.AppUtils;

public class SearchMethodActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
	private int selectedMode;
	private boolean isInternal;
	/**
	 * Cleared by launchSearch; SearchActivity then receives the secure state through open_secure.
	 */
	private boolean secureLockActive;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		secureLockActive = true;
		Intent startIntent = getIntent();
		isInternal = startIntent.getBooleanExtra("cn.com.evteria.walisms.internal", false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(2131165212, this);
		builder.setCancelable(true);
		builder.setOnCancelListener(this);
		builder.setTitle(2131362210);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
		// Request codes used by onClick for the password and pattern screens.
		case 513:
		case 529:
			if (Activity.RESULT_OK == resultCode)
			{
				launchSearch(true);
				break;
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * open_secure is true only after a successful lock confirmation.
	 */
	private void launchSearch(boolean open_secure)
	{
		secureLockActive = false;
		Intent searchIntent = new Intent(this, SearchActivity.class);
		searchIntent.putExtra("cn.com.evteria.walisms.open_secure", open_secure);
		if (selectedMode == 0)
			searchIntent.putExtra("cn.com.evteria.walisms.method", 0);
		else
			searchIntent.putExtra("cn.com.evteria.walisms.method", 1);
		
		startActivity(searchIntent);
		finish();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		selectedMode = which;
		if (isInternal)
		{
			launchSearch(false);
		}
		else
		{
			// 0: no lock, 1: password lock, 2: pattern lock
			switch (PreferenceStore.getInstance(getApplicationContext()).getInt(
					"secure_mode", 0))
			{
			case 0:
				launchSearch(false);
				break;
			case 1:
				AppUtils.clearAppReleaseListener(getApplicationContext());
				startActivityForResult(new Intent(this, ConfirmLockPassword.class),
						513);
		        break;
		        
			case 2:
				AppUtils.clearAppReleaseListener(getApplicationContext());
		        startActivityForResult(new Intent(this, ConfirmLockPattern.class),
		        		529);
		        break;

			default:
				break;
			}
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (secureLockActive)
			AppUtils.startSecureService(getApplicationContext());
	}
}
