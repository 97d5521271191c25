/*
 * Shows speech settings with four entries. Rows 0 and 1 toggle "tts_contact" and "tts_content" in
 * place, row 2 picks a tone of 0 or 1 from a list dialog, and row 3 edits a volume from 0 to 100
 * with a seek bar. onItemClick stores the row position in pendingStyle, and onClick uses it to
 * apply the result of the tone or volume dialog. While the volume dialog is open,
 * onProgressChanged updates a number preview below the bar.
 */
package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evteria.walisms.ui.components.QItemView;

import java.util.HashMap;

public class TtsSettingsActivity extends QBaseSettings implements
        DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

    @Override
    protected void initViews() {
        titleResId = 2131362253;
        itemsResId = 2131165194;

        // Registers rows 0 and 1 with their preference keys and a default of true, the same
        // default that onItemClick uses when reading them.
        itemStates = new HashMap<Integer, ItemState>(4);
        ItemState item;

        item = new ItemState();
        item.key = "tts_contact";
        item.defaultValue = true;
        itemStates.put(0, item);

        item = new ItemState();
        item.key = "tts_content";
        item.defaultValue = true;
        itemStates.put(1, item);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (pendingStyle) {
        case 2:
            if (which >= 0) {
                switch (which) {
                case 0:
                    themeManager.putString("tts_tone", "0");
                    break;
                case 1:
                    themeManager.putString("tts_tone", "1");
                    break;
                }

                dialog.dismiss();
            }
            break;
        case 3:
            // Any button drops the volume view references; only the positive button stores the
            // volume.
            volumePreview = null;
            volumeBar = null;

            if ((DialogInterface.BUTTON_POSITIVE == which)) {
                themeManager.putString("tts_volume", volume + "");
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
            final int position, long id) {
        pendingStyle = position;
        Boolean isInternal;

        switch (pendingStyle) {
        case 0:
            QItemView item0 = (QItemView) view;
            isInternal = themeManager.getBoolean("tts_contact", true);

            // The XOR flips the value, which is stored as "true" or "false" through
            // Boolean.toString.
            isInternal ^= true;
            themeManager.putString("tts_contact", isInternal.toString());

            if (isInternal)
                item0.setArrow(offDrawable);
            else
                item0.setArrow(onDrawable);

            // Asks the list to rebind after the row's arrow drawable has changed.
            adapter.notifyDataSetChanged();
            break;
        case 1:
            QItemView item1 = (QItemView) view;
            isInternal = themeManager.getBoolean("tts_content", true);

            isInternal ^= true;
            themeManager.putString("tts_content", isInternal.toString());

            if (isInternal)
                item1.setArrow(offDrawable);
            else
                item1.setArrow(onDrawable);

            adapter.notifyDataSetChanged();
            break;
        case 2:
            // The stored tone is used directly as the checked row; row 0 writes "0" and row 1
            // writes "1".
            int type = themeManager.getInt("tts_tone", 0);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setSingleChoiceItems(2131165195, type, this);
                builder.setCancelable(true);
                builder.setTitle(2131362257);
                builder.setNeutralButton(2131361963, this);
                builder.show();
            }
            break;
        case 3:
            // Defaults to 50. The bar's range of 0..100 maps one to one to the stored volume, so
            // no scaling is needed.
            volume = themeManager.getInt("tts_volume", 50);

            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(2131362256);
                builder.setNeutralButton(2131361963, this);
                builder.setPositiveButton(2131361962, this);

                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));

                volumeBar = new SeekBar(this);
                volumeBar.setOnSeekBarChangeListener(this);
                volumeBar.setMax(100);
                volumeBar.setPadding(5, 5, 5, 5);
                volumeBar.setProgress(volume);

                layout.addView(volumeBar, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                volumePreview = new TextView(this);
                volumePreview.setTextSize(16);
                volumePreview.setGravity(Gravity.CENTER);
                volumePreview.setPadding(0, 0, 0, 5);

                // Fixes the preview at 50dp high, so the dialog does not resize as the number
                // changes.
                int height = (int) (50 * density);
                volumePreview.setHeight(height);
                volumePreview.setText(volume + "");

                layout.addView(volumePreview, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                builder.setView(layout);
                builder.show();
            }
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Ignores the callback from the initial setProgress, where fromUser is false, and any
        // callback after a button has cleared the preview.
        if (volumePreview != null && fromUser) {
            volume = progress;

            volumePreview.setText(volume + "");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private TextView volumePreview;
    private SeekBar volumeBar;
    private int volume;

}
