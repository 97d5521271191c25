/*
 * Redraws a GifView on the handler's thread when a message with what 0 arrives; other messages are
 * ignored.
 */
package com.evteria.walisms.ui.components;

import android.os.Handler;
import android.os.Message;

class InvalidateHandler extends Handler {
    final GifView view;

    InvalidateHandler(GifView view) {
        this.view = view;
    }

	@Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                this.view.invalidate();
        }
    }
}
