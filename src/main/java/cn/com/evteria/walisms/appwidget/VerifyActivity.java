/*
 * Gate activity that reads a go target from its intent and checks the secure_mode preference. Mode
 * 1 asks for a password and mode 2 for a pattern before the theme or settings screen opens; mode 0
 * opens the target at once. The check screens are started for a result, and onActivityResult opens
 * the target only on success, otherwise it finishes.
 */
package cn.com.evteria.walisms.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evteria.walisms.settings.QSettingsActivity;
import com.evteria.walisms.theme.ThemeTabActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

public class VerifyActivity extends Activity
{

    private void startGoTarget()
        throws Exception
    {
        // Matches "theme" or "settings" ignoring case. Any other value throws, and so does a null
        // target through equalsIgnoreCase; either way the launch and finish are skipped.
        if(goTarget.equalsIgnoreCase("theme"))
            startActivity(new Intent(this, ThemeTabActivity.class));
        else
        if(goTarget.equalsIgnoreCase("settings"))
            startActivity(new Intent(this, QSettingsActivity.class));
        else
            throw new Exception("go parameter is wrong");
        finish();
    }

    protected void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
        switch(i)
        {
        case 513: 
        case 529: 
            // -1 is Activity.RESULT_OK. Any other result finishes without opening the target.
            if(-1 == j)
                try
                {
                    startGoTarget();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            else
                finish();
            break;
        }
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        goTarget = getIntent().getStringExtra("cn.com.evteria.walisms.go");
        // secure_mode values other than 0, 1 and 2 match no case, so the activity neither starts a
        // screen nor finishes.
        switch(PreferenceStore.getInstance(getApplicationContext()).getInt("secure_mode", 0))
        {
        case 1: 
            startActivityForResult(new Intent(this, ConfirmLockPassword.class), 513);
            break;

        case 2:
            startActivityForResult(new Intent(this, ConfirmLockPattern.class), 529);
            break;

        case 0:
            try
            {
                startGoTarget();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;
        }
    }

    private String goTarget;
}
