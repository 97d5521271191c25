/*
 * Runs as a dialog-only activity: it reads a reason code from its intent, shows an alert for it,
 * and finishes once the alert is answered or cancelled. Only reason 16, which is also the default
 * when the extra is missing, gets a message and a follow-up action, and that action opens
 * FeedbackActivity.
 */
package com.evteria.walisms.ui.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evteria.walisms.settings.FeedbackActivity;

import unnamed.DeviceInfo;

public class FeedbackDialog extends Activity implements DialogInterface.OnCancelListener,
    DialogInterface.OnClickListener {

  private int reason;

  @Override
  public void onCancel(DialogInterface dialog) {
    finish();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A positive answer with reason 16 forwards the same reason, plus the DeviceInfo lookup
    // result, to FeedbackActivity; other buttons and reasons do nothing further.
    if (DialogInterface.BUTTON_POSITIVE == which) {
      switch (reason) {
        case 16:
          Intent intent = new Intent(this, FeedbackActivity.class);
          intent.putExtra("cn.com.evteria.walisms.reason", reason);
          intent.putExtra("cn.com.evteria.walisms.adapter", DeviceInfo.getMiuiVersion());
          startActivity(intent);
          break;
        default:
          break;
      }
    }
    // Called for both buttons, so the activity does not stay behind once the dialog closes.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    reason = getIntent().getIntExtra("cn.com.evteria.walisms.reason", 16);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(2131361810);
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setCancelable(true);
    builder.setOnCancelListener(this);

    switch (reason) {
      case 16:
        builder.setMessage(2131362275);
        break;
      default:
        break;
    }

    builder.setPositiveButton(2131361962, this);
    builder.setNegativeButton(2131361963, this);
    builder.show();
  }
}
