/*
 * Displays the CharSequence passed in the CLASS_ZERO_BODY extra inside an alert dialog that cannot
 * be cancelled. Its OK button ends the activity, so tapping OK is the only way the dialog closes.
 */
package com.evteria.walisms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class ClassZeroActivity extends Activity {
    
    private final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    finish();
	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	getWindow().setBackgroundDrawableResource(2130837845);
	
	Intent intent = getIntent();
	CharSequence body = intent.getCharSequenceExtra("CLASS_ZERO_BODY");
	
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	// setCancelable(false) blocks both the back key and outside taps, so closeListener's finish()
	// is the only exit.
	builder.setMessage(body).setPositiveButton(android.R.string.ok, closeListener).setCancelable(false).show();
    }
}
