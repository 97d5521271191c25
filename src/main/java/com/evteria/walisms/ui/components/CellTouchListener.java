/*
 * Shows a preview of one cell's drawable while the cell is pressed, and removes it when the touch
 * ends or is cancelled, both through the owning table.
 */
package com.evteria.walisms.ui.components;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class CellTouchListener implements View.OnTouchListener {
    final ExpTable.ExpAdapter cell;
    final Drawable background;

    CellTouchListener(ExpTable.ExpAdapter cell, Drawable background) {
        this.cell = cell;
        this.background = background;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // Raw coordinates are relative to the screen, so the preview sits under the finger
        // wherever the cell is laid out.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.cell.table.showPreview(background, x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.cell.table.releasePreview();
                break;
        }
        // Returning false leaves the touch unconsumed, so the view still handles it itself.
        return false;
    }
}
