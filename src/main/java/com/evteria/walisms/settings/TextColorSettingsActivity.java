/*
 * Shows a settings screen with a single entry that switches "text_color" through a two-row choice
 * dialog. onItemClick records the row position in pendingStyle, and onClick uses it to store the
 * choice and save at once.
 */
package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.evteria.walisms.ui.components.QItemView;

public class TextColorSettingsActivity extends QBaseSettings implements
        DialogInterface.OnClickListener {

    @Override
    protected void initViews() {
        titleResId = 2131361922;
        itemsResId = 2131165200;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (pendingStyle) {
        case 0:
            if (which >= 0) {
                switch (which) {
                case 0:
                    themeManager.putString("text_color", "false");
                    // Saves right after each choice instead of waiting for the activity to end.
                    themeManager.save();
                    break;
                case 1:
                    themeManager.putString("text_color", "true");
                    themeManager.save();
                    break;
                }

                dialog.dismiss();
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Uses the list position, not the row id, as the dialog selector.
        pendingStyle = position;
        Boolean isInternal;

        switch (pendingStyle) {
        case 0:
            isInternal = themeManager.getBoolean("text_color", false);

            {
                // The clicked row's own text is reused as the dialog title.
                QItemView item = (QItemView) view;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Here, row 1 means enabled, matching onClick, where row 1 stores "true".
                int i = isInternal ? 1 : 0;

                builder.setSingleChoiceItems(2131165201, i, this);
                builder.setCancelable(true);
                builder.setTitle(item.getText());
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;
        }
    }

}
