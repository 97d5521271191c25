/*
 * Handles a tap in one smiley table of the activity's popup menu. It looks up the table for its
 * fixed index, inserts the tapped smiley through the activity using the position, index and table
 * size, and then releases the table's preview. If no table exists for the index, the tap does
 * nothing.
 */
package cn.com.evteria.walisms;

import android.view.View;
import android.widget.AdapterView;

import com.evteria.walisms.ui.components.ExpTable;

class ComposeItemClickListener
  implements AdapterView.OnItemClickListener
{
    ComposeItemClickListener(BaseComposeActivity activity,
                             int tableIndex)
    {
        activity_ = activity;
        tableIndex_ = tableIndex;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id)
    {
        ExpTable table = activity_.popupMenu.getTable(tableIndex_);
        if (null == table)
            return;
        activity_.insertSmileyAt(position, tableIndex_, table.getCount());
        
        table.releasePreview();
    }
    
    final int tableIndex_;
    final BaseComposeActivity activity_;
}
